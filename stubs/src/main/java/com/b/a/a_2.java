// Stand-in for the crash-reporting kit (not served): logs the messages and exceptions it is given under the tag "CrashReport".
package com.b.a;

import android.util.Log;

import com.b.a.c.i;

public class a_2 {
    public static final String TAG = "CrashReport";

    private final i core;

    a_2(i core) {
        this.core = core;
    }

    /** Logs a message with the given priority and label. */
    public static void a(int priority, String label, String message) {
        Log.w(TAG, "[" + priority + "] " + label + ": " + message);
    }

    /** Logs a caught exception. */
    public static void a(Throwable throwable) {
        Log.e(TAG, "caught exception", throwable);
    }

    @Override
    public String toString() {
        return "crash-reporting kit (" + core + ")";
    }

    /** Builder of the kit. */
    public static class a_3 {
        private i core;

        /** The core settings. */
        public a_3 a(i core) {
            this.core = core;
            return this;
        }

        /** Builds the kit. */
        public a_2 a() {
            return new a_2(core);
        }
    }
}
