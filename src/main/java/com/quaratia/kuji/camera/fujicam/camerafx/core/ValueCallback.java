/*
 * Listener that is handed one value of type T through onValue.
 */
package com.quaratia.kuji.camera.fujicam.camerafx.core;

public interface ValueCallback<T> {

    void onValue(T value);

}
