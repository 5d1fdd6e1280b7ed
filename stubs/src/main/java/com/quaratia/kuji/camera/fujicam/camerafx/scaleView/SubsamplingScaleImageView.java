// Bridge: the zoomable image view under the name the app uses, extending the served com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView.
package com.quaratia.kuji.camera.fujicam.camerafx.scaleView;

import android.content.Context;
import android.util.AttributeSet;

public class SubsamplingScaleImageView extends com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView {

    public SubsamplingScaleImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Shows the image. */
    public void setImage(ImageSource imageSource) {
        setImage(imageSource.source);
    }

    /** Releases the image and its bitmaps. */
    public void a() {
        recycle();
    }
}
