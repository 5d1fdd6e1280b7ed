/*
 * Stores the app's flags, counters, prices, push message and editor options as keys in one
 * statically held SharedPreferences. Reads go through getBoolean, getInt and getLong, which return
 * the default while preferences is null. Writes call preferences.edit() directly, so they need
 * init to have run. Every write ends with apply(), which updates memory at once and writes the
 * file in the background. Usage and Session count sessions and add up their capped lengths under
 * "session_count" and "usage_time".
 */
package com.quaratia.kuji.camera.fujicam.camerafx.main;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.preference.PreferenceManager;

/**
 * The app's settings and flags, kept in the default SharedPreferences. init(Context) must run first
 * (KujiApplication.onCreate does it); before that every getter returns its default.
 */
public class AppSettings {

    /**
     * Null until init runs; every static method here shares it.
     */
    private static SharedPreferences preferences;

    /** Initialises the settings with the application's default SharedPreferences. */
    public static void init(Context context) {
        preferences = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
    }

    /** Remembers the time of the first start. */
    public static void recordFirstStart(Context context) {
        // Only the first call writes, so later starts keep the original time.
        if (!preferences.contains("first_start")) {
            preferences.edit().putLong("first_start", System.currentTimeMillis()).apply();
        }
    }

    /** Counts the app starts. */
    public static void countStart() {
        // Reads the current count, 0 if absent, and stores it plus one, e.g. the very first start
        // stores 1.
        preferences.edit().putInt("start_count", getInt("start_count", 0) + 1).apply();
    }

    /** Whether GalleryActivity's (empty) branch runs (a stored flag, off by default). */
    public static boolean i() {
        return getBoolean("gallery_flag", false);
    }

    /** Whether the one-time debug-info event has been sent. */
    public static boolean isDebugInfoSent() {
        return getBoolean("debug_info_sent", false);
    }

    /** Remembers that the one-time debug-info event has been sent. */
    public static void setDebugInfoSent() {
        // Nothing here sets it back to false, so once written it stays true.
        preferences.edit().putBoolean("debug_info_sent", true).apply();
    }

    // Purchases

    /** Sets the flag of the "premium" product. */
    public static void d(boolean premium) {
        preferences.edit().putBoolean("premium", premium).apply();
    }

    /** Sets the flag of the "premium_campaign" product. */
    public static void k(boolean campaign) {
        preferences.edit().putBoolean("premium_campaign", campaign).apply();
    }

    /** The one "has premium" question: true once either product has been granted. */
    public static boolean isPremiumUser() {
        // Either key is enough, so d(false) leaves premium on while the campaign flag is still
        // true.
        return getBoolean("premium", false) || getBoolean("premium_campaign", false);
    }

    /** Stores the price text of "premium". */
    public static void a(String price) {
        preferences.edit().putString("premium_price", price).apply();
    }

    /** Stores the price text of "premium_campaign". */
    public static void b(String price) {
        preferences.edit().putString("premium_campaign_price", price).apply();
    }

    /** Stores the price of "premium" in micros. */
    public static void a(long priceMicros) {
        // Micros are millionths of the currency unit, e.g. 2,990,000 for a price of 2.99.
        preferences.edit().putLong("premium_price_micros", priceMicros).apply();
    }

    /** Stores the price of "premium_campaign" in micros. */
    public static void b(long priceMicros) {
        preferences.edit().putLong("premium_campaign_price_micros", priceMicros).apply();
    }

    /** The stored price text of "premium", or null before the store has answered. */
    public static String getPremiumPrice() {
        // Checks for null itself, unlike the setters, so it can be read before init.
        return preferences != null ? preferences.getString("premium_price", null) : null;
    }

    /** Stores the push message that SplashActivity received. */
    public static void saveMessage(String url, String text, String title, Integer version, String purchase) {
        // version is unboxed for putInt, so a null version throws NullPointerException; a null
        // string removes that key.
        preferences.edit()
                .putString("message_url", url)
                .putString("message_text", text)
                .putString("message_title", title)
                .putInt("message_version", version)
                .putString("message_purchase", purchase)
                .apply();
    }

    // Usage sessions

    /** The usage-session starter; usage().startSession() starts a session. */
    public static Usage usage() {
        // Usage holds no state, so a new instance each call behaves like a shared one.
        return new Usage();
    }

    public static class Usage {
        /** Starts a usage session. */
        public Session startSession() {
            // The count rises when the session starts, so a session counts even if it is never
            // closed.
            preferences.edit().putInt("session_count", getInt("session_count", 0) + 1).apply();
            return new Session();
        }
    }

    /** One usage session: active until closed or 30 minutes old; its length is added up on close. */
    public static class Session {
        /**
         * 30 minutes is 1,800,000 ms; both the activity test and the added length use this cap.
         */
        private static final long MAX_LENGTH = 30 * 60 * 1000L;
        private final long start = System.currentTimeMillis();
        private boolean closed = false;

        /** Whether the session is still active. */
        public boolean isActive() {
            // E.g. a session started 31 minutes ago reports inactive even though close was never
            // called.
            return !closed && System.currentTimeMillis() - start < MAX_LENGTH;
        }

