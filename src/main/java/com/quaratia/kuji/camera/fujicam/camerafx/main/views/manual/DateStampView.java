/*
 * Builds a two-row panel in code, with three tappable style cells on top and three command buttons
 * below. Tapping a style cell highlights it through showStyle and then reports its index to the
 * style listener. setStyle only highlights, so restoring a saved style raises no callback. The
 * command buttons pass their clicks to one shared listener, which tells them apart by view id.
 * Either listener may be left null: style taps still highlight, and button clicks are dropped.
 */
package com.quaratia.kuji.camera.fujicam.camerafx.main.views.manual;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quaratia.kuji.camera.fujicam.camerafx.R;
import com.quaratia.kuji.camera.fujicam.camerafx.core.ValueCallback;

/**
 * The editor's date stamp panel, built in code: a row of style choices (off, and the two digit
 * fonts that FilterHelper.drawDateStamp draws for styles 1 and 2) and a row of rotate, scale and
 * settings buttons.
 */
public class DateStampView extends LinearLayout {

    /**
     * Indexed by style number, with slot 0 the off label and slots 1 and 2 the digit images; the
     * click handlers and showStyle rely on the index being the style.
     */
    private final View[] styleViews = new View[3];
    private View.OnClickListener listener;
    private ValueCallback<Integer> styleListener;

    public DateStampView(Context context) {
        this(context, null);
    }

    public DateStampView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER);
        // Converts 40 dp and 6 dp to whole pixels; on a density-2 screen each style cell is 80 px
        // square with 12 px padding on every side.
        int size = (int) (40 * getResources().getDisplayMetrics().density);
        int padding = (int) (6 * getResources().getDisplayMetrics().density);

        LinearLayout styles = new LinearLayout(context);
        styles.setOrientation(HORIZONTAL);
        styles.setGravity(Gravity.CENTER);

        TextView off = new TextView(context);
        off.setText("Off");
        off.setTextColor(Color.WHITE);
        off.setGravity(Gravity.CENTER);
        styleViews[0] = off;

        // Styles 1 and 2 show a digit of the font they draw with (1 kudak, 2 kuji).
        ImageView kudak = new ImageView(context);
        kudak.setImageResource(R.drawable.kudak_digit_2);
        styleViews[1] = kudak;
        ImageView kuji = new ImageView(context);
        kuji.setImageResource(R.drawable.kuji_digit_2);
        styleViews[2] = kuji;

        for (int i = 0; i < styleViews.length; i++) {
            // Java cannot capture the changing loop variable, so each listener keeps its own final
            // copy of the index.
            final int style = i;
            styleViews[i].setPadding(padding, padding, padding, padding);
            styleViews[i].setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Highlights before notifying; tapping the cell that is already selected
                    // reports the same style again, so the listener must accept repeats.
                    showStyle(style);
                    if (styleListener != null) {
                        styleListener.onValue(style);
                    }
                }
            });
            styles.addView(styleViews[i], new LayoutParams(size, size));
        }
        addView(styles, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        LinearLayout buttons = new LinearLayout(context);
        buttons.setOrientation(HORIZONTAL);
        buttons.setGravity(Gravity.CENTER);
        buttons.addView(makeButton(context, R.id.rotate, "Rotate"));
        buttons.addView(makeButton(context, R.id.scale, "Scale"));
        buttons.addView(makeButton(context, R.id.settings, "Settings"));
        addView(buttons, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        // Off is highlighted until a caller supplies the saved value through setStyle.
        showStyle(0);
    }

    private Button makeButton(Context context, int id, String text) {
        Button button = new Button(context);
        // The id is the only thing the shared listener can switch on to tell rotate, scale and
        // settings apart.
        button.setId(id);
        button.setText(text);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Null until setListener is called; clicks before then do nothing.
                if (listener != null) {
                    listener.onClick(v);
                }
            }
        });
        return button;
    }

    /**
     * Receives the rotate, scale and settings buttons (ids R.id.rotate, R.id.scale, R.id.settings).
     */
    public void setListener(View.OnClickListener listener) {
        this.listener = listener;
    }

    /**
     * Told the chosen style: 0 off, 1 or 2 a digit font.
     */
    public void setOnStyleChangeListener(ValueCallback<Integer> listener) {
        this.styleListener = listener;
    }

    /**
     * Shows the current style without reporting it. off, a null style, or a style below 1 (the
     * editor's -1 for a disabled stamp) all show "off"; styles above 2 show style 2, as
     * drawDateStamp draws them.
     */
    public void setStyle(boolean off, Integer style) {
        // Checks off first and tests null before the unboxing comparison, so a null style never
        // throws; for example, (false, 5) shows 2, while (false, -1) and (true, 2) both show off.
        if (off || style == null || style < 1) {
            showStyle(0);
        } else {
            showStyle(Math.min(style, 2));
        }
    }

    private void showStyle(int style) {
        for (int i = 0; i < styleViews.length; i++) {
            // Exactly one cell is highlighted for style 0 to 2; callers in this class pass only
            // those values.
            boolean selected = i == style;
            styleViews[i].setSelected(selected);
            styleViews[i].setAlpha(selected ? 1f : 0.4f);
            // The selected cell is fully opaque on a translucent white backing, and the others
            // drop to 40% opacity with no background.
            styleViews[i].setBackgroundColor(selected ? 0x40FFFFFF : Color.TRANSPARENT);
        }
    }
}
