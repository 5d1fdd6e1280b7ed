/*
 * Shows a picture in FIT_CENTER with a draggable crop window. The window is held as a float rect
 * in pixels of the rotated bitmap and converted to view coordinates only for drawing, touch and
 * reporting. setImageBitmap builds sourceBitmap and, through buildShownBitmap, the rotated
 * shownBitmap, and resetWindow, rotateImage and the drag methods keep crop inside it. Rects in
 * view coordinates wait in pendingViewRect until resolvePendingRect converts them; every reader
 * and onDraw calls it first, so setCropRect may come before layout. imageScale and imageRect
 * reproduce FIT_CENTER's placement, which toView, findDragMode and dragCorner depend on.
 */
package com.quaratia.kuji.camera.fujicam.camerafx.main.views.manual;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.support.media.ExifInterface;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;

import com.quaratia.kuji.camera.fujicam.camerafx.R;
import com.quaratia.kuji.camera.fujicam.camerafx.core.ValueCallback;
import com.quaratia.kuji.camera.fujicam.camerafx.data.model.AspectRatio;
import com.quaratia.kuji.camera.fujicam.camerafx.data.model.CropSettings;
import com.quaratia.kuji.camera.fujicam.camerafx.main.FilterHelper;

/**
 * The crop screen's view: the picture (EXIF orientation and the user's rotation applied), fitted
 * and centred, with a crop window over it. Dragging inside the window moves it, dragging near a
 * corner resizes it (keeping the aspect ratio while it is fixed).
 * <p>
 * The window is held in pixels of the shown (rotated) bitmap, so getActualCropRect() and
 * getCroppedImage() work even before layout. Rects handed in in view coordinates (setCropRect,
 * setCroppingBorders) wait in pendingViewRect until the view is laid out, and are then read
 * against the picture as it is rotated at that time. Positive degrees turn clockwise.
 */
public class CropImageView extends ImageView {

    private static final int DRAG_NONE = -1;
    /**
     * DRAG_MOVE is 4 and DRAG_NONE is -1, so neither can clash with the corner indices 0..3 that
     * dragMode also holds.
     */
    private static final int DRAG_MOVE = 4;
    // Corners 0..3: top-left, top-right, bottom-right, bottom-left.

    private Bitmap sourceBitmap;
    /**
     * Either the same object as sourceBitmap (no net rotation) or a rotated copy that this view
     * recycles when it rebuilds.
     */
    private Bitmap shownBitmap;
    private int exifDegrees = 0;
    /**
     * Kept in 0..359 by rotateImage and added to exifDegrees to get the shown rotation.
     */
    private int userDegrees = 0;

    /**
     * Floats in shown-bitmap pixels, so small drags add up without rounding; rounding happens only
     * in getActualCropRect and getCroppedRect.
     */
    private final RectF crop = new RectF();
    /**
     * Non-null only while a view-coordinate rect waits for layout. Until resolvePendingRect
     * converts and clears it, it takes precedence over crop in getCroppedRect.
     */
    private Rect pendingViewRect;

    private int ratioX = 0;
    private int ratioY = 0;
    private boolean fixedAspectRatio = false;
    /**
     * Starts true, so a new picture or a rotation rebuilds the centred window; the first finished
     * drag sets it false.
     */
    private boolean activeInitialSelection = true;

    private ValueCallback<Rect> cropListener;

    private int dragMode = DRAG_NONE;
    private float lastX;
    private float lastY;

    private final Paint dimPaint = new Paint();
    private final Paint borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float density;

    public CropImageView(Context context) {
        this(context, null);
    }