        /** Closes this session and starts a new one. */
        public Session restart() {
            close();
            // The new session adds to "session_count" and starts its clock now.
            return new Usage().startSession();
        }

        /** Closes the session and adds its length to the stored usage time. */
        public void close() {
            // The closed flag makes a second close add nothing.
            if (!closed) {
                closed = true;
                // The cap means a session left open for two hours adds only 1,800,000 ms.
                long length = Math.min(System.currentTimeMillis() - start, MAX_LENGTH);
                preferences.edit().putLong("usage_time", getLong("usage_time", 0) + length).apply();
            }
        }
    }

    // Development settings (written by the settings dialog)

    /** Film theme: 0 none, n uses FilterHelper.lutFilters[n - 1]. */
    public static int getTheme() {
        // Default 1 selects the first LUT filter when no theme is stored.
        return getInt("theme", 1);
    }

    public static void setTheme(int theme) {
        preferences.edit().putInt("theme", theme).apply();
    }

    public static boolean isLightLeakEnabled() {
        return getBoolean("light_leak", true);
    }

    public static void setLightLeakEnabled(boolean enabled) {
        preferences.edit().putBoolean("light_leak", enabled).apply();
    }

    public static boolean isAberrationEnabled() {
        return getBoolean("aberration", false);
    }

    public static void setAberrationEnabled(boolean enabled) {
        preferences.edit().putBoolean("aberration", enabled).apply();
    }

    public static boolean isDateStampEnabled() {
        return getBoolean("date_stamp", false);
    }

    public static void setDateStampEnabled(boolean enabled) {
        preferences.edit().putBoolean("date_stamp", enabled).apply();
    }

    /** Date stamp mode: 2 draws the Kudak digits in the editor, any other value the Kuji digits. */
    public static int getDateStampMode() {
        // Default 1 gives the Kuji digits.
        return getInt("date_stamp_mode", 1);
    }

    public static void setDateStampMode(int mode) {
        preferences.edit().putInt("date_stamp_mode", mode).apply();
    }

    public static boolean isCustomDateEnabled() {
        return getBoolean("custom_date", false);
    }

    public static void setCustomDateEnabled(boolean enabled) {
        preferences.edit().putBoolean("custom_date", enabled).apply();
    }

    /** Year printed in the date stamp; 0 keeps the real year. */
    public static Integer getCustomYear() {
        // An int boxed on return, so this is never null.
        return getInt("custom_year", 0);
    }

    public static void setCustomYear(int year) {
        preferences.edit().putInt("custom_year", year).apply();
    }

    /** Date order of the stamp, or null for the default order. */
    public static String getDateFormatOverride() {
        // Checks for null like getPremiumPrice, so it gives null before init.
        return preferences != null ? preferences.getString("date_format_override", null) : null;
    }

    public static void setDateFormatOverride(String format) {
        preferences.edit().putString("date_format_override", format).apply();
    }

    public static boolean isStampRotationLocked() {
        return getBoolean("stamp_rotation_locked", false);
    }

    public static void setStampRotationLocked(boolean locked) {
        preferences.edit().putBoolean("stamp_rotation_locked", locked).apply();
    }

    public static boolean isHighResolution() {
        return getBoolean("high_resolution", false);
    }

    public static void setHighResolution(boolean enabled) {
        preferences.edit().putBoolean("high_resolution", enabled).apply();
    }

    public static boolean isSmallImageMode() {
        return getBoolean("small_image_mode", false);
    }

    public static void setSmallImageMode(boolean enabled) {
        preferences.edit().putBoolean("small_image_mode", enabled).apply();
    }

    // App state

    /** Whether an import is being saved; outlives the gallery's view. */
    public static boolean isImportRunning() {
        return getBoolean("importing", false);
    }

    public static void setImporting(boolean importing) {
        // Kept in preferences rather than in memory, so a recreated screen still sees it.
        preferences.edit().putBoolean("importing", importing).apply();
    }

    /** Whether the rewarded-video offer is on (a stored flag, on by default). */
    public static boolean isRewardEnabled() {
        return getBoolean("reward_enabled", true);
    }

    /** Whether the system has a status bar whose height the layout must leave free. */
    public static boolean hasStatusBarInset() {
        // getIdentifier returns 0 when the system has no such dimension; this reads the resource
        // table, not preferences, so it works before init.
        return Resources.getSystem().getIdentifier("status_bar_height", "dimen", "android") > 0;
    }

    /** Whether the details screen's (empty) feature branch runs (a stored flag, off by default). */
    public static boolean isFeatureEnabled() {
        return getBoolean("feature_enabled", false);
    }

    /**
     * These three readers check for null, so reads before init give the default instead of
     * throwing.
     */
    private static boolean getBoolean(String key, boolean defaultValue) {
        return preferences != null ? preferences.getBoolean(key, defaultValue) : defaultValue;
    }

    private static int getInt(String key, int defaultValue) {
        return preferences != null ? preferences.getInt(key, defaultValue) : defaultValue;
    }

    private static long getLong(String key, long defaultValue) {
        return preferences != null ? preferences.getLong(key, defaultValue) : defaultValue;
    }
}
