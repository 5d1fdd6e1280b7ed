/*
 * Contract with ready and close notifications plus an isActive query.
 */
package com.quaratia.kuji.camera.fujicam.camerafx.main;

public interface StateListener {
    void onReady();
    void onClose();
    boolean isActive();
}
