// Stand-in for the Fresco image pipeline entry point (Fresco does not initialise under Robolectric): nothing here loads through a pipeline, so it holds no caches and logs its calls.
package com.facebook.e.a.a;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

public class b_2 {
    private static final String TAG = "ImagePipeline";
    private static final ImagePipeline PIPELINE = new ImagePipeline();

    /** Initialises the pipeline: nothing to set up. */
    public static void a(Context context) {
        Log.d(TAG, "initialised");
    }

    /** The pipeline. */
    public static ImagePipeline c() {
        return PIPELINE;
    }

    public static class ImagePipeline {
        /** Clears the memory caches: there are none. */
        public void a() {
            Log.d(TAG, "clear memory caches");
        }

        /** Evicts one image from the caches: there are none. */
        public void a(Uri uri) {
            Log.d(TAG, "evict " + uri);
        }
    }
}
