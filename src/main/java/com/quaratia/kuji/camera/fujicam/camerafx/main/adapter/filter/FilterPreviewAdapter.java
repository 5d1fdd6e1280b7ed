/*
 * Shows a horizontal strip of square filter thumbnails with names, with every row built in code.
 * Thumbnails are rendered lazily: the first bind of a position renders it from item 0's bitmap and
 * caches it in that item, so later scrolls reuse it. A tap marks the position selected, rebinds
 * every row to move the highlight, then sends the position as a string to the callback.
 */
package com.quaratia.kuji.camera.fujicam.camerafx.main.adapter.filter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quaratia.kuji.camera.fujicam.camerafx.R;
import com.quaratia.kuji.camera.fujicam.camerafx.core.ItemCallback;
import com.quaratia.kuji.camera.fujicam.camerafx.data.model.FilterPreviewItem;

import java.util.List;

/**
 * A horizontal list of filter previews. Position 0 shows its own bitmap (the picture without a
 * filter); every other position is rendered once from that bitmap by the renderer, with the
 * position as index, and kept in its item. A tap reports the position as text.
 */
public class FilterPreviewAdapter extends RecyclerView.Adapter<FilterPreviewAdapter.ViewHolder> {

    private static final int THUMB_SIZE_DP = 64;

    private final Context context;
    private final List<FilterPreviewItem> items;
    private final ItemCallback<String> callback;
    private final PreviewRenderer renderer;
    /**
     * -1 means no row is highlighted until a tap or a call to setSelectedPosition.
     */
    private int selectedPosition = -1;

    public FilterPreviewAdapter(Context context, List<FilterPreviewItem> items, ItemCallback<String> callback, PreviewRenderer renderer) {
        this.context = context;
        this.items = items;
        this.callback = callback;
        this.renderer = renderer;
    }

    public void setSelectedPosition(int position) {
        selectedPosition = position;
        // Rebinding every row both clears the old highlight and draws the new one.
        notifyDataSetChanged();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Sizes are converted to pixels: at density 2.0 the thumbnail is 128 px square and the
        // padding 4 px.
        int size = dp(THUMB_SIZE_DP);
        int padding = dp(2);

        LinearLayout row = new LinearLayout(context);
        row.setOrientation(LinearLayout.VERTICAL);
        row.setPadding(padding, padding, padding, padding);
        row.setLayoutParams(new RecyclerView.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        ImageView image = new ImageView(context);
        image.setScaleType(ImageView.ScaleType.CENTER_CROP);
        row.addView(image, new LinearLayout.LayoutParams(size, size));

        TextView name = new TextView(context);
        name.setGravity(Gravity.CENTER);
        name.setTextColor(Color.WHITE);
        name.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
        name.setSingleLine(true);
        row.addView(name, new LinearLayout.LayoutParams(size, ViewGroup.LayoutParams.WRAP_CONTENT));

        final ViewHolder holder = new ViewHolder(row, image, name);
        row.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position is read at tap time because holders are reused for other positions.
                // NO_POSITION occurs when the row is being removed or the data changed before the
                // next layout.
                int position = holder.getAdapterPosition();
                if (position == RecyclerView.NO_POSITION) {
                    return;
                }
                setSelectedPosition(position);
                // The callback is called without a null check, so the adapter needs a non-null
                // one.
                callback.onItem(String.valueOf(position));
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        FilterPreviewItem item = items.get(position);
        holder.image.setImageBitmap(getPreview(item, position));
        holder.name.setText(item.getName());
        // A colour resource of 0 means no label colour, so the label is transparent.
        holder.name.setBackgroundColor(item.getColorRes() != 0 ? context.getResources().getColor(item.getColorRes()) : Color.TRANSPARENT);
        boolean selected = position == selectedPosition;
        holder.itemView.setSelected(selected);
        // Both states are set on every bind because a recycled row keeps the background of its
        // previous position.
        holder.itemView.setBackgroundColor(selected ? context.getResources().getColor(R.color.colorAccent) : Color.TRANSPARENT);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * The item's bitmap, rendered from the position 0 bitmap the first time it is needed.
     */
    private Bitmap getPreview(FilterPreviewItem item, int position) {
        // Position 0 is never rendered. If its bitmap is missing or recycled, nothing is cached
        // and the render is tried again at the next bind, which may show no image meanwhile.
        if (item.getBitmap() == null && position > 0) {
            Bitmap source = items.get(0).getBitmap();
            if (source != null && !source.isRecycled()) {
                // Rendering happens on the UI thread, during the bind.
                item.setBitmap(renderer.render(context, item, position, source));
            }
        }
        return item.getBitmap();
    }

    private int dp(int value) {
        // Truncates toward zero: 64 dp at density 1.5 gives 96 px, and 2 dp at density 1.75 gives
        // 3 px.
        return (int) (value * context.getResources().getDisplayMetrics().density);
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final ImageView image;
        final TextView name;

        ViewHolder(View itemView, ImageView image, TextView name) {
            super(itemView);
            this.image = image;
            this.name = name;
        }
    }
}
