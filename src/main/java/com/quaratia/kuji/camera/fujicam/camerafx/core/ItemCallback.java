/*
 * Generic listener that receives one item of the parameter type per call.
 */
package com.quaratia.kuji.camera.fujicam.camerafx.core;

public interface ItemCallback<E> {

    void onItem(E item);

}
