/*
 * Shows ColorFilterItem names as TextViews built in code and reports taps through an
 * ItemCallback<String>. A tap first marks its row through setSelectedPosition, which redraws the
 * whole list. It then reports either the item's name or its position as a decimal string,
 * depending on reportNames. onBindViewHolder reads selectedPosition, so the highlight follows
 * whichever position was set last, by a tap or by a caller.
 */
package com.quaratia.kuji.camera.fujicam.camerafx.main.adapter.filter;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.quaratia.kuji.camera.fujicam.camerafx.R;
import com.quaratia.kuji.camera.fujicam.camerafx.core.ItemCallback;
import com.quaratia.kuji.camera.fujicam.camerafx.data.model.ColorFilterItem;

import java.util.List;

/**
 * A horizontal list of text entries (colour filters or adjustments).
 * showColors: each entry is drawn on its own colour (the colour filters).
 * reportNames: a tap reports the entry's name (the Adjustment constant of an adjustment) instead
 * of its position as text.
 */
public class TextItemAdapter extends RecyclerView.Adapter<TextItemAdapter.ViewHolder> {

    private final Context context;
    private final List<ColorFilterItem> items;
    private final ItemCallback<String> callback;
    private final boolean showColors;
    private final boolean reportNames;
    /**
     * -1 matches no adapter position, so no row is highlighted until a tap or setSelectedPosition
     * sets one.
     */
    private int selectedPosition = -1;

    public TextItemAdapter(Context context, List<ColorFilterItem> items, ItemCallback<String> callback,
                           boolean showColors, boolean reportNames) {
        this.context = context;
        this.items = items;
        this.callback = callback;
        this.showColors = showColors;
        this.reportNames = reportNames;
    }

    public void setSelectedPosition(int position) {
        selectedPosition = position;
        // The whole list is redrawn because both the old and the new selected row change their
        // look, and no previous position is kept to refresh just those two.
        notifyDataSetChanged();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // 12dp in pixels; for example, density 2.0 gives 24px of padding on each side.
        int padding = (int) (12 * context.getResources().getDisplayMetrics().density);
        TextView text = new TextView(context);
        text.setGravity(Gravity.CENTER);
        text.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        text.setPadding(padding, padding, padding, padding);
        text.setLayoutParams(new RecyclerView.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));

        final ViewHolder holder = new ViewHolder(text);
        text.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The holder's position is read at tap time, not captured at creation, because
                // holders are reused; NO_POSITION means the row is not currently placed, so the
                // tap is dropped.
                int position = holder.getAdapterPosition();
                if (position == RecyclerView.NO_POSITION) {
                    return;
                }
                setSelectedPosition(position);
                callback.onItem(reportNames ? items.get(position).getName() : String.valueOf(position));
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        ColorFilterItem item = items.get(position);
        TextView text = (TextView) holder.itemView;
        text.setText(item.getName());
        // A colour resource of 0 means the item has no colour, so it falls back to transparent as
        // in non-colour mode; the else branch also clears a colour left on a recycled view.
        if (showColors && item.getColorRes() != 0) {
            text.setBackgroundColor(context.getResources().getColor(item.getColorRes()));
        } else {
            text.setBackgroundColor(Color.TRANSPARENT);
        }
        boolean selected = position == selectedPosition;
        text.setSelected(selected);
        text.setTextColor(selected ? context.getResources().getColor(R.color.colorAccent) : Color.WHITE);
        text.setTypeface(null, selected ? Typeface.BOLD : Typeface.NORMAL);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        ViewHolder(View itemView) {
            super(itemView);
        }
    }
}
