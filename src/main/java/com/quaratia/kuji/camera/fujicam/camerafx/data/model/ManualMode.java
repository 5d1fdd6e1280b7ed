package com.quaratia.kuji.camera.fujicam.camerafx.data.model;

/**
 * The manual editing mode's usage event.
 */
public class ManualMode {

    /** Records that manual mode was opened. */
    public static void onOpened() {
        com.b.a.a.a_2.c().a(new com.b.a.a.k("Manual mode opened"));
    }
}
