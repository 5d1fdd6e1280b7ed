package com.quaratia.kuji.camera.fujicam.camerafx.core;

/**
 * The position is a boxed Long, so receivers must allow for null.
 */
public interface KeyedCallback<E> {

    void onEntry(Long position, E item);

}
