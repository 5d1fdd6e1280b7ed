/*
 * Receives a decoded photo bitmap together with the EXIF data read from its source.
 */
package com.quaratia.kuji.camera.fujicam.camerafx.core;

import android.graphics.Bitmap;

public interface BitmapCallback {

    void onPhotoReady(Bitmap bitmap, android.support.media.ExifInterface exif);

}
