/*
 * Robolectric tests of start-up behaviour. SplashActivity stores a message only for a numeric
 * version. The application's onCreate writes analytics lines under the Analytics log tag and sends
 * the debug event at most once. Purchases from the b_2 billing double are restored silently or
 * granted with a toast, and prices are stored. The main screen's newest-picture button opens the
 * details fragment. Callback counts go into told, and log checks count matching lines, which pile
 * up across restarts within one case.
 */
package com.quaratia.kuji.camera.fujicam.camerafx.main;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;

import com.android.billingclient.api.b_2;
import com.quaratia.kuji.camera.fujicam.camerafx.R;
import com.quaratia.kuji.camera.fujicam.camerafx.core.VoidCallback;
import com.quaratia.kuji.camera.fujicam.camerafx.main.details.PictureDetailsFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.util.Date;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    private final KujiApplication app = (KujiApplication) RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
    /**
     * told[i] counts how often the callback made by count(i) has run.
     */
    private final int[] told = new int[2];

    private void splash(String version) {
        Intent intent = new Intent(app, SplashActivity.class).putExtra("url", "u").putExtra("text", "t")
                .putExtra("title", "T").putExtra("version", version).putExtra("purchase", "p");
        // The splash finishes as soon as it is set up; only its effect on the preferences remains
        // to check.
        assertTrue(Robolectric.buildActivity(SplashActivity.class, intent).setup().get().isFinishing());
    }

    /**
     * The log is not cleared by restart, so the count covers the whole case, including the first
     * onCreate run when the application was created.
     */
    private int logged(String text) {
        int n = 0;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Analytics")) n += item.msg.contains(text) ? 1 : 0;
        return n;
    }

    private void restart() {
        // onCreate runs again on the same application; the main looper is then drained so work it
        // posted, such as billing callbacks, completes.
        app.onCreate();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private VoidCallback count(final int i) {
        return new VoidCallback() { public void onDone() { told[i]++; } };
    }

    @Test
    public void splashStoresOnlyAMessageWithANumericVersion() {
        splash("v2");
        assertFalse(prefs.contains("message_text"));
        // Only a numeric version causes the five extras to be stored, the version as an int.
        splash("7");
        assertEquals("u t T 7 p", prefs.getString("message_url", null) + " " + prefs.getString("message_text", null) + " "
                + prefs.getString("message_title", null) + " " + prefs.getInt("message_version", 0) + " " + prefs.getString("message_purchase", null));
    }

    @Test
    public void onCreateRunsWholeAndSendsTheDebugEventOnceAndNotForStoreInstalls() {
        assertEquals(1, logged("started with crash-reporting kit (core disabled=false)"));
        assertEquals(1, logged("custom Sparrow"));
        assertTrue(AppSettings.isDebugInfoSent());
        // The sent flag is kept in preferences, so a restart does not send the event again.
        restart();
        assertEquals(1, logged("custom Sparrow"));
        prefs.edit().clear().commit();
        // With preferences cleared and the Play Store as installer, a restart still sends nothing
        // and the flag stays false.
        app.getPackageManager().setInstallerPackageName(app.getPackageName(), "com.android.vending");
        restart();
        assertEquals(1, logged("custom Sparrow"));
        assertFalse(AppSettings.isDebugInfoSent());
    }

    @Test
    public void purchasesRestoreSilentlyGrantWithToastAndStorePrices() {
        // Lets the start-up purchase query finish with nothing owned, so the state starts as not
        // premium and with no price.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(AppSettings.isPremiumUser());
        assertNull(AppSettings.getPremiumPrice());
        app.addListener("a", count(0));
        app.setListener(count(1));
        b_2.addOwnedPurchase("premium");
        b_2.addProduct("premium", "3,99 €", 3990000L);
        b_2.addProduct("premium_campaign", "1,99 €", 1990000L);
        restart();
        assertTrue(AppSettings.isPremiumUser());
        // Restoring an already owned purchase on restart makes the user premium without a toast,
        // but it still logs the success.
        assertEquals(0, ShadowToast.shownToastCount());
        assertEquals(1, logged("id=premium success=true"));
        assertEquals("3,99 € 3990000 1,99 € 1990000", AppSettings.getPremiumPrice() + " " + prefs.getLong("premium_price_micros", 0)
                + " " + prefs.getString("premium_campaign_price", null) + " " + prefs.getLong("premium_campaign_price_micros", 0));
        // The keyed listener ran once and the single listener twice during the restart.
        assertArrayEquals(new int[]{1, 2}, told);
        // A new purchase shows the success toast, sets its own preference flag and calls the keyed
        // listener again.
        b_2.reportPurchase("premium_campaign");
        assertTrue(ShadowToast.showedToast(app.getString(R.string.purchase_success)));
        assertTrue(prefs.getBoolean("premium_campaign", false));
        assertEquals(1, logged("id=premium_campaign success=true"));
        assertEquals(2, told[0]);
        prefs.edit().remove("premium").commit();
        // With the premium flag removed, init still counts the user as premium from the campaign
        // flag alone.
        AppSettings.init(app);
        assertTrue(AppSettings.isPremiumUser());
    }

    @Test
    public void mainOpensTheNewestPictureInDetails() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Bitmap bitmap = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        View newest = newest(main);
        newest.performClick();
        // With no pictures stored, the button only shows a toast.
        assertEquals(main.getString(R.string.main_no_pictures), ShadowToast.getTextOfLatestToast());
        AppSettings.setTheme(4);
        MainActivity.saveCapturedPicture(bitmap, main, main.repository, null, count(0), new Date());
        // The callback passed to saveCapturedPicture has run by the time the call returns.
        assertEquals(1, told[0]);
        newest.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Opening the picture hides the button's parent and puts PictureDetailsFragment in the
        // main content container.
        assertEquals(View.GONE, ((View) newest.getParent()).getVisibility());
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.main_content_fragment_layout) instanceof PictureDetailsFragment);
    }

    private static View newest(MainActivity main) {
        java.util.ArrayList<View> found = new java.util.ArrayList<>();
        // Looks the button up by its visible text, since the case does not use a view id.
        main.getWindow().getDecorView().findViewsWithText(found, main.getString(R.string.main_open_newest), View.FIND_VIEWS_WITH_TEXT);
        return found.get(0);
    }
}
