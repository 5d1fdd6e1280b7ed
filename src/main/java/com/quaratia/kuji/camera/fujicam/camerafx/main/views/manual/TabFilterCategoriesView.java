/*
 * Lays out seven equal-width text tabs in one row and keeps a 1-based selection index in step with
 * how they look. A tap first moves the selection and then passes the tapped view to the outer
 * listener, which identifies tabs by id. setSelected changes only the look and the index, so state
 * can be restored without a callback. TAB_IDS and TAB_NAMES are read in parallel and must keep the
 * same length and order.
 */
package com.quaratia.kuji.camera.fujicam.camerafx.main.views.manual;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quaratia.kuji.camera.fujicam.camerafx.R;

/**
 * The editor's tab bar: one row of seven text tabs built in code. Tab n (1..7) carries the click
 * id that ProcessingFragment's onClick handles for it, and getSelectionIndex() returns n as the
 * fragment's switches use it: 1 Filter, 2 Color, 3 Light leak, 4 Date stamp, 5 3D, 6 Grain/dust,
 * 7 Adjust.
 */
public class TabFilterCategoriesView extends LinearLayout implements View.OnClickListener {

    /**
     * A tab's position in this array plus one is its selection index, so reordering changes what
     * getSelectionIndex reports for each id.
     */
    private static final int[] TAB_IDS = {R.id.filters, R.id.color_filters, R.id.lightleak,
            R.id.date_stamp, R.id.effecr_3d, R.id.grain, R.id.adjust};
    private static final String[] TAB_NAMES = {"Filter", "Color", "Light leak", "Date", "3D",
            "Dust", "Adjust"};

    private final TextView[] tabs = new TextView[TAB_IDS.length];
    private View.OnClickListener listener;
    // The filter list is the panel shown first, so tab 1 starts selected.
    private int selectionIndex = 1;

    public TabFilterCategoriesView(Context context) {
        this(context, null);
    }

    public TabFilterCategoriesView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        int padding = (int) (12 * getResources().getDisplayMetrics().density);
        for (int i = 0; i < TAB_IDS.length; i++) {
            TextView tab = new TextView(context);
            tab.setId(TAB_IDS[i]);
            tab.setText(TAB_NAMES[i]);
            tab.setGravity(Gravity.CENTER);
            tab.setSingleLine(true);
            tab.setTextSize(12);
            tab.setPadding(0, padding, 0, padding);
            tab.setOnClickListener(this);
            // Width 0 with weight 1 splits the row evenly; on a 720 px bar each tab gets roughly
            // 102 px.
            addView(tab, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
            tabs[i] = tab;
        }
        // Applies the starting colors and typeface; without this call no tab would look selected
        // until the first tap.
        setSelected(selectionIndex);
    }

    public void setListener(View.OnClickListener listener) {
        this.listener = listener;
    }

    /**
     * 1-based index of the selected tab.
     */
    public int getSelectionIndex() {
        return selectionIndex;
    }

    /**
     * Marks tab index (1..7) as selected without reporting a click. Other values are ignored.
     */
    public void setSelected(int index) {
        // Out-of-range values such as 0 or 8 return here, leaving both the index and the colors
        // unchanged.
        if (index < 1 || index > tabs.length) {
            return;
        }
        selectionIndex = index;
        for (int i = 0; i < tabs.length; i++) {
            // Converts the 1-based index to an array slot, so index 4 highlights tabs[3].
            boolean selected = i == index - 1;
            tabs[i].setSelected(selected);
            tabs[i].setTextColor(selected ? ContextCompat.getColor(getContext(), R.color.colorAccent)
                    : ContextCompat.getColor(getContext(), R.color.white));
            tabs[i].setTypeface(null, selected ? Typeface.BOLD : Typeface.NORMAL);
        }
    }

    /**
     * A tapped tab becomes selected first, so the listener already reads the new index.
     */
    @Override
    public void onClick(View v) {
        for (int i = 0; i < tabs.length; i++) {
            // Matches by identity against the tab views; the view is forwarded to the listener
            // whether or not it matched.
            if (tabs[i] == v) {
                setSelected(i + 1);
            }
        }
        if (listener != null) {
            listener.onClick(v);
        }
    }
}
