package com.quaratia.kuji.camera.fujicam.camerafx.core;

/**
 * The id is a boxed Long, so receivers must allow for null.
 */
public interface KeyedCallback<E> {

    void onEntry(Long id, E item);

}
