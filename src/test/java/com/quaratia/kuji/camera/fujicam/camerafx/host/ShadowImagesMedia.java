/*
 * Robolectric shadow for MediaStore.Images.Media whose getBitmap opens the uri through the given
 * ContentResolver and decodes that stream with BitmapFactory. Tests that hand the app a file uri
 * therefore get the real pixels and size back.
 */
package com.quaratia.kuji.camera.fujicam.camerafx.host;

import android.content.ContentResolver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.IOException;
import java.io.InputStream;

/**
 * The host's part: Robolectric's own getBitmap returns a blank bitmap without reading the uri;
 * this one decodes the resolver's stream as the device does.
 */
@Implements(MediaStore.Images.Media.class)
public class ShadowImagesMedia {

    @Implementation
    protected static Bitmap getBitmap(ContentResolver cr, Uri url) throws IOException {
        // A missing file makes openInputStream throw before the try, so nothing is left to close.
        InputStream input = cr.openInputStream(url);
        try {
            return BitmapFactory.decodeStream(input);
        } finally {
            // Closing in finally releases the stream even when decoding fails; decodeStream
            // returns null rather than throwing for data it cannot decode.
            input.close();
        }
    }
}
