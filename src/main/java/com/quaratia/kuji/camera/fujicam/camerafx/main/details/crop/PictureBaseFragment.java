/*
 * Base for the crop-step fragments: argument getters for paths, uri, id and dates, shared bitmap
 * and rotation state, a helper that downscales a bitmap for display, and two hooks that tell the
 * user about a load failure or a finished save. PrepareFragment reads the path or uri, the final
 * url and the rotation field from here.
 */
package com.quaratia.kuji.camera.fujicam.camerafx.main.details.crop;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.quaratia.kuji.camera.fujicam.camerafx.R;
import com.quaratia.kuji.camera.fujicam.camerafx.main.BaseFragment;
import com.quaratia.kuji.camera.fujicam.camerafx.main.FilterHelper;

import java.util.Date;

/**
 * Base class for the crop steps. Every getter returns null when getArguments() returns null.
 */
public class PictureBaseFragment extends BaseFragment {
    protected Bitmap originalBitmap;
    protected Bitmap scaledBitmap;

    protected int scaledWidth;
    protected int scaledHeight;
    /**
     * Degrees turned so far; subclasses keep it in 0 to 359 and store it with the crop settings.
     */
    protected int rotation = 0;

    public Long getPictureId() {
        return getArguments() != null ? getArguments().getLong("KEY_PICTURE_ID") : null;
    }


    public String getPictureUrl() {
        return getArguments() != null ? getArguments().getString("KEY_PICTURE_URL") : null;
    }

    /**
     * Used as the image source when KEY_PICTURE_URL is absent.
     */
    public Uri getPictureUri() {
        return getArguments() != null ? (Uri) getArguments().getParcelable("KEY_PICTURE_URI") : null;
    }

    /**
     * Fits the longer side to min(600, screen width) and keeps the aspect ratio with integer
     * division. With a 1080 wide screen, 4000x3000 gives 600x450 and 3000x4000 gives 450x600; a
     * square is not portrait and becomes 600x600. Sets scaledWidth, scaledHeight and scaledBitmap.
     */
    protected void scaleBitmap(Bitmap originalBitmap) {
        boolean isPortrait = originalBitmap.getHeight() > originalBitmap.getWidth();
        final int maxDimension = Math.min(600, FilterHelper.getScreenWidth());

        scaledWidth = maxDimension;
        scaledHeight = (originalBitmap.getHeight() * scaledWidth) / originalBitmap.getWidth();

        if (isPortrait) {
            scaledHeight = maxDimension;
            scaledWidth = (originalBitmap.getWidth() * scaledHeight) / originalBitmap.getHeight();
        }

        scaledBitmap = Bitmap.createScaledBitmap(originalBitmap, scaledWidth, scaledHeight, false);
    }

    public String getFinalUrl() {
        return getArguments() != null ? getArguments().getString("KEY_PICTURE_FINAL_URL") : null;
    }

    public String getThumbnailUrl() {
        return getArguments() != null ? getArguments().getString("KEY_PICTURE_THUMBNAIL_URL") : null;
    }


    public Date getPictureDate() {
        return getArguments() != null ? (Date) getArguments().getSerializable("KEY_PICTURE_DATE") : null;
    }

    public Date getOriginalCreationDate() {
        return getArguments() != null ? (Date) getArguments().getSerializable("KEY_ORIGINAL_CREATION_DATE") : null;
    }

    /**
     * The picture could not be loaded: tells the user.
     */
    protected void onLoadFailed() {
        Toast.makeText(getAppContext(), R.string.error, Toast.LENGTH_SHORT).show();
    }

    /**
     * The edited picture's files have been written (called from the saving thread): tells the
     * user on the UI thread.
     */
    protected void onPictureSaved() {
        // Captured here because the Runnable may run after the fragment has detached.
        final Context context = getAppContext();
        if (context != null) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(context, R.string.picture_saved, Toast.LENGTH_SHORT).show();
                }
            });
        }
    }
}