    public CropImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        density = getResources().getDisplayMetrics().density;
        setScaleType(ScaleType.FIT_CENTER);
        dimPaint.setColor(0x99000000);
        borderPaint.setColor(Color.WHITE);
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setStrokeWidth(2 * density);
    }

    /**
     * Sets the picture. The EXIF orientation (90, 180 or 270, if any) is applied to what is shown,
     * the user rotation starts at 0 and the window covers the whole picture.
     */
    public void setImageBitmap(Bitmap bitmap, ExifInterface exif) {
        // The editor cuts the stored window out of FilterHelper.rotateBitmapJni's output (scaled
        // to its size limit), so the window is held in pixels of the picture scaled the same way.
        sourceBitmap = FilterHelper.rotateBitmapJni(0, bitmap.copy(Bitmap.Config.ARGB_8888, false), false);
        // The caller's bitmap was copied to ARGB_8888 before the call, so the view works on its
        // own pixels.
        exifDegrees = 0;
        if (exif != null) {
            // Any other orientation value, including flips and transposes, leaves exifDegrees at
            // 0.
            switch (exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    exifDegrees = 90;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    exifDegrees = 180;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    exifDegrees = 270;
                    break;
            }
        }
        userDegrees = 0;
        buildShownBitmap();
        // A restored rect is dropped, since it was given in view coordinates for the earlier
        // picture.
        pendingViewRect = null;
        resetWindow();
    }

    /**
     * The shown picture's own ratio (its width and height in pixels), named "Original".
     */
    public AspectRatio getAspectRatio() {
        if (shownBitmap == null) {
            return null;
        }
        // Example: a 4000x3000 picture turned 90 degrees reports 3000:4000.
        return new AspectRatio(R.string.aspectratio_original, shownBitmap.getWidth(), shownBitmap.getHeight());
    }

    /**
     * Sets the window's aspect ratio x:y and makes the window the largest centred rect of that
     * ratio. A zero or negative side means no ratio: the window covers the whole picture.
     */
    public void setAspectRatio(int x, int y) {
        ratioX = x;
        ratioY = y;
        pendingViewRect = null;
        resetWindow();
    }

    /**
     * While true, resizing at a corner keeps the ratio given to setAspectRatio.
     */
    public void setFixedAspectRatio(boolean fixed) {
        fixedAspectRatio = fixed;
    }

    /**
     * true resets the window to its initial selection (the largest centred rect of the fixed
     * ratio, else the whole picture) and keeps it there on rotation; false keeps the current (or
     * restored) window.
     */
    public void setActiveInitialSelection(boolean active) {
        activeInitialSelection = active;
        if (active) {
            pendingViewRect = null;
            resetWindow();
        }
    }

    /**
     * Told the window in view coordinates each time the user finishes moving or resizing it.
     */
    public void setOnCropWindowChangedListener(ValueCallback<Rect> listener) {
        cropListener = listener;
    }

    /**
     * Sets the window from a rect in view coordinates (clamped to the picture).
     */
    public void setCropRect(Rect rect) {
        // Empty or inverted rects are ignored, which leaves the current window and any pending
        // rect unchanged.
        if (rect == null || rect.width() <= 0 || rect.height() <= 0) {
            return;
        }
        pendingViewRect = new Rect(rect);
        // Once the view is laid out this converts at once; before that the rect stays pending
        // until the first draw, touch or getter.
        resolvePendingRect();
        invalidate();
    }

    /**
     * Rotates the picture by degrees (clockwise for positive values). The initial selection is
     * rebuilt for the new frame; any other window turns with the picture. A restored window that
     * is still waiting for layout is kept as it is: it was stored for the final rotation.
     */
    public void rotateImage(int degrees) {
        if (sourceBitmap == null) {
            return;
        }
        // The pre-rotation size is read here because buildShownBitmap replaces shownBitmap and the
        // matrix needs the old frame.
        int oldWidth = shownBitmap.getWidth();
        int oldHeight = shownBitmap.getHeight();
        // Stays in 0..359 even for negative input: 0 plus -90 gives (-90 % 360 + 360) % 360 = 270.
        userDegrees = ((userDegrees + degrees) % 360 + 360) % 360;
        buildShownBitmap();
        if (activeInitialSelection) {
            pendingViewRect = null;
            resetWindow();
        } else if (pendingViewRect == null) {
            // Example: a 400x300 picture turned by 90 maps (x, y) to (300 - y, x), so window (0,
            // 0, 100, 100) becomes (200, 0, 300, 100) in the 300x400 frame. mapRect returns the
            // sorted bounding box.
            Matrix matrix = rotationMatrix(degrees, oldWidth, oldHeight);
            matrix.mapRect(crop);
            clampWindow();
        }
        invalidate();
    }

    /**
     * Restores the window stored in the settings (view coordinates). Settings without a complete
     * window change nothing.
     */
    public void setCroppingBorders(CropSettings settings) {
        if (settings == null || settings.getLeft() == null || settings.getTop() == null
                || settings.getRight() == null || settings.getBottom() == null) {
            return;
        }
        setCropRect(new Rect(settings.getLeft(), settings.getTop(), settings.getRight(), settings.getBottom()));
    }

    /**
     * The window in view coordinates. Before layout this is the rect handed in, or else the
     * window in picture pixels.
     */
    public Rect getCroppedRect() {
        resolvePendingRect();
        if (pendingViewRect != null) {
            return new Rect(pendingViewRect);
        }
        // Before layout there is no fitted image area to map into, so the window is returned in
        // picture pixels.
        RectF window = hasImageArea() && shownBitmap != null ? toView(crop) : crop;
        return new Rect(Math.round(window.left), Math.round(window.top), Math.round(window.right), Math.round(window.bottom));
    }

    /**
     * A new bitmap of the window's region of the shown (rotated) picture.
     */
    public Bitmap getCroppedImage() {
        int[] r = getActualCropRect();
        if (r == null) {
            return null;
        }
        // getActualCropRect always gives a region inside the bitmap and at least 1x1, so
        // createBitmap's bounds checks pass.
        Bitmap cropped = Bitmap.createBitmap(shownBitmap, r[0], r[1], r[2] - r[0], r[3] - r[1]);
        // createBitmap may hand back the shown bitmap itself; the caller recycles what it gets.
        if (cropped == shownBitmap) {
            cropped = shownBitmap.copy(shownBitmap.getConfig(), true);
        }
        return cropped;
    }

    /**
     * {left, top, right, bottom} of the window in pixels of the shown (rotated) picture, always
     * inside it and at least one pixel wide and high; null without a picture.
     */
    public int[] getActualCropRect() {
        if (shownBitmap == null) {
            return null;
        }
        resolvePendingRect();
        int width = shownBitmap.getWidth();
        int height = shownBitmap.getHeight();
        // Clamping left into 0..width-1 and right into left+1..width keeps the region non-empty.
        // Example on a 100px-wide picture: left 99.7 rounds to 100 and clamps to 99, so right
        // becomes 100.
        int left = clamp(Math.round(crop.left), 0, width - 1);
        int top = clamp(Math.round(crop.top), 0, height - 1);
        int right = clamp(Math.round(crop.right), left + 1, width);
        int bottom = clamp(Math.round(crop.bottom), top + 1, height);
        return new int[]{left, top, right, bottom};
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The fragment recycles the picture as it leaves; a last frame then draws nothing.
        if (shownBitmap == null || shownBitmap.isRecycled()) {
            return;
        }
        super.onDraw(canvas);
        // Converting here lets a rect set before layout appear on the first laid-out frame.
        resolvePendingRect();
        RectF image = imageRect();
        RectF window = toView(crop);
        // Four dim bands cover the image outside the window: full width above and below, window
        // height to its left and right. No area is darkened twice.
        canvas.drawRect(image.left, image.top, image.right, window.top, dimPaint);
        canvas.drawRect(image.left, window.bottom, image.right, image.bottom, dimPaint);
        canvas.drawRect(image.left, window.top, window.left, window.bottom, dimPaint);
        canvas.drawRect(window.right, window.top, image.right, window.bottom, dimPaint);
        canvas.drawRect(window, borderPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (shownBitmap == null || !hasImageArea()) {
            return false;
        }
        float x = event.getX();
        float y = event.getY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // A pending rect must be converted before findDragMode reads crop, or the touch
                // would be tested against the old window.
                resolvePendingRect();
                dragMode = findDragMode(x, y);
                if (dragMode == DRAG_NONE) {
                    return false;
                }
                if (getParent() != null) {
                    // Stops a scrolling or paging parent from taking over the gesture once a drag
                    // has started.
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                lastX = x;
                lastY = y;
                return true;
            case MotionEvent.ACTION_MOVE:
                if (dragMode == DRAG_MOVE) {
                    float scale = imageScale();
                    // Screen deltas are divided by imageScale to get picture pixels; at scale 0.5
                    // a 10px finger move shifts the window by 20 picture pixels.
                    moveWindow((x - lastX) / scale, (y - lastY) / scale);
                } else if (dragMode != DRAG_NONE) {
                    dragCorner(x, y);
                }
                // lastX and lastY matter only for moving; corner drags use the absolute touch
                // position.
                lastX = x;
                lastY = y;
                invalidate();
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (dragMode == DRAG_NONE) {
                    return false;
                }
                dragMode = DRAG_NONE;
                // A window the user placed is no longer the initial selection.
                activeInitialSelection = false;
                if (cropListener != null) {
                    // The listener gets view coordinates, the same kind setCropRect and
                    // setCroppingBorders take, so a stored value can be restored later.
                    cropListener.onValue(getCroppedRect());
                }
                return true;
        }
        return false;
    }

    /**
     * A corner within 24dp of the touch, else moving when the touch is inside the window.
     */
    private int findDragMode(float x, float y) {
        RectF window = toView(crop);
        float reach = 24 * density;
        float[][] corners = {{window.left, window.top}, {window.right, window.top},
                {window.right, window.bottom}, {window.left, window.bottom}};
        // Corners are tested before the inside test, so a touch near a corner resizes even though
        // it is also inside the window. When the reach areas of a small window overlap, the lower
        // index wins.
        for (int i = 0; i < corners.length; i++) {
            if (Math.abs(x - corners[i][0]) <= reach && Math.abs(y - corners[i][1]) <= reach) {
                return i;
            }
        }
        return window.contains(x, y) ? DRAG_MOVE : DRAG_NONE;
    }

    private void moveWindow(float dx, float dy) {
        float width = shownBitmap.getWidth();
        float height = shownBitmap.getHeight();
        // The offset is limited so the window slides up to an edge and stops there without
        // changing size. Example: left at 5 with dx -20 gives dx -5.
        dx = Math.max(-crop.left, Math.min(dx, width - crop.right));
        dy = Math.max(-crop.top, Math.min(dy, height - crop.bottom));
        crop.offset(dx, dy);
    }

    /**
     * Moves the dragged corner to the touch (in picture pixels, clamped to the picture); the
     * opposite corner stays. With a fixed ratio the longer side is shortened to match it. A
     * window smaller than 32dp on screen is not accepted.
     */
    private void dragCorner(float x, float y) {
        RectF image = imageRect();
        float scale = imageScale();
        float px = clamp((x - image.left) / scale, 0, shownBitmap.getWidth());
        float py = clamp((y - image.top) / scale, 0, shownBitmap.getHeight());
        boolean left = dragMode == 0 || dragMode == 3;
        boolean top = dragMode == 0 || dragMode == 1;
        float anchorX = left ? crop.right : crop.left;
        float anchorY = top ? crop.bottom : crop.top;
        // w and h are measured from the fixed anchor; dragging past it makes them negative, and
        // the minimum-size check then rejects the move.
        float w = left ? anchorX - px : px - anchorX;
        float h = top ? anchorY - py : py - anchorY;
        if (fixedAspectRatio && ratioX > 0 && ratioY > 0) {
            float ratio = (float) ratioX / ratioY;
            // The side too long for the ratio is shortened, so the window only shrinks to fit.
            // With 4:3, w 400 and h 200, 400 / 1.333 = 300 > 200, so w becomes 266.7.
            if (w / ratio > h) {
                w = h * ratio;
            } else {
                h = w / ratio;
            }
        }
        // 32dp in picture pixels; at density 2 and scale 0.5 this is 128.
        float min = 32 * density / scale;
        if (w < min || h < min) {
            return;
        }
        crop.set(left ? anchorX - w : anchorX, top ? anchorY - h : anchorY,
                left ? anchorX : anchorX + w, top ? anchorY : anchorY + h);
    }

    /**
     * The initial selection: the largest centred rect of the ratio, or the whole picture.
     */
    private void resetWindow() {
        if (shownBitmap == null) {
            return;
        }
        float width = shownBitmap.getWidth();
        float height = shownBitmap.getHeight();
        float w = width;
        float h = height;
        if (ratioX > 0 && ratioY > 0) {
            // Cross-multiplying compares the picture's shape with the ratio without dividing.
            // Example: 4000x3000 at 1:1 has 4000 > 3000, so w becomes 3000 and the window is (500,
            // 0, 3500, 3000).
            if (width * ratioY > height * ratioX) {
                w = height * ratioX / ratioY;
            } else {
                h = width * ratioY / ratioX;
            }
        }
        crop.set((width - w) / 2, (height - h) / 2, (width + w) / 2, (height + h) / 2);
        invalidate();
    }

    /**
     * Turns a rect handed in in view coordinates into the window, once the view is laid out.
     */
    private void resolvePendingRect() {
        // Waits while the view has no inner size, since the view-to-picture mapping needs the
        // laid-out image rect.
        if (pendingViewRect == null || shownBitmap == null || !hasImageArea()) {
            return;
        }
        RectF image = imageRect();
        float scale = imageScale();
        crop.set((pendingViewRect.left - image.left) / scale, (pendingViewRect.top - image.top) / scale,
                (pendingViewRect.right - image.left) / scale, (pendingViewRect.bottom - image.top) / scale);
        // Cleared before clamping so the rect is converted only once; later reads use crop.
        pendingViewRect = null;
        clampWindow();
    }

    private void clampWindow() {
        float width = shownBitmap.getWidth();
        float height = shownBitmap.getHeight();
        crop.set(clamp(crop.left, 0, width), clamp(crop.top, 0, height),
                clamp(crop.right, 0, width), clamp(crop.bottom, 0, height));
        // A window squeezed below one pixel, such as a rect lying wholly outside the picture,
        // falls back to the initial selection.
        if (crop.width() < 1 || crop.height() < 1) {
            resetWindow();
        }
    }

    private void buildShownBitmap() {
        // The rotated copy is detached from the ImageView before it is recycled so it is not drawn
        // afterwards; sourceBitmap is never recycled here.
        if (shownBitmap != null && shownBitmap != sourceBitmap && !shownBitmap.isRecycled()) {
            setImageBitmap(null);
            shownBitmap.recycle();
        }
        // Example: EXIF 270 plus user 180 gives 450 % 360 = 90.
        int degrees = (exifDegrees + userDegrees) % 360;
        if (degrees == 0) {
            shownBitmap = sourceBitmap;
        } else {
            Matrix matrix = new Matrix();
            matrix.setRotate(degrees);
            // The last argument smooths the rotated pixels; at 90 or 270 the result has its width
            // and height swapped.
            shownBitmap = Bitmap.createBitmap(sourceBitmap, 0, 0, sourceBitmap.getWidth(), sourceBitmap.getHeight(), matrix, true);
        }
        setImageBitmap(shownBitmap);
    }

    /**
     * Maps pixels of a width x height picture to pixels of the picture turned by degrees.
     */
    private static Matrix rotationMatrix(int degrees, int width, int height) {
        Matrix matrix = new Matrix();
        matrix.setRotate(degrees);
        RectF bounds = new RectF(0, 0, width, height);
        matrix.mapRect(bounds);
        // setRotate turns about the origin, so the rotated bounds start at negative coordinates;
        // shifting by their top-left moves the result back to (0, 0).
        matrix.postTranslate(-bounds.left, -bounds.top);
        return matrix;
    }

    /**
     * Scale from picture pixels to view pixels, as FIT_CENTER draws it inside the padding.
     */
    private float imageScale() {
        float width = getWidth() - getPaddingLeft() - getPaddingRight();
        float height = getHeight() - getPaddingTop() - getPaddingBottom();
        // The smaller of the two fits is used, as FIT_CENTER does: a 2000x1000 bitmap in a
        // 1000x1000 area gets min(0.5, 1.0) = 0.5.
        return Math.min(width / shownBitmap.getWidth(), height / shownBitmap.getHeight());
    }

    private RectF imageRect() {
        float scale = imageScale();
        float width = shownBitmap.getWidth() * scale;
        float height = shownBitmap.getHeight() * scale;
        // Leftover space is split evenly, which centres the image inside the padding. In the
        // example above the image is 500 high and sits 250 below the top padding.
        float left = getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight() - width) / 2;
        float top = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom() - height) / 2;
        return new RectF(left, top, left + width, top + height);
    }

    private RectF toView(RectF rect) {
        RectF image = imageRect();
        float scale = imageScale();
        return new RectF(image.left + rect.left * scale, image.top + rect.top * scale,
                image.left + rect.right * scale, image.top + rect.bottom * scale);
    }

    private boolean hasImageArea() {
        // False before layout or when the padding takes up the whole view; callers then skip any
        // coordinate conversion.
        return getWidth() - getPaddingLeft() - getPaddingRight() > 0
                && getHeight() - getPaddingTop() - getPaddingBottom() > 0;
    }

    private static int clamp(int value, int min, int max) {
        return Math.max(min, Math.min(value, max));
    }

    private static float clamp(float value, float min, float max) {
        return Math.max(min, Math.min(value, max));
    }
}
