/*
 * Walks the app's start path the way a device would. It resolves the launcher activity through the
 * package manager, starts it, and then starts whatever each screen launches next, saving a
 * screenshot of each one. The chain runs from splash to main to the gallery, which opens when the
 * button whose text matches a string resource is clicked. start builds each activity from the
 * recorded intent's component class, so the test follows the intents the app really sends.
 */
package com.quaratia.kuji.camera.fujicam.camerafx.host;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.quaratia.kuji.camera.fujicam.camerafx.R;
import com.quaratia.kuji.camera.fujicam.camerafx.main.GalleryActivity;
import com.quaratia.kuji.camera.fujicam.camerafx.main.MainActivity;
import com.quaratia.kuji.camera.fujicam.camerafx.main.SplashActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The README's start command: starts the manifest's launcher as the launcher would, follows the
 * activities it starts, and writes a PNG of each screen it reaches under target/screens.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void startsFromTheLauncherAndOpensTheGallery() throws Exception {
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        List<ResolveInfo> launchers = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(launch, 0);
        // Only the first match is checked, and it must be the splash activity.
        assertEquals(SplashActivity.class.getName(), launchers.get(0).activityInfo.name);

        Activity splash = start(launch.setClassName(RuntimeEnvironment.getApplication(), launchers.get(0).activityInfo.name), "1-splash");
        // Splash finishes itself after launching main, so main's intent is read from the splash
        // shadow's record of started activities.
        assertTrue(splash.isFinishing());

        Activity main = start(shadowOf(splash).getNextStartedActivity(), "2-main");
        assertTrue(main instanceof MainActivity);

        // Found by visible text rather than id, so the test clicks the button a user would read.
        View galleryButton = find(main.getWindow().getDecorView(), main.getString(R.string.main_open_gallery));
        galleryButton.performClick();
        Activity gallery = start(shadowOf(main).getNextStartedActivity(), "3-gallery");
        assertTrue(gallery instanceof GalleryActivity);
        RecyclerView grid = (RecyclerView) gallery.findViewById(R.id.recycler_view);
        // A fresh install has no pictures, so the gallery grid starts empty.
        assertEquals(0, grid.getAdapter().getItemCount());
    }

    @SuppressWarnings("unchecked")
    private static Activity start(Intent intent, String name) throws Exception {
        // The class comes from the intent's component, so only intents that name their target can
        // be followed.
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        Activity activity = Robolectric.buildActivity(type, intent).setup().get();
        View root = activity.getWindow().getDecorView();
        int w = 720, h = 1280;
        // Measures and lays out at a fixed 720x1280, so every screenshot has the same size.
        root.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, w, h);
        Bitmap shot = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(shot));
        File file = new File("target/screens/" + name + ".png");
        // Creates target/screens if it is missing; the path is relative to the test's working
        // directory.
        file.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(file);
        shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        System.out.println("Screen " + type.getSimpleName() + ": " + file.getAbsolutePath());
        return activity;
    }

    private static View find(View view, String text) {
        // contentEquals compares the string with the CharSequence character by character, so
        // styled text with the same letters still matches.
        if (view instanceof android.widget.TextView && text.contentEquals(((android.widget.TextView) view).getText())) {
            return view;
        }
        // Searches depth-first and returns the first match in child order, or null when no view's
        // text matches.
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = find(group.getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
