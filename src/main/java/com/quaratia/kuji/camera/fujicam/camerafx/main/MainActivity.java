/*
 * Shows two buttons over the gallery layout's fragment container. One starts GalleryActivity; the
 * other opens the details of the repository's first picture as a fragment in that container. A
 * back stack listener hides the buttons while any fragment screen is stacked and shows them again
 * when the stack empties. saveCapturedPicture is a static pipeline for a captured bitmap: it saves
 * the original, develops a copy, saves the result and a thumbnail, writes a software tag, then
 * stores the Picture record and runs the callback.
 */
package com.quaratia.kuji.camera.fujicam.camerafx.main;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.location.Location;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.quaratia.kuji.camera.fujicam.camerafx.R;
import com.quaratia.kuji.camera.fujicam.camerafx.core.PhotoUtils;
import com.quaratia.kuji.camera.fujicam.camerafx.core.PictureRepository;
import com.quaratia.kuji.camera.fujicam.camerafx.core.VoidCallback;
import com.quaratia.kuji.camera.fujicam.camerafx.main.details.PictureDetailsFragment;
import com.quaratia.kuji.camera.fujicam.camerafx.model.Picture;

import java.io.File;
import java.io.IOException;
import java.util.Date;

import io.realm.RealmResults;

/**
 * The start screen. The camera of the full app is not part of this build: the screen opens the
 * gallery, or the details of the newest stored picture in its fragment container.
 */
public class MainActivity extends BaseActivity {

    /**
     * Kept so updateStartButtons can toggle the buttons' visibility rather than remove them.
     */
    private View startButtons;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gallery);

        LinearLayout buttons = new LinearLayout(this);
        buttons.setOrientation(LinearLayout.VERTICAL);
        buttons.setGravity(Gravity.CENTER);

        Button gallery = new Button(this);
        gallery.setText(R.string.main_open_gallery);
        gallery.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(MainActivity.this, GalleryActivity.class));
            }
        });
        buttons.addView(gallery);

        Button newest = new Button(this);
        newest.setText(R.string.main_open_newest);
        newest.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openNewestPicture();
            }
        });
        buttons.addView(newest);

        FrameLayout container = (FrameLayout) findViewById(R.id.main_content_fragment_layout);
        // The buttons fill the container; fragments shown later are stacked above them in the same
        // container.
        container.addView(buttons, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        startButtons = buttons;

        // The buttons show only while no screen is open above them.
        getSupportFragmentManager().addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
            @Override
            public void onBackStackChanged() {
                updateStartButtons();
            }
        });
        // Also called once here, because the listener fires only on changes. After a restore with
        // fragments still on the back stack, this hides the buttons at once.
        updateStartButtons();
    }

    private void updateStartButtons() {
        boolean screenOpen = getSupportFragmentManager().getBackStackEntryCount() > 0;
        startButtons.setVisibility(screenOpen ? View.GONE : View.VISIBLE);
    }

    private void openNewestPicture() {
        RealmResults<Picture> pictures = repository.getPictures();
        // With no stored pictures only a toast appears, and no screen opens.
        if (pictures.size() == 0) {
            Toast.makeText(this, R.string.main_no_pictures, Toast.LENGTH_SHORT).show();
        } else {
            // Added to the back stack so that back closes the details, and the listener then
            // brings the buttons back.
            showFragment(PictureDetailsFragment.newInstance(pictures.get(0)), true);
        }
    }

    /**
     * Stores a picture: the original, a developed copy (FilterHelper.applyFilters with the
     * settings' film), a thumbnail of it next to it, and the Picture record. Runs the callback
     * when done. Meant for a background thread.
     */
    public static void saveCapturedPicture(Bitmap bitmap, Context context, PictureRepository repository,
                                           Location location, VoidCallback callback, Date date) {
        String timestamp = PhotoUtils.currentTimestamp();
        // All three files share this timestamp, which ties their names together. The last argument
        // is false for the original here and true for the developed copy below.
        File originalFile = PhotoUtils.saveBitmap(context, timestamp, bitmap, false);

        // The id is taken before developing because applyFilters receives it, and the same id goes
        // into the record.
        Long id = repository.nextId();
        // applyFilters recycles its input, so it gets a copy.
        Bitmap developed = FilterHelper.applyFilters(context, bitmap.copy(Bitmap.Config.ARGB_8888, true), date, repository, id);
        File developedFile = PhotoUtils.saveBitmap(context, timestamp, developed, true);

        // The thumbnail is made from the developed bitmap with 400 as the size argument, then
        // saved beside the developed file as KUJICAM_<timestamp>_thumbnail.jpg.
        Bitmap thumbnail = FilterHelper.scaleBitmapDown(developed, 400);
        File thumbnailFile = PhotoUtils.saveBitmapToFile(
                new File(developedFile.getParentFile(), "KUJICAM_" + timestamp + "_thumbnail.jpg").getPath(), thumbnail);

        try {
            // A failed tag write is only logged; the picture is still recorded.
            PhotoUtils.writeSoftwareTag(developedFile, context, location);
        } catch (IOException e) {
            e.printStackTrace();
        }

        Date now = new Date();
        // A null date makes the record's creation time serve as the picture date as well.
        repository.savePicture(new Picture(id, developedFile.getPath(), originalFile.getPath(),
                thumbnailFile.getPath(), now, date != null ? date : now));

        // The identity check keeps one bitmap from being recycled twice when the thumbnail is the
        // developed bitmap itself. The caller's bitmap is not recycled here.
        if (thumbnail != developed) {
            thumbnail.recycle();
        }
        developed.recycle();

        // The callback runs last, on the calling thread, after the record is saved and the bitmaps
        // are freed.
        if (callback != null) {
            callback.onDone();
        }
    }
}
