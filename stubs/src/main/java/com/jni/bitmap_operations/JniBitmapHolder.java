// Stand-in for the native bitmap library (JNI, not served): the same operations done in Java on a copy of the pixels.
package com.jni.bitmap_operations;

import android.graphics.Bitmap;

public class JniBitmapHolder {

    public enum ScaleMethod {
        BilinearInterpolation
    }

    private int[] pixels;
    private int width;
    private int height;

    /** Copies the bitmap's pixels; the caller may recycle the bitmap afterwards. */
    public void storeBitmap(Bitmap bitmap) {
        width = bitmap.getWidth();
        height = bitmap.getHeight();
        // The pixels sit on the Java heap here, where the library keeps them in native memory, so
        // large images count against the app's heap.
        pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
    }

    /** Scales the stored pixels to newWidth × newHeight (bilinear, the only method). */
    public void scaleBitmap(int newWidth, int newHeight, ScaleMethod method) {
        int[] out = new int[newWidth * newHeight];
        float sx = (float) width / newWidth;
        float sy = (float) height / newHeight;
        for (int y = 0; y < newHeight; y++) {
            float fy = Math.max(0f, Math.min(height - 1f, (y + 0.5f) * sy - 0.5f));
            int y0 = (int) fy;
            int y1 = Math.min(y0 + 1, height - 1);
            float dy = fy - y0;
            for (int x = 0; x < newWidth; x++) {
                float fx = Math.max(0f, Math.min(width - 1f, (x + 0.5f) * sx - 0.5f));
                int x0 = (int) fx;
                int x1 = Math.min(x0 + 1, width - 1);
                float dx = fx - x0;
                out[y * newWidth + x] = blend(
                        pixels[y0 * width + x0], pixels[y0 * width + x1],
                        pixels[y1 * width + x0], pixels[y1 * width + x1], dx, dy);
            }
        }
        pixels = out;
        width = newWidth;
        height = newHeight;
    }

    private static int blend(int p00, int p10, int p01, int p11, float dx, float dy) {
        int result = 0;
        for (int shift = 0; shift <= 24; shift += 8) {
            float top = ((p00 >>> shift) & 0xff) * (1 - dx) + ((p10 >>> shift) & 0xff) * dx;
            float bottom = ((p01 >>> shift) & 0xff) * (1 - dx) + ((p11 >>> shift) & 0xff) * dx;
            int c = Math.round(top * (1 - dy) + bottom * dy);
            result |= (c & 0xff) << shift;
        }
        return result;
    }

    /** Rotates 90° clockwise. */
    public void rotateBitmapCw90() {
        int[] out = new int[pixels.length];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                out[x * height + (height - 1 - y)] = pixels[y * width + x];
            }
        }
        swap(out);
    }

    /** Rotates 180°. */
    public void rotateBitmap180() {
        int n = pixels.length;
        int[] out = new int[n];
        for (int k = 0; k < n; k++) {
            out[n - 1 - k] = pixels[k];
        }
        pixels = out;
    }

    /** Rotates 270° clockwise (90° counter-clockwise). */
    public void rotateBitmapCcw90() {
        int[] out = new int[pixels.length];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                out[(width - 1 - x) * height + y] = pixels[y * width + x];
            }
        }
        swap(out);
    }

    private void swap(int[] rotated) {
        pixels = rotated;
        int w = width;
        width = height;
        height = w;
    }

    /** Flips horizontally (mirrors left and right). */
    public void flipBitmapHorizontal() {
        for (int y = 0; y < height; y++) {
            int row = y * width;
            for (int l = 0, r = width - 1; l < r; l++, r--) {
                int t = pixels[row + l];
                pixels[row + l] = pixels[row + r];
                pixels[row + r] = t;
            }
        }
    }

    /** The result as a new mutable ARGB_8888 bitmap. */
    public Bitmap getBitmap() {
        Bitmap result = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        result.setPixels(pixels, 0, width, 0, 0, width, height);
        return result;
    }
}
