// Stand-in for the analytics service's event sender (not served): logs each event it is given under the tag "Analytics".
package com.b.a.a;

import android.util.Log;

public class a_2 {
    public static final String TAG = "Analytics";

    private static final a_2 INSTANCE = new a_2();

    /** The shared sender. */
    public static a_2 c() {
        return INSTANCE;
    }

    /** Sends a purchase event. */
    public void a(r event) {
        Log.i(TAG, event.toString());
    }

    /** Sends a custom event. */
    public void a(k event) {
        Log.i(TAG, event.toString());
    }

    /** Sends a share event. */
    public void a(ad event) {
        Log.i(TAG, event.toString());
    }
}
