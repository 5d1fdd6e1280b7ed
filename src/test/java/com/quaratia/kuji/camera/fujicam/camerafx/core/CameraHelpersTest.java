/*
 * Runs the camera helpers under Robolectric with a manually driven main looper and checks what a
 * user would see. This covers the countdown label over time, silence from the sound player, and
 * the formats, file names and file copies that PhotoUtils produces. tick advances the looper by
 * one second and reads the label, so each value in an assertion stands for one second.
 */
package com.quaratia.kuji.camera.fujicam.camerafx.core;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.SoundPool;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.quaratia.kuji.camera.fujicam.camerafx.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSoundPool;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CameraHelpersTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final ShadowLooper looper = shadowOf(Looper.getMainLooper());
    /**
     * Counts finish callbacks across the whole test, so a stopped countdown can be shown not to
     * report.
     */
    private int finished;

    private String tick(TextView label) {
        looper.idleFor(1, TimeUnit.SECONDS);
        // Any non-visible state reads as "gone", so a sequence of ticks can be compared as one
        // string.
        return label.getVisibility() == View.VISIBLE ? label.getText().toString() : "gone";
    }

    @Test
    public void shutterCountdownTicksThenHidesAndTellsAndStopCancels() {
        TextView label = new TextView(app);
        ShutterCountdown countdown = new ShutterCountdown(label, 3);
        countdown.setFinishListener(new ShutterCountdown.FinishListener() {
            public void onFinished(ShutterCountdown sender) { finished++; }
        });
        ShadowChoreographer.setPaused(true);
        countdown.start();
        // idle runs the pending start work without advancing time, so the first value shown is the
        // full count of 3.
        looper.idle();
        assertEquals("3", label.getText().toString());
        // From 3, three one-second ticks show 2, then 1, then hide the label, and the finish
        // listener fires once at the end.
        assertEquals("2 1 gone", tick(label) + " " + tick(label) + " " + tick(label));
        assertEquals(1, finished);
        countdown.start();
        tick(label);
        // Stops a second run one second in; after five more seconds the label stays hidden and
        // finished is still 1.
        countdown.stop();
        looper.idleFor(5, TimeUnit.SECONDS);
        assertEquals("gone", tick(label));
        assertEquals(1, finished);
    }

    @Test
    public void soundPlayerLoadsItsFiveSoundsAndStaysSilent() {
        SoundPlayer player = SoundPlayer.getInstance(app);
        // The pool is a private field, so it is read by reflection to reach its shadow.
        ShadowSoundPool pool = shadowOf((SoundPool) ReflectionHelpers.getField(player, "soundPool"));
        for (int raw : new int[]{R.raw.flash_sound, R.raw.shutter_sound, R.raw.load_film, R.raw.wind, R.raw.wind_ready}) {
            // Marks all five raw sounds as loaded, so the shutter sound stays silent even though
            // it is ready to play.
            pool.notifyResourceLoaded(raw, true);
        }
        player.playShutter();
        assertFalse(pool.wasResourcePlayed(R.raw.shutter_sound));
    }

    @Test
    public void photoUtilsHelpersWorkAsTheirCommentsSay() throws Exception {
        // 3723000 ms is 1 h 2 min 3 s; hours are not capped at two digits, so 360000000 ms shows
        // as 100.
        assertEquals("01: 02: 03", PhotoUtils.formatDuration(3723000));
        assertEquals("100: 00: 00", PhotoUtils.formatDuration(360000000L));
        // Each result lands within 180 of the reference by adding or subtracting 360: 370 near 725
        // gives 730, 350 near 0 gives -10, and 350 near 725 gives 710.
        assertEquals(730, (int) PhotoUtils.normalizeAngle(370, 725));
        assertEquals(-10, (int) PhotoUtils.normalizeAngle(350, 0));
        assertEquals(710, (int) PhotoUtils.normalizeAngle(350, 725));
        assertEquals(1000 + 3600000L, PhotoUtils.addHourFrom(1000).getTimeInMillis());
        String stamp = PhotoUtils.currentTimestamp();
        // Expects a four-digit year followed by five two-digit fields, each joined by a hyphen.
        assertTrue(stamp.matches("\\d{4}(-\\d\\d){5}"));
        Bitmap bitmap = Bitmap.createBitmap(20, 10, Bitmap.Config.ARGB_8888);
        // Both saves land in the same folder, and the true flag adds _developed before .jpg.
        File plain = PhotoUtils.saveBitmap(app, stamp, bitmap, false);
        File developed = PhotoUtils.saveJpeg(app, stamp, new byte[]{1, 2}, true);
        assertEquals("KUJICAM_" + stamp + ".jpg KUJICAM_" + stamp + "_developed.jpg", plain.getName() + " " + developed.getName());
        assertEquals(developed.getParentFile(), plain.getParentFile());
        // Decoding the file back proves it holds the 20 px wide bitmap, not just a name.
        assertEquals(20, BitmapFactory.decodeFile(plain.getPath()).getWidth());
        File copy = PhotoUtils.exportToGallery(plain);
        assertEquals("KujiCam/" + plain.getName(), copy.getParentFile().getName() + "/" + copy.getName());
        // The gallery copy sits in a KujiCam folder under the same name and is byte-for-byte
        // identical.
        assertArrayEquals(Files.readAllBytes(plain.toPath()), Files.readAllBytes(copy.toPath()));
        TextView label = new TextView(app);
        final int[] reads = new int[1];
        // The supplier is read each time the label refreshes; over five seconds of a 2500 ms
        // countdown it is read at least twice, and the label shows the latest read.
        PhotoUtils.startCountdown(null, label, 2500, new Supplier<String>() {
            public String get() { return "left " + ++reads[0]; }
        });
        looper.idleFor(5, TimeUnit.SECONDS);
        assertEquals("left " + reads[0], label.getText().toString());
        assertTrue(reads[0] >= 2);
    }
}
