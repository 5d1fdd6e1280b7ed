// Stand-in for the crash-reporting kit (not served): logs the messages and exceptions it is given under the tag "CrashReport".
package com.crashlytics.android;

import android.util.Log;

import com.crashlytics.android.core.CrashlyticsCore;

public class Crashlytics {
    public static final String TAG = "CrashReport";

    private final CrashlyticsCore core;

    Crashlytics(CrashlyticsCore core) {
        this.core = core;
    }

    /** Logs a message with the given priority and label. */
    public static void log(int priority, String label, String message) {
        // Always warning level under TAG whatever the priority; the real kit logs at that priority
        // and tag and keeps lines for reports.
        Log.w(TAG, "[" + priority + "] " + label + ": " + message);
    }

    /** Logs a caught exception. */
    public static void logException(Throwable throwable) {
        Log.e(TAG, "caught exception", throwable);
    }

    @Override
    public String toString() {
        return "crash-reporting kit (" + core + ")";
    }

    /** Builder of the kit. */
    public static class Builder {
        private CrashlyticsCore core;

        /** The core settings. */
        public Builder core(CrashlyticsCore core) {
            this.core = core;
            return this;
        }

        /** Builds the kit. */
        public Crashlytics build() {
            return new Crashlytics(core);
        }
    }
}
