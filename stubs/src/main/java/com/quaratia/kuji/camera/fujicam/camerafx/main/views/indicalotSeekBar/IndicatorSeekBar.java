// Stand-in for the third-party IndicatorSeekBar widget (not served): an android.widget.SeekBar with a min..max value range.
package com.quaratia.kuji.camera.fujicam.camerafx.main.views.indicalotSeekBar;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.SeekBar;

/**
 * Holds one SeekBar whose own progress runs 0..(max - min); the values this class takes and gives
 * are in min..max (default 0..100). SeekBar.setMin exists only from API 26 (the app's minimum is
 * 16), hence the offset. The SeekBar's own listener drives OnSeekChangeListener.
 */
public class IndicatorSeekBar extends FrameLayout {

    public interface OnSeekChangeListener {
        void onProgressChanged(IndicatorSeekBar seekBar, int progress, float progressFloat, boolean fromUserTouch);

        /** Tick sections are not drawn by this stand-in, so this is never called. */
        void onSectionChanged(IndicatorSeekBar seekBar, int progress, String tickTextsProgress, boolean fromUserTouch);

        /** thumbPosOnTick is -1: this stand-in has no ticks. */
        void onStartTrackingTouch(IndicatorSeekBar seekBar, int thumbPosOnTick);

        void onStopTrackingTouch(IndicatorSeekBar seekBar);
    }

    private final SeekBar seekBar;
    private float min = 0f;
    private float max = 100f;
    private OnSeekChangeListener listener;

    public IndicatorSeekBar(Context context) {
        this(context, null);
    }

    public IndicatorSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        seekBar = new SeekBar(context);
        seekBar.setMax(100);
        addView(seekBar, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER_VERTICAL));
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar bar, int raw, boolean fromUser) {
                if (listener != null) {
                    listener.onProgressChanged(IndicatorSeekBar.this, getProgress(), min + raw, fromUser);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar bar) {
                if (listener != null) {
                    listener.onStartTrackingTouch(IndicatorSeekBar.this, -1);
                }
            }

            @Override
            public void onStopTrackingTouch(SeekBar bar) {
                if (listener != null) {
                    listener.onStopTrackingTouch(IndicatorSeekBar.this);
                }
            }
        });
    }

    public void setOnSeekChangeListener(OnSeekChangeListener listener) {
        this.listener = listener;
    }

    /** Sets the lowest value; the current value is kept where the new range allows. */
    public void setMin(float min) {
        int value = getProgress();
        this.min = min;
        seekBar.setMax(Math.round(max - min));
        setProgress(value);
    }

    /** Sets the highest value; the current value is kept where the new range allows. */
    public void setMax(float max) {
        int value = getProgress();
        this.max = max;
        seekBar.setMax(Math.round(max - min));
        setProgress(value);
    }

    /** Sets the value, clamped to min..max. */
    public void setProgress(float value) {
        float clamped = Math.max(min, Math.min(max, value));
        seekBar.setProgress(Math.round(clamped - min));
    }

    /** The value, in min..max. */
    public int getProgress() {
        return Math.round(min + seekBar.getProgress());
    }

    /**
     * The original draws the track from the centre in this mode; this stand-in draws a plain
     * SeekBar, and the centred range itself comes from setMin/setMax, so nothing changes here.
     */
    public void setMiddleType(boolean middle) {
    }
}
