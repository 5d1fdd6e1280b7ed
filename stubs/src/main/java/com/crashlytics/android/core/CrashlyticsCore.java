// Stand-in for the crash-reporting kit's core settings (not served): holds whether the kit is disabled, for the log line.
package com.crashlytics.android.core;

public class CrashlyticsCore {
    // Kept for the log line; it changes nothing: this stand-in only logs.
    private final boolean disabled;

    CrashlyticsCore(boolean disabled) {
        this.disabled = disabled;
    }

    @Override
    public String toString() {
        return "core disabled=" + disabled;
    }

    /** Builder of the settings. */
    public static class Builder {
        private boolean disabled;

        /** Whether the kit is disabled. */
        public Builder disabled(boolean disabled) {
            this.disabled = disabled;
            return this;
        }

        /** Builds the settings. */
        public CrashlyticsCore build() {
            return new CrashlyticsCore(disabled);
        }
    }
}
