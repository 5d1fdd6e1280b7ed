/*
 * Produces a value of type T on demand, each time get is called.
 */
package com.quaratia.kuji.camera.fujicam.camerafx.core;

public interface Supplier<T> {

    T get();

}
