/*
 * Robolectric tests for bringing pictures into the gallery: the pick and share paths, EXIF
 * rotation and size limits, the FilterHelper pipeline and FilterMatrices colours, and redeveloping
 * a stored picture. Helpers write small JPEGs with a red left half, a blue right half and a chosen
 * EXIF orientation. They drain the main looper and the activity's background looper in turn and
 * compare colours within a tolerance that absorbs JPEG loss. Settings live in the static
 * AppSettings, so each case sets theme and light leak itself before the activity or filter runs.
 */
package com.quaratia.kuji.camera.fujicam.camerafx.main;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.support.media.ExifInterface;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.quaratia.kuji.camera.fujicam.camerafx.R;
import com.quaratia.kuji.camera.fujicam.camerafx.core.PictureRepository;
import com.quaratia.kuji.camera.fujicam.camerafx.data.model.CropSettings;
import com.quaratia.kuji.camera.fujicam.camerafx.model.Picture;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.Date;
import java.util.Random;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ImportTest {
    private final KujiApplication app = (KujiApplication) RuntimeEnvironment.getApplication();
    /**
     * A second repository over the same application; it reads back what FilterHelper and the
     * activity store, such as settings saved under a picture id.
     */
    private final PictureRepository repo = new PictureRepository(app);
    /**
     * The two colours share green 40 and differ by 180 in both red and blue, so near can tell them
     * apart from red and blue alone.
     */
    private static final int RED = Color.rgb(220, 40, 40), BLUE = Color.rgb(40, 40, 220);

    /**
     * Writes a w by h JPEG at quality 95 into the cache dir, with columns x < w/2 red and the rest
     * blue, then stamps the orientation tag. Example: 80x48 with orientation 6 should import as
     * 48x80 with red on top, because a quarter turn clockwise moves the left edge to the top.
     */
    private File jpeg(String name, int w, int h, int orientation) throws Exception {
        Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        b.eraseColor(BLUE);
        for (int x = 0; x < w / 2; x++) for (int y = 0; y < h; y++) b.setPixel(x, y, RED);
        File f = new File(app.getCacheDir(), name + ".jpg");
        FileOutputStream out = new FileOutputStream(f);
        b.compress(Bitmap.CompressFormat.JPEG, 95, out);
        out.close();
        ExifInterface exif = new ExifInterface(f.getPath());
        // EXIF stores the orientation as a decimal string; saveAttributes rewrites the file in
        // place.
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, "" + orientation);
        exif.saveAttributes();
        return f;
    }

    /**
     * The order matters: the first main pass hands the import to the background looper, that
     * looper does the decoding and saving, and the last main pass runs what it posts back, such as
     * the toast and the list refresh.
     */
    private static void idle(BaseActivity a) {
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(a.getBackgroundHandler().getLooper()).idle();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static boolean near(int c, int d) {
        // Green is ignored. The sum must stay under 60, while RED against BLUE gives 180 + 180 =
        // 360, so a miss is never close.
        return Math.abs(Color.red(c) - Color.red(d)) + Math.abs(Color.blue(c) - Color.blue(d)) < 60;
    }

    private static void same(int c, int d) {
        // Compares the blue, green and red bytes (shifts 0, 8, 16) each within 2; alpha is not
        // checked.
        for (int s = 0; s < 24; s += 8) assertEquals((c >> s) & 255, (d >> s) & 255, 2);
    }

    private GalleryActivity gallery(Intent intent) {
        // Theme and light leak are fixed before setup so the activity starts from known settings
        // rather than whatever an earlier case left in AppSettings.
        AppSettings.setTheme(16);
        AppSettings.setLightLeakEnabled(false);
        return Robolectric.buildActivity(GalleryActivity.class, intent).setup().get();
    }

    private Fragment list(GalleryActivity a) {
        // The list fragment is found by tag so cases can call its onActivityResult directly,
        // skipping the permission check and the picker.
        return a.getSupportFragmentManager().findFragmentByTag("PictureListFragment");
    }

    private Bitmap file(String path) {
        return BitmapFactory.decodeFile(path);
    }

    @Test
    public void importThroughTheGalleryButtonStoresAndDevelopsThePicture() throws Exception {
        // An older record is stored first, so the import must create a new id and the grid must
        // hold two items.
        Picture older = new Picture(1L, "x", "x", "x", new Date(0), null);
        repo.savePicture(older);
        GalleryActivity a = gallery(null);
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        a.findViewById(R.id.import_button).performClick();
        IntentForResult pick = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        assertEquals("image/*", pick.intent.getType());
        // The support library packs the fragment's index into the upper bits when a fragment
        // starts an activity for result, so only the low 16 bits are compared with 10002.
        assertEquals(10002, pick.requestCode & 0xffff);
        shadowOf(a).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(jpeg("in", 80, 48, 6))));
        idle(a);
        assertEquals(app.getString(R.string.import_successful), ShadowToast.getTextOfLatestToast());
        assertFalse(AppSettings.isImportRunning());
        assertEquals(View.GONE, a.findViewById(R.id.processing).getVisibility());
        RecyclerView grid = (RecyclerView) a.findViewById(R.id.recycler_view);
        // The RecyclerView creates child views only on layout, so it is measured and laid out by
        // hand before counting children.
        grid.measure(720, 1280);
        grid.layout(0, 0, 720, 1280);
        assertEquals(2, grid.getChildCount());
        assertNotNull(((BitmapDrawable) ((ImageView) grid.getChildAt(0)).getDrawable()).getBitmap());
        Picture p = a.repository.getPictures().get(0);
        assertNotEquals(older.getId(), p.getId());
        Bitmap original = file(p.getOriginalPath()), developed = file(p.getFilePath());
        // Orientation 6 turned the 80x48 source into a 48x80 original, with red at the top (y 10)
        // and blue at the bottom (y 70).
        assertEquals(48, original.getWidth());
        assertEquals(80, original.getHeight());
        assertTrue(near(RED, original.getPixel(24, 10)) && near(BLUE, original.getPixel(24, 70)));
        assertEquals(48, developed.getWidth());
        // The developed file keeps the original's size but its pixels differ, showing that a
        // filter ran.
        assertNotEquals(original.getPixel(24, 10), developed.getPixel(24, 10));
        assertTrue(file(p.getThumbnailPath()).getWidth() > 0);
    }

    /**
     * Runs FilterHelper.applyFilters on a size x size black square whose left tenth is (60, 90,
     * 120); for size 40 that is columns 0 to 3. The input must come back recycled, and the
     * settings used are saved in repo under id.
     */
    private Bitmap filtered(int theme, boolean leak, boolean aberration, int size, long id) {
        AppSettings.setTheme(theme);
        AppSettings.setLightLeakEnabled(leak);
        AppSettings.setAberrationEnabled(aberration);
        Bitmap in = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        in.eraseColor(Color.BLACK);
        for (int x = 0; x < size / 10; x++) for (int y = 0; y < size; y++) in.setPixel(x, y, Color.rgb(60, 90, 120));
        Bitmap out = FilterHelper.applyFilters(app, in, null, repo, id);
        assertTrue(in.isRecycled());
        return out;
    }

    @Test
    public void applyFiltersRendersTheMatrixThemeAndStoresItsSettings() {
        Bitmap out = filtered(19, false, false, 40, 77L);
        // Pixel (1, 5) lies in the coloured strip; theme 19 must turn it into (116, 103, 80).
        same(Color.rgb(116, 103, 80), out.getPixel(1, 5));
        CropSettings s = repo.getSettings(77L);
        // With light leak and aberration off, the stored settings are alpha 100, dust index -1 and
        // strength 0.
        assertEquals(100, (int) s.getFilterAlpha());
        assertEquals(-1, (int) s.getDustIndex());
        assertEquals(0, (int) s.getEffectStrength());
    }

    @Test
    public void lightLeakDustAndAberrationTakeEffectAsTheSettingsSay() throws Exception {
        // FilterHelper's static random is swapped by reflection so every draw is fixed.
        // nextInt(100) returns roll and any other bound n returns n - 1, its largest value. The
        // finally block puts the old object back, because a static field would otherwise carry
        // into later cases.
        Field f = FilterHelper.class.getDeclaredField("random");
        f.setAccessible(true);
        Object random = f.get(null);
        final int[] roll = {99};
        f.set(null, new Random() { public int nextInt(int n) { return n == 100 ? roll[0] : n - 1; } });
        try {
            Bitmap plain = filtered(16, false, false, 200, 1L), dusty = filtered(16, true, false, 200, 2L);
            // With the leak on and every other draw at its top value, the stored dust index is 5
            // and the output differs from the plain render.
            assertEquals(5, (int) repo.getSettings(2L).getDustIndex());
            assertFalse(plain.sameAs(dusty));
            roll[0] = 0;
            // With roll 0 and theme 1, the leak still changes the picture, but no dust index is
            // stored.
            assertFalse(filtered(1, false, false, 200, 3L).sameAs(filtered(1, true, false, 200, 4L)));
            assertEquals(-1, (int) repo.getSettings(4L).getDustIndex());
            Bitmap shifted = filtered(16, false, true, 200, 5L);
            // Aberration on stores an effect strength of 20 and visibly shifts the theme 16
            // render.
            assertEquals(20, (int) repo.getSettings(5L).getEffectStrength());
            assertFalse(plain.sameAs(shifted));
            // Under theme 4, the render with aberration on is identical to the one with it off.
            assertTrue(filtered(4, false, false, 200, 6L).sameAs(filtered(4, false, true, 200, 7L)));
        } finally {
            f.set(null, random);
        }
    }

    @Test
    public void importErrorsExifRotationsAndScaleLimits() throws Exception {
        GalleryActivity a = gallery(null);
        a.findViewById(R.id.import_button).performClick();
        IntentForResult ask = shadowOf(a).getNextStartedActivityForResult();
        // Without READ_EXTERNAL_STORAGE the button starts the permission request instead of the
        // picker, and nothing else is started.
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, ask.intent.getAction());
        assertNull(shadowOf(a).getNextStartedActivityForResult());
        assertEquals(Manifest.permission.READ_EXTERNAL_STORAGE, shadowOf(a).getLastRequestedPermission().requestedPermissions[0]);
        Fragment list = list(a);
        // A cancelled result and an OK result with null data must both be ignored: no picture
        // stored and no toast.
        list.onActivityResult(10002, Activity.RESULT_CANCELED, new Intent().setData(Uri.fromFile(jpeg("c", 80, 48, 1))));
        list.onActivityResult(10002, Activity.RESULT_OK, null);
        idle(a);
        assertEquals(0, a.repository.getPictures().size());
        assertEquals(0, ShadowToast.shownToastCount());
        // For a file that does not exist, the failure toast is already shown before any looper is
        // drained.
        list.onActivityResult(10002, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(new File(app.getCacheDir(), "none.jpg"))));
        assertEquals(app.getString(R.string.failed_to_import_photo), ShadowToast.getTextOfLatestToast());
        shadowOf(a).receiveResult(ask.intent, Activity.RESULT_CANCELED, null);
        // After a denial, with the rationale flag set, the next click asks again and also shows
        // the not-granted toast.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.READ_EXTERNAL_STORAGE, true);
        a.findViewById(R.id.import_button).performClick();
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(a).getNextStartedActivityForResult().intent.getAction());
        assertEquals(app.getString(R.string.storage_permission_not_granted), ShadowToast.getTextOfLatestToast());
        // Each row is {EXIF orientation, expected width, expected height, colour at (4, 4)}.
        // Orientation 3 turns the picture half round, so blue comes to the left. Orientation 8
        // turns it a quarter counter-clockwise into 48x80 with the blue right edge on top.
        // Orientation 1 uses a 1600x800 source that must come out at 1440x720.
        int[][] cases = {{3, 80, 48, BLUE}, {8, 48, 80, BLUE}, {2, 80, 48, RED}, {1, 1440, 720, RED}};
        for (int[] c : cases) {
            list.onActivityResult(10002, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(jpeg("o" + c[0], c[0] == 1 ? 1600 : 80, c[0] == 1 ? 800 : 48, c[0]))));
            idle(a);
            // The newest picture is listed first, so index 0 is always the one just imported.
            Bitmap o = file(a.repository.getPictures().get(0).getOriginalPath());
            assertEquals(c[1], o.getWidth());
            assertEquals(c[2], o.getHeight());
            assertTrue(near(c[3], o.getPixel(4, 4)));
        }
        Bitmap portrait = Bitmap.createBitmap(300, 600, Bitmap.Config.ARGB_8888);
        // scaleBitmapDown caps the longest side and keeps the aspect ratio: 300x600 with limit 400
        // gives 400 / 600 * 300 = 200 wide.
        assertEquals(200, FilterHelper.scaleBitmapDown(portrait, 400).getWidth());
        // When the longest side already equals the limit, the same instance is returned untouched.
        assertSame(portrait, FilterHelper.scaleBitmapDown(portrait, 600));
    }

    @Test
    public void rotateBitmapJniTurnsFlipsAndScales() {
        Bitmap b = Bitmap.createBitmap(3, 2, Bitmap.Config.ARGB_8888);
        // Pixel values are red = 40 * (y * 3 + x), giving row 0 as 0, 1, 2 and row 1 as 3, 4, 5,
        // so each output pixel shows which source cell it came from.
        for (int i = 0; i < 6; i++) b.setPixel(i % 3, i / 3, Color.rgb(i * 40, 0, 0));
        // Rows are {degrees, index at (0, 0), index at (1, 0)}. At 90 the top row reads 3, 0:
        // clockwise, the bottom-left cell moves to the top-left. At 180 it reads 5, 4 and at 270
        // it reads 2, 5. At 0 with the flag set the image is mirrored, giving 2, 1.
        int[][] expect = {{90, 3, 0}, {180, 5, 4}, {270, 2, 5}, {0, 2, 1}};
        for (int[] e : expect) {
            // Each case gets a fresh copy, so every rotation starts from the same pixels.
            Bitmap r = FilterHelper.rotateBitmapJni(e[0], b.copy(Bitmap.Config.ARGB_8888, false), e[0] == 0);
            assertEquals(e[0] % 180 == 0 ? 3 : 2, r.getWidth());
            assertEquals(e[1] * 40, Color.red(r.getPixel(0, 0)));
            assertEquals(e[2] * 40, Color.red(r.getPixel(1, 0)));
        }
        // Even without rotation, a 2000 px wide bitmap comes back capped at 1440.
        assertEquals(1440, FilterHelper.rotateBitmapJni(0, Bitmap.createBitmap(2000, 10, Bitmap.Config.ARGB_8888), false).getWidth());
    }

    private static int paint(ColorMatrix m, int colour) {
        // The copy is taken while the source is still transparent, so drawing with the default
        // paint mode leaves exactly the filtered source colour in it.
        Bitmap b = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888), c = b.copy(Bitmap.Config.ARGB_8888, true);
        b.eraseColor(colour);
        Paint p = new Paint();
        p.setColorFilter(new ColorMatrixColorFilter(m));
        new Canvas(c).drawBitmap(b, 0, 0, p);
        return c.getPixel(0, 0);
    }

    @Test
    public void filterMatricesOnKnownColours() {
        int c = Color.rgb(200, 100, 50);
        same(Color.rgb(124, 124, 124), paint(new ColorMatrix(FilterMatrices.blackAndWhite), c));
        same(Color.rgb(255, 255, 239), paint(new ColorMatrix(FilterMatrices.sepia), Color.WHITE));
        same(Color.rgb(20, 15, 25), paint(new ColorMatrix(FilterMatrices.polaroid2), Color.BLACK));
        same(c, paint(FilterMatrices.adjustStrength(new ColorMatrix(FilterMatrices.sepia), 0), c));
        // brightness(10) adds 10 to each channel: (200, 100, 50) becomes (210, 110, 60).
        same(Color.rgb(210, 110, 60), paint(FilterMatrices.brightness(10), c));
        same(c, paint(FilterMatrices.contrast(0), c));
        // contrast(1) pushes channels away from the middle and clamps them: 200 becomes 255, 100
        // becomes 72 and 50 becomes 0.
        same(Color.rgb(255, 72, 0), paint(FilterMatrices.contrast(1), c));
        // saturation(-1) must leave the three channels equal, a grey.
        int grey = paint(FilterMatrices.saturation(-1), c);
        assertTrue(Color.red(grey) == Color.green(grey) && Color.green(grey) == Color.blue(grey));
    }

    @Test
    public void sharingAnImageToTheAppImportsIt() throws Exception {
        // An ACTION_SEND intent with an EXTRA_STREAM uri makes the gallery import at start-up;
        // orientation 1 keeps the 80 px width.
        Intent share = new Intent(Intent.ACTION_SEND).setType("image/jpeg").putExtra(Intent.EXTRA_STREAM, Uri.fromFile(jpeg("s", 80, 48, 1)));
        GalleryActivity a = gallery(share);
        idle(a);
        assertEquals(app.getString(R.string.import_successful), ShadowToast.getTextOfLatestToast());
        assertEquals(80, file(a.repository.getPictures().get(0).getOriginalPath()).getWidth());
    }

    /**
     * Depth-first search for the first TextView whose text equals the given string; contentEquals
     * also works when the text is spanned.
     */
    private static View find(View v, String text) {
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) return v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View found = find(((ViewGroup) v).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }

    @Test
    public void redevelopFromTheDetailsScreenRerendersThePicture() throws Exception {
        AppSettings.d(true);
        AppSettings.setTheme(4);
        AppSettings.setLightLeakEnabled(false);
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        Bitmap b = Bitmap.createBitmap(60, 40, Bitmap.Config.ARGB_8888);
        b.eraseColor(BLUE);
        // Captured under theme 4; the developed pixel is kept as a reference for after the
        // redevelop.
        MainActivity.saveCapturedPicture(b, app, a.repository, null, null, null);
        Picture p = a.repository.getPictures().get(0);
        int grey = file(p.getFilePath()).getPixel(5, 5);
        find(a.getWindow().getDecorView(), app.getString(R.string.main_open_newest)).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The theme changes only after capture, so redeveloping must render with theme 16 and
        // change the developed file.
        AppSettings.setTheme(16);
        a.findViewById(R.id.redevelop).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(a);
        assertEquals(app.getString(R.string.redevelopment_successfull), ShadowToast.getTextOfLatestToast());
        assertFalse(near(grey, file(p.getFilePath()).getPixel(5, 5)));
        // After the redevelop, the thumbnail shows the blue of the captured picture.
        assertTrue(near(BLUE, file(p.getThumbnailPath()).getPixel(5, 5)));
        // The modified date is read by reflection from the reloaded record; it must be set by the
        // redevelop.
        Field modified = Picture.class.getDeclaredField("modifiedDate");
        modified.setAccessible(true);
        assertNotNull(modified.get(a.repository.getPicture(p.getId())));
    }
}
