// Stand-in for the Fresco image pipeline entry point (Fresco does not initialise under Robolectric): nothing here loads through a pipeline, so it holds no caches and logs its calls.
package com.facebook.drawee.backends.pipeline;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

public class Fresco {
    private static final String TAG = "ImagePipeline";
    private static final ImagePipeline PIPELINE = new ImagePipeline();

    /** Initialises the pipeline: nothing to set up. */
    public static void initialize(Context context) {
        Log.d(TAG, "initialised");
    }

    /** The pipeline. */
    public static ImagePipeline getImagePipeline() {
        // Returned even if initialize never ran, unlike Fresco, which fails on a pipeline request
        // before initialisation.
        return PIPELINE;
    }

    public static class ImagePipeline {
        /** Clears the memory caches: there are none. */
        public void clearMemoryCaches() {
            Log.d(TAG, "clear memory caches");
        }

        /** Evicts one image from the caches: there are none. */
        public void evictFromCache(Uri uri) {
            Log.d(TAG, "evict " + uri);
        }
    }
}
