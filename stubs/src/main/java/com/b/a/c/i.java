// Stand-in for the crash-reporting kit's core settings (not served): holds the one flag its caller sets, for the log line.
package com.b.a.c;

public class i {
    // What the flag means is not readable from its one caller (a(false)); it is kept for the
    // log line and changes nothing: this stand-in only logs.
    private final boolean flag;

    i(boolean flag) {
        this.flag = flag;
    }

    @Override
    public String toString() {
        return "core a(" + flag + ")";
    }

    /** Builder of the settings. */
    public static class a_2 {
        private boolean flag;

        /** Sets the flag. */
        public a_2 a(boolean flag) {
            this.flag = flag;
            return this;
        }

        /** Builds the settings. */
        public i a() {
            return new i(flag);
        }
    }
}
