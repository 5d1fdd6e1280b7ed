/*
 * Sends one custom analytics event named "Manual mode opened" each time onOpened is called.
 */
package com.quaratia.kuji.camera.fujicam.camerafx.data.model;

/**
 * The manual editing mode's usage event.
 */
public class ManualMode {

    /** Records that manual mode was opened. */
    public static void onOpened() {
        com.crashlytics.android.answers.Answers.getInstance().logCustom(new com.crashlytics.android.answers.CustomEvent("Manual mode opened"));
    }
}
