/*
 * Listener with no arguments, run to signal that some step has completed.
 */
package com.quaratia.kuji.camera.fujicam.camerafx.core;

public interface VoidCallback {

    void onDone();

}
