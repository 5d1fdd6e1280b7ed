/*
 * Robolectric tests of the gallery screen: grid order and layout, importing, the full-screen
 * viewer's share, save, delete and manual actions, selection mode, settings, premium offers, back
 * navigation and the reward button. Each case seeds the repository with pictures whose three files
 * are solid-colour JPEGs in the KujiCam album. The developed and thumbnail files share one colour
 * and the original has another, so a grid cell's centre pixel shows which file it displays. After
 * every action the helpers drain the main looper and lay out the window at 720x1280, so the grid
 * has children to inspect.
 */
package com.quaratia.kuji.camera.fujicam.camerafx.main.details;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.quaratia.kuji.camera.fujicam.camerafx.R;
import com.quaratia.kuji.camera.fujicam.camerafx.core.PhotoUtils;
import com.quaratia.kuji.camera.fujicam.camerafx.core.PictureRepository;
import com.quaratia.kuji.camera.fujicam.camerafx.main.AppSettings;
import com.quaratia.kuji.camera.fujicam.camerafx.main.GalleryActivity;
import com.quaratia.kuji.camera.fujicam.camerafx.main.MainActivity;
import com.quaratia.kuji.camera.fujicam.camerafx.model.Picture;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Date;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class GalleryTest {
    Application app;
    PictureRepository repo;
    GalleryActivity a;
    /**
     * Last id handed out by pic; ids start at 1 in each case because JUnit makes a new instance
     * per case.
     */
    long n;

    @Before
    public void up() throws Exception {
        // FileProvider caches its roots statically: the previous test's directories.
        java.lang.reflect.Field c = android.support.v4.content.FileProvider.class.getDeclaredField("sCache");
        c.setAccessible(true);
        ((java.util.Map<?, ?>) c.get(null)).clear();
        // Taken after the cache is cleared, from the application built for this case.
        app = RuntimeEnvironment.getApplication();
        repo = new PictureRepository(app);
    }

    /**
     * Writes a 60x40 JPEG of one colour at quality 95 into the KujiCam album dir and returns the
     * file.
     */
    File jpg(String name, int c) throws Exception {
        Bitmap b = Bitmap.createBitmap(60, 40, Bitmap.Config.ARGB_8888);
        b.eraseColor(c);
        File f = new File(PhotoUtils.getAlbumDir(app, "KujiCam"), name + ".jpg");
        try (FileOutputStream o = new FileOutputStream(f)) {
            b.compress(Bitmap.CompressFormat.JPEG, 95, o);
        }
        return f;
    }

    /**
     * The date is 10^12 ms plus id seconds, so each later call makes a newer picture. Example: the
     * second picture is one second newer than the first and appears before it in the grid.
     */
    Picture pic(int orig, int dev) throws Exception {
        long id = ++n;
        Picture p = new Picture(id, jpg("d" + id, dev).getPath(), jpg("o" + id, orig).getPath(),
                jpg("t" + id, dev).getPath(), new Date(1000000000000L + id * 1000), new Date());
        repo.savePicture(p);
        return p;
    }

    void start() {
        a = Robolectric.buildActivity(GalleryActivity.class).setup().get();
        idle();
    }

    /**
     * Without the exact 720x1280 measure and layout the RecyclerView creates no children; with
     * three columns each cell becomes 720 / 3 = 240 wide.
     */
    void idle() {
        shadowOf(getMainLooper()).idle();
        View r = a.getWindow().getDecorView();
        r.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
        r.layout(0, 0, 720, 1280);
    }

    View v(int id) {
        return a.findViewById(id);
    }

    void click(int id) {
        v(id).performClick();
        idle();
    }

    RecyclerView grid() {
        return (RecyclerView) v(R.id.recycler_view);
    }

    void tap(int i) {
        grid().getChildAt(i).performClick();
        idle();
    }

    /**
     * Passes when the centre pixel of the cell's bitmap is within a summed channel difference of
     * 40, which absorbs JPEG loss.
     */
    void assertColor(int c, int i) {
        Bitmap b = ((BitmapDrawable) ((ImageView) grid().getChildAt(i)).getDrawable()).getBitmap();
        int p = b.getPixel(b.getWidth() / 2, b.getHeight() / 2);
        assertTrue(Math.abs(Color.red(p) - Color.red(c)) + Math.abs(Color.green(p) - Color.green(c)) + Math.abs(Color.blue(p) - Color.blue(c)) < 40);
    }

    Dialog viewer(int i) {
        tap(i);
        return ShadowDialog.getLatestDialog();
    }

    /**
     * Depth-first search matching either an exact view class (subclasses do not match) or a
     * TextView with exactly that text.
     */
    static View find(View view, Object key) {
        if (key == view.getClass() || view instanceof TextView && key.equals(((TextView) view).getText().toString())) return view;
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
            View f = find(((ViewGroup) view).getChildAt(i), key);
            if (f != null) return f;
        }
        return null;
    }

    void press(Dialog d, String text) {
        find(d.getWindow().getDecorView(), text).performClick();
        idle();
    }

    AlertDialog alert() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    void ok() {
        alert().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    String title() {
        return shadowOf(alert()).getTitle().toString();
    }

    Intent sent() {
        // The started activity carries the real share intent in EXTRA_INTENT, as a chooser does,
        // so that inner intent is returned.
        return shadowOf(a).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
    }

    /**
     * Returns 1 when the trash icon's filter is a SRC_IN tint of the given colour resource, else
     * 0.
     */
    int tint(int color) {
        return ((PorterDuffColorFilter) ((ImageView) v(R.id.trash)).getColorFilter()).equals(
                new PorterDuffColorFilter(app.getColor(color), PorterDuff.Mode.SRC_IN)) ? 1 : 0;
    }

    @Test
    public void gridShowsNewestFirstInThreeColumnsWithThumbnails() throws Exception {
        pic(Color.RED, Color.GREEN);
        pic(Color.BLUE, Color.YELLOW);
        start();
        assertEquals(3, ((GridLayoutManager) grid().getLayoutManager()).getSpanCount());
        assertEquals(2, grid().getChildCount());
        assertEquals(240, grid().getChildAt(0).getWidth());
        assertEquals("Show original", ((TextView) v(R.id.state)).getText().toString());
        // The blue picture is newer, so it comes first.
        assertColor(Color.BLUE, 0);
        assertColor(Color.RED, 1);
    }

    @Test
    public void importShowsTheNewPictureFirstInAShownGrid() throws Exception {
        pic(Color.RED, Color.GREEN);
        start();
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        click(R.id.import_button);
        Intent pick = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        // -1 is Activity.RESULT_OK; the import then runs on the background looper before the grid
        // refresh is drained.
        shadowOf(a).receiveResult(pick, -1, new Intent().setData(Uri.fromFile(jpg("import", Color.BLUE))));
        shadowOf(a.getBackgroundHandler().getLooper()).idle();
        idle();
        assertEquals("Import successful", toast());
        assertEquals(2, grid().getChildCount());
        assertColor(Color.BLUE, 0);
        assertColor(Color.RED, 1);
    }

    @Test
    public void viewerSharesSavesAndCloses() throws Exception {
        pic(Color.RED, Color.GREEN);
        pic(Color.BLUE, Color.YELLOW);
        start();
        Dialog d = viewer(1);
        assertTrue(d.isShowing());
        ViewPager pager = (ViewPager) find(d.getWindow().getDecorView(), ViewPager.class);
        assertEquals(2, pager.getAdapter().getCount());
        assertEquals(1, pager.getCurrentItem());
        press(d, "Share");
        Intent send = sent();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("image/jpeg", send.getType());
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", uri.getScheme());
        // The share uses a content uri built from d1.jpg, which needs the FileProvider roots reset
        // in up.
        assertTrue(uri.getPath().endsWith("d1.jpg"));
        press(d, "Save");
        // The first save without WRITE_EXTERNAL_STORAGE only shows the not-granted toast; after
        // the grant, the file is copied to the public Pictures/KujiCam folder.
        assertEquals("Storage permission not granted", toast());
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        press(d, "Save");
        assertEquals("Picture saved to the gallery", toast());
        assertTrue(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "KujiCam/d1.jpg").exists());
        press(d, "Close");
        assertFalse(d.isShowing());
    }

    @Test
    public void viewerDeleteAsksThenRemovesFilesAndRecordAndCloses() throws Exception {
        Picture old = pic(Color.RED, Color.GREEN);
        Picture paged = pic(Color.WHITE, Color.BLACK);
        Picture p = pic(Color.BLUE, Color.YELLOW);
        start();
        Dialog d = viewer(0);
        ((ViewPager) find(d.getWindow().getDecorView(), ViewPager.class)).setCurrentItem(1);
        press(d, "Close");
        d = viewer(2);
        press(d, "Delete");
        ok();
        assertEquals("Something went wrong", toast());
        assertNotNull(repo.getPicture(old.getId()));
        assertNotNull(repo.getPicture(paged.getId()));
        assertTrue(new File(paged.getFilePath()).exists());
        ((ViewPager) find(d.getWindow().getDecorView(), ViewPager.class)).setCurrentItem(1);
        press(d, "Delete");
        ok();
        assertFalse(d.isShowing());
        assertNull(repo.getPicture(paged.getId()));
        assertNotNull(repo.getPicture(old.getId()));
        d = viewer(0);
        press(d, "Delete");
        assertEquals("Delete", title());
        ok();
        assertFalse(d.isShowing());
        assertNull(repo.getPicture(p.getId()));
        // Deleting removes the record and all three files, leaving old as the only grid cell.
        assertFalse(new File(p.getFilePath()).exists() || new File(p.getOriginalPath()).exists() || new File(p.getThumbnailPath()).exists());
        assertEquals(1, grid().getChildCount());
    }

    @Test
    public void unlicensedToggleAndManualProcessOfferTheUpgrade() throws Exception {
        pic(Color.RED, Color.GREEN);
        start();
        // Unlicensed, the toggle opens the Premium offer and keeps its label; the viewer's Manual
        // button leads to the same offer.
        click(R.id.state);
        assertEquals("Premium", title());
        assertEquals("Show original", ((TextView) v(R.id.state)).getText().toString());
        press(viewer(0), "Manual");
        assertEquals("Premium", title());
    }

    @Test
    public void licensedToggleFlipsThumbnailsAndManualProcessOpensProcessing() throws Exception {
        pic(Color.RED, Color.GREEN);
        // Turned on before start so the activity begins with it set.
        AppSettings.d(true);
        start();
        click(R.id.state);
        assertEquals("Show processed", ((TextView) v(R.id.state)).getText().toString());
        // The toggle switches the cells to the developed colour and back to the original.
        assertColor(Color.GREEN, 0);
        click(R.id.state);
        assertColor(Color.RED, 0);
        Bitmap b = Bitmap.createBitmap(60, 40, Bitmap.Config.ARGB_8888);
        b.eraseColor(Color.BLUE);
        MainActivity.saveCapturedPicture(b, app, repo, null, null, null);
        idle();
        // A newly captured picture shows up first in the open grid after a drain.
        assertColor(Color.BLUE, 0);
        Dialog d = viewer(0);
        assertTrue(d.isShowing());
        press(d, "Manual");
        assertNotNull(a.getSupportFragmentManager().findFragmentByTag("ProcessingFragment"));
        // The viewer closes only after 300 ms of main looper time once ProcessingFragment is
        // added.
        shadowOf(getMainLooper()).idleFor(java.time.Duration.ofMillis(300));
        assertFalse(d.isShowing());
    }

    @Test
    public void selectionModeSelectsSharesSavesDeletesAndCancels() throws Exception {
        Picture old = pic(Color.RED, Color.GREEN);
        Picture p = pic(Color.BLUE, Color.YELLOW);
        start();
        click(R.id.select);
        assertEquals(View.VISIBLE, v(R.id.cancel).getVisibility());
        assertEquals(View.GONE, v(R.id.select).getVisibility());
        tap(0);
        // In selection mode a tap selects instead of opening the viewer; the trash tint is white
        // while anything is selected and gray when nothing is.
        assertNull(ShadowDialog.getLatestDialog());
        assertEquals(1, tint(R.color.white));
        tap(0);
        assertEquals(1, tint(R.color.gray));
        click(R.id.select_all);
        assertEquals("Deselect all", ((TextView) v(R.id.select_all)).getText().toString());
        assertEquals(1, tint(R.color.white));
        click(R.id.select_all);
        assertEquals("Select all", ((TextView) v(R.id.select_all)).getText().toString());
        assertEquals(1, tint(R.color.gray));
        click(R.id.select_all);
        // Sharing every selected picture sends ACTION_SEND_MULTIPLE with two uris and leaves
        // selection mode.
        click(R.id.share);
        Intent send = sent();
        assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
        assertEquals(2, send.<Uri>getParcelableArrayListExtra(Intent.EXTRA_STREAM).size());
        assertEquals(View.VISIBLE, v(R.id.select).getVisibility());
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        click(R.id.select);
        // Cell 1 holds the older picture, id 1, so its saved copy is d1.jpg.
        tap(1);
        click(R.id.save);
        assertEquals("Save", title());
        ok();
        assertTrue(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "KujiCam/d1.jpg").exists());
        click(R.id.select);
        tap(0);
        click(R.id.trash);
        ok();
        assertNull(repo.getPicture(p.getId()));
        assertNotNull(repo.getPicture(old.getId()));
        assertFalse(new File(p.getOriginalPath()).exists());
        assertEquals(1, grid().getChildCount());
        // Deleting leaves selection mode; cancel does the same, hides the trash and restores the
        // original label and colours.
        assertEquals(View.GONE, v(R.id.cancel).getVisibility());
        click(R.id.select);
        click(R.id.cancel);
        assertEquals(View.VISIBLE, v(R.id.select).getVisibility());
        assertEquals(View.GONE, v(R.id.trash).getVisibility());
        assertEquals("Show original", ((TextView) v(R.id.state)).getText().toString());
        assertColor(Color.RED, 0);
    }

    @Test
    public void settingsDialogWritesTheSettings() {
        start();
        click(R.id.settings);
        View root = alert().getWindow().getDecorView();
        ((CheckBox) root.findViewWithTag("light_leak")).setChecked(true);
        ((Spinner) root.findViewWithTag("theme")).setSelection(4);
        ok();
        assertTrue(AppSettings.isLightLeakEnabled());
        assertEquals(4, AppSettings.getTheme());
    }

    @Test
    public void upgradeOfferedAndAPurchaseHidesOffersAndClosesTheViewer() throws Exception {
        pic(Color.RED, Color.GREEN);
        start();
        click(R.id.upgrade);
        assertEquals("Premium", title());
        alert().dismiss();
        Dialog d = viewer(0);
        // A reported purchase makes the user premium, hides the upgrade and reward buttons and
        // closes the open viewer.
        com.android.billingclient.api.b_2.reportPurchase("premium");
        idle();
        assertTrue(AppSettings.isPremiumUser());
        assertEquals(View.GONE, v(R.id.upgrade).getVisibility());
        assertEquals(View.GONE, v(R.id.reward).getVisibility());
        assertFalse(d.isShowing());
    }

    @Test
    public void backOpensMainAtTheTaskRootElseGoesBack() {
        start();
        click(R.id.back);
        // When the gallery is the task root, back starts MainActivity; otherwise back finishes the
        // gallery.
        assertEquals(MainActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        shadowOf(a).setIsTaskRoot(false);
        click(R.id.back);
        assertTrue(a.isFinishing());
    }

    @Test
    public void rewardViewShowsOnceAVideoLoadsAndTheRewardToasts() {
        start();
        assertEquals(View.VISIBLE, v(R.id.reward).getVisibility());
        assertTrue(a.rewardedVideoAdCallback instanceof PictureListFragment.RewardListener);
        // Once the reward video has been shown, the reward toast appears and clicking the reward
        // button starts no activity.
        a.showRewardedVideo();
        idle();
        assertEquals("Thanks for watching! Your reward is unlocked.", toast());
        click(R.id.reward);
        assertNull(shadowOf(a).getNextStartedActivity());
    }
}
