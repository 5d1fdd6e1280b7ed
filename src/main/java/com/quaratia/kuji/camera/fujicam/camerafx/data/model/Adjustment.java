/*
 * Keeps the manual editor's slider state inside the enum constants themselves, so each value is
 * shared by the whole process. applyTo loads a constant's range and value into the slider and its
 * title, and setSliderValue stores what the user picks. getValue scales that value into the filter
 * parameter, isActive tells which constants need applying, and reset puts one back to 0.
 */
package com.quaratia.kuji.camera.fujicam.camerafx.data.model;

import android.widget.TextView;

import com.quaratia.kuji.camera.fujicam.camerafx.main.views.indicalotSeekBar.IndicatorSeekBar;

/**
 * The manual editor's adjustments. Each constant holds its slider value (0 is the default and
 * means "off"); centred adjustments use a slider from -100 to 100, the others 0 to 100. Crop and
 * Color open their own panels and have no slider.
 */
public enum Adjustment {
    Crop(false, 0f),
    Color(false, 0f),
    // Brightness adds the value to each channel: -100..100 of 255.
    Brightness(true, 1f),
    // Contrast scales around mid grey by 1 + value: 0.5..1.5.
    Contrast(true, 0.005f),
    // Saturation scales the saturation by 1 + value: 0..2.
    Saturation(true, 0.01f),
    // Highlights and shadows give -1..1 to FilterMatrices.shadowsHighlights.
    Highlights(true, 0.01f),
    Shadows(true, 0.01f),
    // Noise and vignette give a 0..1 strength to drawGrain and drawVignette.
    Noise(false, 0.01f),
    Vignette(false, 0.01f);

    private final boolean centred;
    private final float scale;
    /**
     * One value per constant for the whole process; it stays until it is set again or reset.
     */
    private float sliderValue = 0f;

    Adjustment(boolean centred, float scale) {
        this.centred = centred;
        this.scale = scale;
    }

    public void setSliderValue(float sliderValue) {
        this.sliderValue = sliderValue;
    }

    public float getSliderValue() {
        return sliderValue;
    }

    /**
     * The slider value turned into the parameter the filter code takes, 0 for the default.
     */
    public float getValue() {
        // Linear scaling, e.g. Contrast at 100 gives 0.5, Brightness at -100 gives -100 and Noise
        // at 50 gives 0.5; Crop and Color have scale 0, so for them this is always 0.
        return sliderValue * scale;
    }

    /**
     * True once the slider has left its default of 0.
     */
    public boolean isActive() {
        // Compares the raw slider value, and -0f equals 0f here, so a slider dragged back to zero
        // counts as inactive.
        return sliderValue != 0f;
    }

    /**
     * Sets the slider's range and progress for this adjustment and its name as the title.
     */
    public void applyTo(IndicatorSeekBar seekBar, TextView title) {
        seekBar.setMin(centred ? -100f : 0f);
        seekBar.setMax(100f);
        seekBar.setMiddleType(centred);
        seekBar.setProgress(sliderValue);
        // The title shows the constant's name exactly as written, such as "Highlights".
        title.setText(name());
    }

    public void reset() {
        sliderValue = 0f;
    }

    public static void onManualProcess() {
        com.crashlytics.android.answers.Answers.getInstance().logCustom(new com.crashlytics.android.answers.CustomEvent("Manual process"));
    }
}
