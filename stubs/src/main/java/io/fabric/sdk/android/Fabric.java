// Stand-in for the analytics framework's start call (not served): logs the kits it is given under the tag "Analytics".
package io.fabric.sdk.android;

import android.content.Context;
import android.util.Log;

public class Fabric {
    /** Starts the framework with these kits: here, logs them. */
    public static void with(Context context, Object... kits) {
        for (Object kit : kits) {
            Log.i("Analytics", "started with " + kit);
        }
    }
}
