/*
 * Listener that receives one event as an untyped Object, which receivers must cast.
 */
package com.quaratia.kuji.camera.fujicam.camerafx.core;

public interface ObjectCallback {

    void onEvent(Object event);

}
