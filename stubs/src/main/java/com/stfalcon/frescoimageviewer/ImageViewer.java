// Stand-in for the full-screen image viewer (frescoimageviewer, not served): a full-screen Dialog with a ViewPager of the given uris and the overlay view on top.
package com.stfalcon.frescoimageviewer;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import java.io.IOException;
import java.io.InputStream;

public class ImageViewer {

    /** Page-change listener: told the index of each page the pager turns to (not the start page). */
    public interface OnImageChangeListener {
        void onImageChange(int position);
    }

    private final Dialog dialog;

    private ImageViewer(Dialog dialog) {
        this.dialog = dialog;
    }

    /** Dismisses the viewer (the fragment calls this when it stops). */
    public void dismiss() {
        dialog.dismiss();
    }

    /** Closes the viewer. */
    public void close() {
        dialog.dismiss();
    }

    /** Builder over the images (their toString() is read as a uri: file or content). */
    public static class Builder<T> {
        private final Context context;
        private final T[] images;
        private int startPosition;
        private boolean hideStatusBar;
        private View overlay;
        private OnImageChangeListener listener;

        public Builder(Context context, T[] images) {
            this.context = context;
            this.images = images;
        }

        /** The page shown first. */
        public Builder<T> setStartPosition(int startPosition) {
            this.startPosition = startPosition;
            return this;
        }

        /** Whether the status bar is hidden: true shows the viewer over the whole screen. */
        public Builder<T> hideStatusBar(boolean hideStatusBar) {
            this.hideStatusBar = hideStatusBar;
            return this;
        }

        /** A view laid over the pages. */
        public Builder<T> setOverlayView(View overlay) {
            this.overlay = overlay;
            return this;
        }

        /** The page-change listener. */
        public Builder<T> setImageChangeListener(OnImageChangeListener listener) {
            this.listener = listener;
            return this;
        }

        /** Builds and shows the viewer. */
        public ImageViewer show() {
            Dialog dialog = new Dialog(context, hideStatusBar
                    ? android.R.style.Theme_Black_NoTitleBar_Fullscreen
                    : android.R.style.Theme_Black_NoTitleBar);
            FrameLayout root = new FrameLayout(context);
            ViewPager pager = new ViewPager(context);
            pager.setAdapter(new Pages());
            pager.setCurrentItem(startPosition, false);
            if (listener != null) {
                pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
                    @Override
                    public void onPageSelected(int position) {
                        listener.onImageChange(position);
                    }
                });
            }
            root.addView(pager, new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            if (overlay != null) {
                root.addView(overlay, new FrameLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            }
            dialog.setContentView(root);
            dialog.show();
            return new ImageViewer(dialog);
        }

        private class Pages extends PagerAdapter {
            @Override
            public int getCount() {
                return images.length;
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                // A plain ImageView, so pages here have no pinch zoom or swipe to dismiss, both of
                // which the library's viewer offers.
                ImageView view = new ImageView(context);
                view.setScaleType(ImageView.ScaleType.FIT_CENTER);
                // Decoded on the calling thread as each page is made, where the library loads
                // pages through Fresco in the background.
                view.setImageBitmap(decode(Uri.parse(String.valueOf(images[position]))));
                container.addView(view);
                return view;
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                container.removeView((View) object);
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                return view == object;
            }
        }

        /** Decodes the image, sampled down to at most about 2048 pixels a side; null if unreadable. */
        private Bitmap decode(Uri uri) {
            try {
                BitmapFactory.Options bounds = new BitmapFactory.Options();
                bounds.inJustDecodeBounds = true;
                InputStream in = context.getContentResolver().openInputStream(uri);
                try {
                    BitmapFactory.decodeStream(in, null, bounds);
                } finally {
                    in.close();
                }
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inSampleSize = 1;
                while (Math.max(bounds.outWidth, bounds.outHeight) / options.inSampleSize > 2048) {
                    options.inSampleSize *= 2;
                }
                in = context.getContentResolver().openInputStream(uri);
                try {
                    return BitmapFactory.decodeStream(in, null, options);
                } finally {
                    in.close();
                }
            } catch (IOException | RuntimeException ex) {
                Log.w("ImageViewer", "cannot read " + uri, ex);
                return null;
            }
        }
    }
}
