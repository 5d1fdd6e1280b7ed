/*
 * Robolectric tests of the ProcessingFragment editor and its PrepareFragment crop step, driven
 * through the real activity. open() first routes every AsyncTask into the bg list with
 * ShadowPausedAsyncTask.overrideExecutor. It then saves a colour-gradient picture and calls
 * reopen(), which opens the newest picture's details and clicks manual. idle() alternates between
 * draining the main looper and running queued background jobs on fresh threads until neither has
 * work left, so each click finishes its whole chain of rendering before a test reads the preview
 * bitmap or the repository. The drag and tap helpers lay views out at fixed sizes so seek bars and
 * RecyclerView items can be touched without a real screen.
 */
package com.quaratia.kuji.camera.fujicam.camerafx.main.details.crop;

import android.app.AlertDialog;
import android.graphics.*;
import android.os.*;
import android.support.v7.widget.RecyclerView;
import android.view.*;
import android.widget.*;
import com.quaratia.kuji.camera.fujicam.camerafx.R;
import com.quaratia.kuji.camera.fujicam.camerafx.data.model.*;
import com.quaratia.kuji.camera.fujicam.camerafx.main.*;
import com.quaratia.kuji.camera.fujicam.camerafx.main.views.indicalotSeekBar.IndicatorSeekBar;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.*;
import java.io.File;
import java.util.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class EditorTest {
    /**
     * Filled by the executor set in open(); idle() takes jobs out in the order they were queued,
     * one thread per job.
     */
    final List<Runnable> bg = new ArrayList<>();
    MainActivity main;
    ProcessingFragment f;

    /**
     * Adjustment values hold slider state that would otherwise carry from one test to the next in
     * the same JVM, so each test starts from reset values.
     */
    @Before
    public void resetSliders() { for (Adjustment a : Adjustment.values()) a.reset(); }

    void idle() {
        // Repeats because a background job's result, handled on the main looper, may queue another
        // task; the loop ends only after a pass leaves bg empty.
        do {
            shadowOf(Looper.getMainLooper()).idle();
            // AsyncTask work runs on a thread of its own, without a looper, as it does on a device.
            while (!bg.isEmpty()) {
                Thread t = new Thread(bg.remove(0));
                t.start();
                // Joining before the next job keeps jobs sequential and makes sure anything they
                // post to the main looper is there for the idle below.
                try { t.join(); } catch (InterruptedException e) { throw new AssertionError(e); }
            }
            shadowOf(Looper.getMainLooper()).idle();
        } while (!bg.isEmpty());
    }

    static View find(View v, String text) {
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) return v;
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
            View r = find(((ViewGroup) v).getChildAt(i), text);
            if (r != null) return r;
        }
        return null;
    }

    // red = x, green = y across the picture, so a pixel tells where it came from
    static Bitmap picture(int w, int h) {
        int[] px = new int[w * h];
        // For example, with w 400 and h 300, pixel (200, 150) gets red 200*255/400 = 127, green
        // 150*255/300 = 127 and blue 128.
        for (int y = 0; y < h; y++) for (int x = 0; x < w; x++) px[y * w + x] = Color.rgb(x * 255 / w, y * 255 / h, 128);
        return Bitmap.createBitmap(px, w, h, Bitmap.Config.ARGB_8888);
    }

    void open(int w, int h) {
        // Must come before the activity is built, so that tasks started while opening are queued
        // in bg too.
        ShadowPausedAsyncTask.overrideExecutor(bg::add);
        AppSettings.d(true);
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        MainActivity.saveCapturedPicture(picture(w, h), main, main.repository, null, null, new Date());
        reopen();
    }

    void reopen() {
        find(main.getWindow().getDecorView(), main.getString(R.string.main_open_newest)).performClick();
        idle();
        // manual is looked up in the whole activity window, not in f, which is only set after this
        // click has opened the editor.
        main.findViewById(R.id.manual).performClick();
        idle();
        f = (ProcessingFragment) shown();
    }

    Object shown() { return main.getSupportFragmentManager().findFragmentById(R.id.main_content_fragment_layout); }
    View v(int id) { return f.getView().findViewById(id); }
    void click(int id) { v(id).performClick(); idle(); }
    boolean on(int id) { return v(id).getVisibility() == View.VISIBLE; }
    void drag(int value) {
        View root = main.getWindow().getDecorView();
        // Without a measured layout the seek bar has width 0 and the touch position computed below
        // would be meaningless; 720 by 1280 gives it a real track.
        root.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 720, 1280);
        SeekBar b = (SeekBar) slider().getChildAt(0);
        // The outer slider's progress minus the inner SeekBar's progress gives the slider's
        // minimum. For example, if the slider reads -100 while the bar reads 0, min is -100, so
        // drag(-60) aims at bar value 40, placed at paddingLeft plus 40 times the track width over
        // getMax().
        int min = slider().getProgress() - b.getProgress();
        float x = b.getPaddingLeft() + (value - min) * (b.getWidth() - b.getPaddingLeft() - b.getPaddingRight()) / (float) b.getMax();
        // A down and an up at the same x act as a tap on the track, setting the progress there and
        // ending the touch before idle runs the results.
        b.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, b.getHeight() / 2f, 0));
        b.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, x, b.getHeight() / 2f, 0));
        idle();
    }

    /**
     * Tabs are counted from 1; by the mapping in job2, tab(3) is the light leak panel, 4 the date
     * stamp, 5 the 3D effect, 6 grain and 7 adjust.
     */
    void tab(int n) { ((ViewGroup) v(R.id.tabs)).getChildAt(n - 1).performClick(); idle(); }
    /**
     * A copy, so a later in-place change to the shown bitmap cannot also change the snapshot it is
     * compared against.
     */
    Bitmap snap() { return preview().copy(Bitmap.Config.ARGB_8888, false); }
    IndicatorSeekBar slider() { return (IndicatorSeekBar) v(R.id.slider); }
    /**
     * Assumes the image view's drawable is a BitmapDrawable; anything else fails with
     * ClassCastException.
     */
    Bitmap preview() { return ((android.graphics.drawable.BitmapDrawable) ((ImageView) v(R.id.image)).getDrawable()).getBitmap(); }
    int px(int x, int y) { return preview().getPixel(x, y); }
    Long id() { return f.getPictureId(); }

    void tap(int list, int pos) {
        RecyclerView rv = (RecyclerView) v(list);
        rv.scrollToPosition(pos);
        // Laid out 4000 wide so the item scrolled to is bound; findViewHolderForAdapterPosition
        // returns null for a position that is not laid out, which would fail the click with a
        // NullPointerException.
        rv.measure(View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 4000, 200);
        rv.findViewHolderForAdapterPosition(pos).itemView.performClick();
        idle();
    }

    void clickDialog(int which) {
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        // Negative values are DialogInterface button constants such as BUTTON_POSITIVE; zero and
        // up pick that row of a list dialog.
        if (which < 0) d.getButton(which).performClick(); else shadowOf(d).clickOnItem(which);
        idle();
    }

    @Test
    public void job1_opensWithStoredSettings() {
        open(800, 600);
        CropSettings s = main.repository.getSettings(id());
        // The stored settings are changed, then the editor is left and reopened so it reads them
        // when it opens.
        main.repository.executeTransaction(() -> { s.setBrightness(30); s.setColorFilter(2); });
        main.onBackPressed();
        idle();
        reopen();
        for (int list : new int[]{R.id.lightleaks, R.id.grain, R.id.filters}) assertNotNull(((RecyclerView) v(list)).getAdapter());
        // The preview is scaled to 320 pixels wide for an 800-pixel source.
        assertEquals(320, preview().getWidth());
        assertEquals(30, (int) Adjustment.Brightness.getSliderValue());
        main.onBackPressed();
        idle();
        assertFalse(shown() instanceof ProcessingFragment);
    }

    @Test
    public void job2_tabsShowTheirPanels() {
        open(400, 300);
        int[][] tabs = {{R.id.color_filters, R.id.color_filters}, {R.id.lightleak, R.id.lightleaks}, {R.id.date_stamp, R.id.date_stamp_layout},
                {R.id.effecr_3d, R.id.slider_layout}, {R.id.grain, R.id.grain}, {R.id.adjust, R.id.adjust}, {R.id.filters, R.id.filters}};
        ViewGroup bar = (ViewGroup) v(R.id.tabs);
        for (int i = 0; i < tabs.length; i++) {
            // Tab child (i + 1) % 7 matches row i, so the last row, filters, is child 0; for
            // example, i = 0 clicks child 1 and expects the colour filter panel.
            bar.getChildAt((i + 1) % 7).performClick();
            idle();
            assertTrue(i + "", on(tabs[i][1]));
        }
    }

    @Test
    public void job3_filterLightLeakDustAndRememberedStrengths() {
        open(400, 300);
        int plain = px(10, 10);
        tap(R.id.filters, 4);
        // The first tap on filter 4 applies it and changes the preview; tapping the same filter
        // again opens its strength slider instead.
        assertNotEquals(plain, px(10, 10));
        tap(R.id.filters, 4);
        assertTrue(on(R.id.slider_layout));
        drag(40);
        click(R.id.done);
        tap(R.id.filters, 5);
        // Another filter starts at full strength 100, while returning to filter 4 restores the 40
        // kept by done.
        assertEquals(100, slider().getProgress());
        tap(R.id.filters, 4);
        assertEquals(40, slider().getProgress());
        tap(R.id.filters, 4);
        drag(10);
        // cancel_alpha drops the drag to 10, so filter 4 still shows 40 afterwards.
        click(R.id.cancel_alpha);
        tap(R.id.filters, 4);
        assertEquals(40, slider().getProgress());
        click(R.id.cancel_alpha);
        tab(3);
        Bitmap before = snap();
        click(R.id.random);
        assertFalse(before.sameAs(preview()));
        tab(6);
        tap(R.id.grain, 1);
        tap(R.id.grain, 1);
        // A second tap on the same grain item, and below on the same light leak item, shows the
        // rotate button.
        assertTrue(on(R.id.rotate));
        tab(3);
        tap(R.id.lightleaks, 2);
        tap(R.id.lightleaks, 2);
        assertTrue(on(R.id.rotate));
        before = preview();
        click(R.id.rotate);
        // Rotating puts a new bitmap object into the preview rather than drawing into the old one.
        assertNotSame(before, preview());
    }

    @Test
    public void job4_adjustmentsAndColours() {
        open(400, 300);
        tab(7);
        int plain = px(100, 100);
        // Taps the adjust row whose name equals Brightness in FilterHelper.adjustments.
        tap(R.id.adjust, Arrays.asList(FilterHelper.adjustments).indexOf(find(Adjustment.Brightness)));
        assertTrue(on(R.id.slider_layout));
        drag(-60);
        assertEquals(-60, (int) Adjustment.Brightness.getSliderValue());
        // Lowering brightness to -60 darkens the pixel, so its red value drops below the unedited
        // one.
        assertTrue(Color.red(px(100, 100)) < Color.red(plain));
        click(R.id.done);
        tap(R.id.adjust, 1);
        // Adjust item 1 opens the colour controls rather than a slider.
        assertTrue(on(R.id.color_controls));
        tap(R.id.color_filters, 1);
        int blue = px(100, 100);
        tap(R.id.color_filters, 1);
        drag(100);
        click(R.id.done);
        // After a second tap on colour 1 and a drag to 100, the pixel differs from the one the
        // first tap gave.
        assertNotEquals(blue, px(100, 100));
        click(R.id.reset_default);
    }

    ColorFilterItem find(Adjustment a) {
        for (ColorFilterItem c : FilterHelper.adjustments) if (c.getName().equals(a.name())) return c;
        return null;
    }

    @Test
    public void job5_effect3dDateStampChangeState() {
        open(400, 300);
        tab(5);
        // The 3D effect shows its slider while the tab bar stays visible.
        assertTrue(on(R.id.slider_layout) && on(R.id.tabs));
        tab(4);
        assertTrue(on(R.id.date_stamp_layout));
        v(R.id.date_stamp_layout).findViewById(R.id.settings).performClick();
        idle();
        assertNotNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void job6_cropWritesTempAndEditorUsesIt() throws Exception {
        open(800, 600);
        click(R.id.crop);
        PrepareFragment p = (PrepareFragment) shown();
        p.getView().findViewById(R.id.ratio).performClick();
        idle();
        // Picks list row 2 of the ratio dialog, which the asserts below show gives a square.
        clickDialog(2);
        p.getView().findViewById(R.id.next).performClick();
        idle();
        f = (ProcessingFragment) shown();
        assertEquals(preview().getWidth(), preview().getHeight());
        // The crop step leaves a copy beside the final file, with _temp before .jpg.
        assertTrue(new File(f.getFinalUrl().replace(".jpg", "_temp.jpg")).exists());
        // The crop is stored under the negated picture id; for the 800 by 600 source the square is
        // centred, so cropX is (800 - 600) / 2 = 100 and the height is the full 600.
        CropSettings c = main.repository.getSettings(-id());
        assertEquals(100, c.getCropX());
        assertEquals(600, c.getCropHeight());
    }

    void cropSquare(boolean rotate) {
        click(R.id.crop);
        View p = ((PrepareFragment) shown()).getView();
        // Rotation is applied before the ratio is chosen.
        if (rotate) p.findViewById(R.id.rotate_left).performClick();
        p.findViewById(R.id.ratio).performClick();
        idle();
        clickDialog(2);
        p.findViewById(R.id.next).performClick();
        idle();
        f = (ProcessingFragment) shown();
    }

    @Test
    public void job7_saveGate() throws Exception {
        open(400, 300);
        File out = new File(f.getFinalUrl());
        long size = out.length();
        tap(R.id.filters, 4);
        click(R.id.save);
        click(R.id.save);
        // Without the installer package set, the two saves leave the output file as it was, and
        // the Low cat memory entry is logged only once across them.
        assertEquals(size, out.length());
        long logged = ShadowLog.getLogsForTag("Analytics").stream().filter(l -> l.msg.contains("Low cat memory")).count();
        assertEquals(1, logged);
        main.getPackageManager().setInstallerPackageName(main.getPackageName(), "com.android.vending");
        // With the installer set to com.android.vending, save gets as far as the storage
        // permission check, which still fails.
        click(R.id.save);
        assertEquals(main.getString(R.string.storage_permission_not_granted), ShadowToast.getTextOfLatestToast());
        assertEquals(size, out.length());
        shadowOf(main.getApplication()).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Reopened after the grant, so the save below runs in a new editor with filter 4 and a
        // square crop.
        reopen();
        tap(R.id.filters, 4);
        cropSquare(false);
        click(R.id.save);
        assertFalse(shown() instanceof ProcessingFragment);
        Bitmap saved = BitmapFactory.decodeFile(out.getPath());
        assertEquals(saved.getWidth(), saved.getHeight());
        int c = saved.getPixel(150, 150);
        assertTrue(Math.abs(Color.red(c) - Color.blue(c)) < 8);
        // The cast applies before the integer division, so 3 means a stored alpha from 99 to 131;
        // for example, 100 / 33 = 3.
        assertEquals(3, (int) main.repository.getSettings(f.getPictureId()).getFilterAlpha() / 33);
        // A successful save removes the _temp file left by the crop step.
        assertFalse(new File(f.getFinalUrl().replace(".jpg", "_temp.jpg")).exists());
    }

    @Test
    public void saveWithNoStoredSettingsAndWithAnUnreadableSource() {
        open(400, 300);
        main.getPackageManager().setInstallerPackageName(main.getPackageName(), "com.android.vending");
        shadowOf(main.getApplication()).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        main.onBackPressed();
        idle();
        Long id = id();
        // Deletes the stored settings record; saving must still succeed and leave a settings
        // record for the picture.
        main.repository.executeTransaction(() -> main.repository.getSettings(id).deleteRecord());
        reopen();
        click(R.id.save);
        assertFalse(shown() instanceof ProcessingFragment);
        assertNotNull(main.repository.getSettings(id));
        reopen();
        // Deleting the source file makes the save fail, which shows picture_save_error and keeps
        // the editor open.
        new File(f.getPictureUrl()).delete();
        click(R.id.save);
        assertEquals(main.getString(R.string.picture_save_error), ShadowToast.getTextOfLatestToast());
        assertTrue(shown() instanceof ProcessingFragment);
    }

    @Test
    public void job8_backBranchesAndCancel() {
        open(400, 300);
        tap(R.id.filters, 4);
        tap(R.id.filters, 4);
        main.onBackPressed();
        idle();
        // The first back only closes the strength slider; the second keeps the editor and shows a
        // dialog, whose positive button leaves it.
        assertFalse(on(R.id.slider_layout));
        main.onBackPressed();
        idle();
        assertTrue(shown() instanceof ProcessingFragment);
        clickDialog(AlertDialog.BUTTON_POSITIVE);
        assertFalse(shown() instanceof ProcessingFragment);
        reopen();
        cropSquare(false);
        assertNotNull(main.repository.getSettings(-id()));
        click(R.id.cancel);
        // cancel removes the crop settings stored under the negated id and leaves the editor.
        assertNull(main.repository.getSettings(-id()));
        assertFalse(shown() instanceof ProcessingFragment);
    }

    @Test
    public void cropFrameMatchesTheEditorInSessionAndAfterReopen() {
        open(2000, 1500);
        // A 2000 by 1500 source is rotated and cropped square, and the same corner is checked in
        // this session and again after leaving and reopening.
        cropSquare(true);
        for (int pass = 0; pass < 2; pass++) {
            assertEquals(preview().getWidth(), preview().getHeight());
            int c = px(0, 0);
                // By the gradient, red within 10 of 32 means source x of about 181 to 329 out of
                // 2000, and green above 240 means y of at least 1418 out of 1500, so the preview's
                // top-left corner must come from that part of the source.
                assertTrue(Integer.toHexString(c), Math.abs(Color.red(c) - 32) < 10 && Color.green(c) > 240);
            main.onBackPressed();
            idle();
            // Confirms leaving the editor, so reopen() starts again from the main screen.
            clickDialog(AlertDialog.BUTTON_POSITIVE);
            reopen();
        }
    }
}
