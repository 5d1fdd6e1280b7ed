/*
 * Single-method listener that hands one boxed Boolean result, which may be null, to its caller.
 */
package com.quaratia.kuji.camera.fujicam.camerafx.core;

public interface BooleanCallback {

    void onResult(Boolean result);

}
