// Bridge: the image source under the name the app uses, handing on to the served com.davemorrissey.labs.subscaleview.ImageSource.
package com.quaratia.kuji.camera.fujicam.camerafx.scaleView;

import android.net.Uri;

public class ImageSource {
    final com.davemorrissey.labs.subscaleview.ImageSource source;

    private ImageSource(com.davemorrissey.labs.subscaleview.ImageSource source) {
        this.source = source;
    }

    /** An image read from this uri. */
    public static ImageSource a(Uri uri) {
        return new ImageSource(com.davemorrissey.labs.subscaleview.ImageSource.uri(uri));
    }
}
