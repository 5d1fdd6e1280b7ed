/*
 * Offers a two-way choice between bottom and side as a row of four code-built Buttons, all sharing
 * this view as their click listener. setRotationState keeps the two choice buttons' selected flag
 * and accent or gray text colours in line with one angle. onClick updates that look for a choice
 * tap and tells the boolean change listener. It then forwards every click, including cancel and
 * done, to the outer click listener, which tells the buttons apart by their ids.
 */
package com.quaratia.kuji.camera.fujicam.camerafx.main.views.manual;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.quaratia.kuji.camera.fujicam.camerafx.R;
import com.quaratia.kuji.camera.fujicam.camerafx.core.ValueCallback;

/**
 * Date stamp orientation switch, built in code: bottom (0 degrees) or side (90 degrees), with
 * cancel and done buttons.
 */
public class ChangeStateView extends LinearLayout implements View.OnClickListener {

    private final Button bottomButton;
    private final Button sideButton;
    private View.OnClickListener listener;
    private ValueCallback<Boolean> changeListener;

    public ChangeStateView(Context context) {
        this(context, null);
    }

    public ChangeStateView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER);
        // The ids let the outer listener recognise cancel and done, which have no fields of their
        // own.
        addView(makeButton(context, R.id.cancel_change, "Cancel"));
        bottomButton = makeButton(context, R.id.bottom, "Bottom");
        addView(bottomButton);
        sideButton = makeButton(context, R.id.side, "Side");
        addView(sideButton);
        addView(makeButton(context, R.id.done_change, "Done"));
        // Starts on bottom, so the buttons never show without a selection.
        setRotationState(0);
    }

    private Button makeButton(Context context, int id, String text) {
        Button button = new Button(context);
        button.setId(id);
        button.setText(text);
        button.setOnClickListener(this);
        return button;
    }

    /**
     * Receives bottom, side, done and cancel (R.id.bottom, R.id.side, R.id.done_change,
     * R.id.cancel_change).
     */
    public void setListener(View.OnClickListener listener) {
        this.listener = listener;
    }

    /**
     * Told true when bottom (0 degrees) is tapped and false for side (90 degrees).
     */
    public void setOnChangeListener(ValueCallback<Boolean> listener) {
        this.changeListener = listener;
    }

    /**
     * Shows bottom for 0 degrees and side for any other angle.
     */
    public void setRotationState(int degrees) {
        // The modulo treats 360 and -360 as bottom too; 90, 180, 270 and -90 all show side.
        boolean bottom = degrees % 360 == 0;
        bottomButton.setSelected(bottom);
        sideButton.setSelected(!bottom);
        int accent = ContextCompat.getColor(getContext(), R.color.colorAccent);
        int gray = ContextCompat.getColor(getContext(), R.color.gray);
        bottomButton.setTextColor(bottom ? accent : gray);
        sideButton.setTextColor(bottom ? gray : accent);
    }

    /**
     * The change listener hears of a bottom or side tap before the click listener, so the
     * editor's redraw on that click already uses the new orientation.
     */
    @Override
    public void onClick(View v) {
        // Cancel and done skip this block and reach only the outer listener. A choice tap first
        // updates the look and the change listener.
        if (v == bottomButton || v == sideButton) {
            boolean bottom = v == bottomButton;
            setRotationState(bottom ? 0 : 90);
            if (changeListener != null) {
                changeListener.onValue(bottom);
            }
        }
        if (listener != null) {
            listener.onClick(v);
        }
    }
}
