/*
 * Binds live Realm Picture results to a grid of square, centre-cropped ImageViews, decoding each
 * file on the binding thread at roughly cell size. getPath chooses which file a cell shows from
 * showOriginal, and decode picks a power-of-two sample size against cellSize. Taps go one of two
 * ways. While the fragment's cancel button is visible, a tap toggles the picture through onToggle
 * and redraws that cell, which then reads the shared selected list. Otherwise onOpen receives the
 * position and the processed file path, and the results' change listener keeps the grid in step
 * with database commits.
 */
package com.quaratia.kuji.camera.fujicam.camerafx.main.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.quaratia.kuji.camera.fujicam.camerafx.R;
import com.quaratia.kuji.camera.fujicam.camerafx.core.KeyedCallback;
import com.quaratia.kuji.camera.fujicam.camerafx.core.ObjectCallback;
import com.quaratia.kuji.camera.fujicam.camerafx.model.Picture;

import java.io.File;
import java.util.List;

import io.realm.RealmResults;

/**
 * The gallery grid: one square thumbnail per stored picture, decoded downsampled from the
 * original or the processed file. Selected pictures (in the list shared with the fragment) are
 * dimmed inside an accent border.
 */
public class PictureAdapter extends RecyclerView.Adapter<PictureAdapter.ViewHolder> {

    private final Context context;
    private final RealmResults<Picture> pictures;
    /**
     * Changed by the fragment, not here; the adapter only asks contains, so membership follows
     * Picture's equals.
     */
    private final List<Picture> selected;
    private final KeyedCallback<String> onOpen;
    private final ObjectCallback onToggle;
    private final int cellSize;
    private boolean showOriginal = false;

    public PictureAdapter(Context context, RealmResults<Picture> pictures, List<Picture> selected,
                          KeyedCallback<String> onOpen, ObjectCallback onToggle) {
        this.context = context;
        this.pictures = pictures;
        this.selected = selected;
        this.onOpen = onOpen;
        this.onToggle = onToggle;
        // Three columns in portrait; the decode target is about a third of the screen width.
        this.cellSize = Math.max(1, context.getResources().getDisplayMetrics().widthPixels / 3);
        // The results are live; a commit (an import saved on the background thread, a delete)
        // redraws the grid on this thread. The fragment's removeAllChangeListeners() on the results
        // removes the listener.
        if (pictures != null) {
            pictures.addChangeListener(new Runnable() {
                @Override
                public void run() {
                    notifyDataSetChanged();
                }
            });
        }
    }

    /**
     * true shows each picture's original file, false its processed one.
     */
    public void setShowOriginal(boolean showOriginal) {
        // Only the field changes; cells already bound keep their image until they are bound again,
        // for example after notifyDataSetChanged.
        this.showOriginal = showOriginal;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        SquareImageView imageView = new SquareImageView(context);
        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        imageView.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        return new ViewHolder(imageView);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        final Picture picture = pictures.get(position);
        final ImageView imageView = holder.imageView;
        // A null result for a missing file leaves the cell empty, which also clears a bitmap left
        // on a recycled holder.
        imageView.setImageBitmap(decode(getPath(picture)));

        boolean isSelected = selected != null && selected.contains(picture);
        // A selected cell gets 4dp of padding filled by the accent background, which shows as a
        // border. Unselected cells reset padding, colour and alpha so recycled views drop that
        // look.
        int border = isSelected ? (int) (4 * context.getResources().getDisplayMetrics().density) : 0;
        imageView.setPadding(border, border, border, border);
        imageView.setBackgroundColor(isSelected ? ContextCompat.getColor(context, R.color.colorAccent) : Color.TRANSPARENT);
        imageView.setAlpha(isSelected ? 0.6f : 1f);
        imageView.setSelected(isSelected);

        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int current = holder.getAdapterPosition();
                if (current == RecyclerView.NO_POSITION) {
                    return;
                }
                // Selection mode is the fragment's: its cancel button shows exactly while it lasts
                // (select shows it, exitSelectionMode hides it); then a tap toggles the picture,
                // else it opens the viewer. setShowOriginal cannot tell: the licensed toggle sets
                // originals too.
                View cancel = v.getRootView().findViewById(R.id.cancel);
                if (cancel != null && cancel.getVisibility() == View.VISIBLE) {
                    if (onToggle != null) {
                        onToggle.onEvent(pictures.get(current));
                    }
                    notifyItemChanged(current);
                } else if (onOpen != null) {
                    // The adapter position, widened to long, is the key, and the path is always
                    // the processed file, whatever showOriginal says.
                    onOpen.onEntry((long) current, pictures.get(current).getFilePath());
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return pictures != null ? pictures.size() : 0;
    }

    /**
     * The original file, or the processed one: its thumbnail when that exists, else the full
     * processed file.
     */
    private String getPath(Picture picture) {
        if (showOriginal) {
            return picture.getOriginalPath();
        }
        String thumbnail = picture.getThumbnailPath();
        // A stored thumbnail path whose file no longer exists falls back to the full processed
        // file.
        if (thumbnail != null && new File(thumbnail).exists()) {
            return thumbnail;
        }
        return picture.getFilePath();
    }

    /**
     * Decodes the file with the largest power-of-two sample size that keeps the shorter side at
     * least cellSize; null when the file is missing or unreadable.
     */
    private Bitmap decode(String path) {
        if (path == null || !new File(path).exists()) {
            return null;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        // With inJustDecodeBounds only outWidth and outHeight are filled, so the size is known
        // before any pixels are allocated.
        BitmapFactory.decodeFile(path, options);
        int shorter = Math.min(options.outWidth, options.outHeight);
        int sampleSize = 1;
        // Example: a 4000x3000 picture with cellSize 360 has a shorter side of 3000. 3000/2, /4
        // and /8 (1500, 750, 375) all reach 360 and /16 (187) does not, so sampleSize ends at 8
        // and the decode is 500x375.
        while (shorter / (sampleSize * 2) >= cellSize) {
            sampleSize *= 2;
        }
        // A fresh Options object drops inJustDecodeBounds, so the second call decodes the pixels.
        options = new BitmapFactory.Options();
        options.inSampleSize = sampleSize;
        return BitmapFactory.decodeFile(path, options);
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        final ImageView imageView;

        ViewHolder(ImageView imageView) {
            super(imageView);
            this.imageView = imageView;
        }
    }

    /**
     * An ImageView as high as it is wide.
     */
    static class SquareImageView extends ImageView {
        SquareImageView(Context context) {
            super(context);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            // Passing the width spec as the height spec makes the height follow the column width,
            // which gives square cells.
            super.onMeasure(widthMeasureSpec, widthMeasureSpec);
        }
    }
}
