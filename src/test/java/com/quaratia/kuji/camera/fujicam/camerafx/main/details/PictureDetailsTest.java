/*
 * Robolectric tests of the picture details screen, reached from the main activity. open() builds a
 * MainActivity and saves one 64x48 solid-colour bitmap as a captured picture the first time it
 * runs in a test. It then clicks the view whose text is main_open_newest and takes the fragment
 * placed in main_content_fragment_layout. The helpers always idle the main looper after a click or
 * dialog answer. That way posted fragment transactions and callbacks have run before a test reads
 * the back stack, the latest toast, the latest alert dialog or lines logged under the tag
 * Analytics.
 */
package com.quaratia.kuji.camera.fujicam.camerafx.main.details;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.quaratia.kuji.camera.fujicam.camerafx.R;
import com.quaratia.kuji.camera.fujicam.camerafx.core.PhotoUtils;
import com.quaratia.kuji.camera.fujicam.camerafx.main.AppSettings;
import com.quaratia.kuji.camera.fujicam.camerafx.main.MainActivity;
import com.quaratia.kuji.camera.fujicam.camerafx.main.details.crop.ProcessingFragment;
import com.quaratia.kuji.camera.fujicam.camerafx.model.Picture;
import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.util.Date;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PictureDetailsTest {

    /**
     * Kept so tests can drive the same activity through pause and resume after opening it.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity main;
    private Picture picture;

    private PictureDetailsFragment open() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        main = controller.get();
        // JUnit makes a new instance for each test, so picture is null on the first open(); a
        // second open() in one test builds a fresh activity but skips saving and reuses the
        // picture stored by the first call.
        if (picture == null) {
            Bitmap bitmap = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
            bitmap.eraseColor(Color.rgb(200, 120, 40));
            // The fixed timestamp gives the picture a known created date, which the date test
            // compares after formatting it with PhotoUtils.formatDate.
            MainActivity.saveCapturedPicture(bitmap, main, main.repository, null, null, new Date(1500000000000L));
            // With a single picture saved in a fresh test, the first entry of getPictures() is
            // that picture; its id and paths are what the later asserts check against.
            picture = main.repository.getPictures().get(0);
        }
        return newest();
    }

    private PictureDetailsFragment newest() {
        // find returns null when no TextView carries that exact text, so a missing button fails
        // here with a NullPointerException rather than an assertion.
        find(main.getWindow().getDecorView(), main.getString(R.string.main_open_newest)).performClick();
        // The click only queues the fragment transaction on the main looper; idling commits it
        // before shown() looks it up.
        idle();
        // Throws ClassCastException, failing the test, if anything other than a
        // PictureDetailsFragment is in the content layout.
        return (PictureDetailsFragment) shown();
    }

    private Fragment shown() {
        return main.getSupportFragmentManager().findFragmentById(R.id.main_content_fragment_layout);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void click(int id) {
        // Looks the id up in the currently shown fragment's view, so after navigation the same
        // call reaches the buttons of whichever fragment replaced the details screen.
        shown().getView().findViewById(id).performClick();
        idle();
    }

    private static void answer(int button) {
        // Acts on the most recently shown alert dialog; button is one of the
        // DialogInterface.BUTTON_* constants, and the idle afterwards lets the chosen action
        // finish.
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        idle();
    }

    private static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    private static String premiumTitle() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString();
    }

    private static boolean logged(String text) {
        // Matches by substring, and only on messages logged under the Analytics tag, so "share"
        // also counts any longer message containing it.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Analytics")) {
            if (item.msg.contains(text)) return true;
        }
        return false;
    }

    private static View find(View view, String text) {
        // Depth-first search in child order; the first TextView whose text equals the string wins,
        // and contentEquals lets styled CharSequence text match a plain String.
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    @Test
    public void openShowsTheNewestPictureWithItsDate() {
        PictureDetailsFragment fragment = open();
        assertEquals(PhotoUtils.formatDate(picture.getCreatedDate()),
                ((TextView) fragment.getView().findViewById(R.id.date)).getText().toString());
        assertEquals(picture.getFilePath(), fragment.getPictureUrl());
        assertEquals(picture.getOriginalPath(), fragment.getPictureUrlNoFilter());
        assertTrue(((SubsamplingScaleImageView) fragment.getView().findViewById(R.id.photo_view)).hasImage());
        // One back stack entry shows the details fragment was added to the back stack exactly
        // once.
        assertEquals(1, main.getSupportFragmentManager().getBackStackEntryCount());
    }

    @Test
    public void saveCopiesToPicturesKujiCamOnlyWithPermission() {
        open();
        click(R.id.save);
        // Without WRITE_EXTERNAL_STORAGE granted, save shows only the permission toast; the grant
        // below makes the second click copy the file.
        assertEquals(main.getString(R.string.storage_permission_not_granted), toast());
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        click(R.id.save);
        assertEquals(main.getString(R.string.picture_saved), toast());
        // The copy lands in Pictures/KujiCam under the source's file name; equal length serves as
        // the check that the whole file was copied.
        File copy = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
                "KujiCam/" + new File(picture.getFilePath()).getName());
        assertEquals(new File(picture.getFilePath()).length(), copy.length());
    }

    @Test
    public void shareOpensChooserWithFileProviderUriAndLogsEvent() {
        open();
        click(R.id.share);
        Intent chooser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the ACTION_SEND intent in EXTRA_INTENT, and the image is shared as a
        // content Uri with the GenericFileProvider authority.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("image/jpeg", send.getType());
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("com.quaratia.kuji.camera.fujicam.camerafx.GenericFileProvider", uri.getAuthority());
        assertTrue(logged("share"));
    }

    @Test
    public void deleteConfirmedRemovesRecordAndFileAndGoesBack() {
        open();
        click(R.id.trash);
        answer(DialogInterface.BUTTON_POSITIVE);
        assertNull(main.repository.getPicture(picture.getId()));
        assertFalse(new File(picture.getFilePath()).exists());
        // A back stack count of 0 shows the details fragment was popped after the deletion.
        assertEquals(0, main.getSupportFragmentManager().getBackStackEntryCount());
    }

    @Test
    public void deleteCancelledKeepsThePicture() {
        open();
        click(R.id.trash);
        answer(DialogInterface.BUTTON_NEGATIVE);
        assertNotNull(main.repository.getPicture(picture.getId()));
        assertTrue(new File(picture.getFilePath()).exists());
        assertTrue(shown() instanceof PictureDetailsFragment);
    }

    @Test
    public void redevelopForPremiumRerendersInBackground() throws Exception {
        AppSettings.d(true);
        open();
        click(R.id.redevelop);
        answer(DialogInterface.BUTTON_POSITIVE);
        // While the re-render is pending, a ProgressDialog is the latest dialog; nothing has
        // finished yet because the background looper has not been idled.
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        // Runs the work queued on the activity's background handler first, then the main looper,
        // where the result toast is posted.
        shadowOf(main.getBackgroundHandler().getLooper()).idle();
        idle();
        assertEquals(main.getString(R.string.redevelopment_successfull), toast());
        // modifiedDate is private, so it is read through reflection; a non-null value shows the
        // re-render updated the stored record.
        Field modified = Picture.class.getDeclaredField("modifiedDate");
        modified.setAccessible(true);
        assertNotNull(modified.get(main.repository.getPicture(picture.getId())));
    }

    @Test
    public void manualForPremiumOpensProcessingOnBackStack() {
        AppSettings.d(true);
        open();
        click(R.id.manual);
        assertTrue(logged("Manual mode opened"));
        assertTrue(shown() instanceof ProcessingFragment);
        // Two entries: the details fragment plus the ProcessingFragment pushed on top of it.
        assertEquals(2, main.getSupportFragmentManager().getBackStackEntryCount());
    }

    @Test
    public void unlicensedRedevelopAndManualShowPremiumDialog() {
        open();
        click(R.id.redevelop);
        assertEquals(main.getString(R.string.upgrade_title), premiumTitle());
        // Clears the dialog left by the redevelop click, so the next premiumTitle() reads the
        // dialog shown for manual.
        ShadowAlertDialog.reset();
        click(R.id.manual);
        assertEquals(main.getString(R.string.upgrade_title), premiumTitle());
        assertFalse(logged("Manual mode opened"));
        assertTrue(shown() instanceof PictureDetailsFragment);
    }

    @Test
    public void rewardButtonPlaysVideoAndShowsOnlyOnceLoaded() {
        open();
        click(R.id.reward);
        assertEquals(main.getString(R.string.reward_text), toast());
        // Back leaves the details screen, so newest() below opens a fresh details view.
        main.onBackPressed();
        idle();
        View reward = newest().getView().findViewById(R.id.reward);
        // A freshly opened details view keeps the reward button gone; it turns visible only after
        // the activity has passed through pause and resume.
        assertEquals(View.GONE, reward.getVisibility());
        controller.pause().resume();
        assertEquals(View.VISIBLE, reward.getVisibility());
    }

    @Test
    public void rewardHiddenForPremiumOrRewardsOff() {
        AppSettings.d(true);
        assertEquals(View.GONE, open().getView().findViewById(R.id.reward).getVisibility());
        AppSettings.d(false);
        // Written before the second open(), so the new activity and details view read
        // reward_enabled as false.
        PreferenceManager.getDefaultSharedPreferences(main).edit().putBoolean("reward_enabled", false).apply();
        assertEquals(View.GONE, open().getView().findViewById(R.id.reward).getVisibility());
    }

    @Test
    public void leavingHidesButtonsOnPauseAndReleasesView() {
        PictureDetailsFragment fragment = open();
        View trash = fragment.getView().findViewById(R.id.trash);
        SubsamplingScaleImageView photo = (SubsamplingScaleImageView) fragment.getView().findViewById(R.id.photo_view);
        controller.pause();
        // Pause hides the buttons as INVISIBLE rather than GONE, and resume shows them again.
        assertEquals(View.INVISIBLE, trash.getVisibility());
        controller.resume();
        assertEquals(View.VISIBLE, trash.getVisibility());
        click(R.id.back);
        // After back, nothing is left in the content layout, and the photo view's image has been
        // cleared.
        assertNull(shown());
        assertFalse(photo.hasImage());
    }
}
