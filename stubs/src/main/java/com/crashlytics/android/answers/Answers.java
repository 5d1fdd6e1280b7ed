// Stand-in for the analytics service's event sender (not served): logs each event it is given under the tag "Analytics".
package com.crashlytics.android.answers;

import android.util.Log;

public class Answers {
    public static final String TAG = "Analytics";

    private static final Answers INSTANCE = new Answers();

    /** The shared sender. */
    public static Answers getInstance() {
        return INSTANCE;
    }

    /** Sends a purchase event. */
    public void logPurchase(PurchaseEvent event) {
        Log.i(TAG, event.toString());
    }

    /** Sends a custom event. */
    public void logCustom(CustomEvent event) {
        Log.i(TAG, event.toString());
    }

    /** Sends a share event. */
    public void logShare(ShareEvent event) {
        Log.i(TAG, event.toString());
    }
}
