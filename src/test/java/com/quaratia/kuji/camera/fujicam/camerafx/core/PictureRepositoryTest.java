/*
 * Exercises PictureRepository against a real Realm store under Robolectric: saving and reading
 * pictures and crop settings, newest-first listing, live results, migration from schema version 0,
 * and export through a file provider. Several tests open a second repository with forDefaultRealm
 * to show that both instances see one store. Each test closes every instance it opens, and some
 * open a fresh repository afterwards to prove the writes were committed.
 */
package com.quaratia.kuji.camera.fujicam.camerafx.core;

import android.app.Application;
import android.net.Uri;

import com.quaratia.kuji.camera.fujicam.camerafx.data.model.CropSettings;
import com.quaratia.kuji.camera.fujicam.camerafx.main.MainActivity;
import com.quaratia.kuji.camera.fujicam.camerafx.model.Picture;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import io.realm.DynamicRealm;
import io.realm.Realm;
import io.realm.RealmConfiguration;
import io.realm.RealmMigration;
import io.realm.RealmResults;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

@RunWith(RobolectricTestRunner.class)
public class PictureRepositoryTest {

    private final Application app = RuntimeEnvironment.getApplication();

    private static Picture picture(long id, long created, String thumb) {
        // The taken date is always 5 ms before the created date, so picture(x, 2000, ...) reads
        // back a taken date of 1995.
        return new Picture(id, "/f" + id, "/o" + id, thumb, new Date(created), new Date(created - 5));
    }

    private static List<Long> ids(RealmResults<Picture> results) {
        List<Long> ids = new ArrayList<>();
        for (Picture picture : results) {
            ids.add(picture.getId());
        }
        return ids;
    }

    // Open, save, read back, newest first, next id, unknown delete, second instance sees the data.
    @Test
    public void savesReadsListsNewestFirstAndCountsIds() {
        PictureRepository repository = new PictureRepository(app);
        // An empty store starts ids at 1234567890; after 1234567890 and 1234567891 are saved the
        // next id is 1234567892, and the small id 5 does not lower it.
        assertEquals(Long.valueOf(1234567890L), repository.nextId());
        repository.savePicture(picture(1234567890L, 2000, "/t"));
        repository.savePicture(picture(1234567891L, 3000, "/t1"));
        repository.savePicture(picture(5L, 1000, null));

        Picture read = repository.getPicture(1234567890L);
        assertEquals("/f1234567890", read.getFilePath());
        assertEquals("/o1234567890", read.getOriginalPath());
        assertEquals("/t", read.getThumbnailPath());
        assertEquals(new Date(2000), read.getCreatedDate());
        assertEquals(new Date(1995), read.getTakenDate());
        assertNull(repository.getPicture(99L));
        assertEquals(Long.valueOf(1234567892L), repository.nextId());

        // Saving id 5 again replaces the record instead of adding one; its created date moves to
        // 4000, which puts it first while the count stays at 3.
        repository.savePicture(picture(5L, 4000, null));
        PictureRepository background = repository.forDefaultRealm();
        assertEquals("[5, 1234567891, 1234567890]", ids(background.getPictures()).toString());
        // Deleting an unknown id removes nothing and throws nothing.
        background.deletePicture(77L);
        assertEquals(3, repository.getPictures().size());
        background.close();
        // A closed repository can be reopened and still reads the stored data.
        background.reopen();
        assertEquals(3, background.getPictures().size());
        background.close();
        // Closing the second instance leaves the first one open, so each instance tracks its own
        // open state.
        assertTrue(repository.isOpen());
        repository.close();
        assertTrue(!repository.isOpen());
    }

    // One results object (as PictureListFragment keeps) follows inserts and deletes from any instance.
    @Test
    public void resultsFollowInsertsAndDeletes() {
        PictureRepository repository = new PictureRepository(app);
        // These results are fetched once and update in place; no new query runs after the writes
        // below.
        RealmResults<Picture> results = repository.getPictures();
        assertEquals(0, results.size());
        repository.savePicture(picture(1L, 1000, null));
        PictureRepository background = repository.forDefaultRealm();
        background.savePicture(picture(2L, 2000, null));
        assertEquals(2, results.size());
        assertEquals(Long.valueOf(2L), results.get(0).getId());

        // Index 1 is the older picture, id 1, because results are sorted newest first.
        final Picture first = results.get(1);
        // deleteRecord on a managed object must run inside a write transaction, which
        // executeTransaction provides.
        repository.executeTransaction(new VoidCallback() {
            @Override
            public void onDone() {
                first.deleteRecord();
            }
        });
        assertEquals("[2]", ids(results).toString());
        background.deletePicture(2L);
        assertEquals(0, results.size());
        background.close();
        repository.close();
    }

    // Settings under the picture id and its negation, changed and deleted in transactions, kept across a new repository.
    @Test
    public void settingsAndPicturesOutliveTheRepository() {
        PictureRepository repository = new PictureRepository(app);
        repository.savePicture(picture(42L, 1000, "/t"));
        CropSettings crop = new CropSettings();
        // Settings are keyed by picture id, so the records under -42 and 42 are separate and can
        // be changed or deleted independently.
        crop.setPictureId(-42L);
        crop.setFilter("film");
        crop.setRotation(90);
        repository.saveSettings(crop);
        // The copy constructor carries the filter and rotation over; only the key is changed
        // before saving.
        CropSettings edit = new CropSettings(crop);
        edit.setPictureId(42L);
        repository.saveSettings(edit);

        final CropSettings stored = repository.getSettings(-42L);
        assertEquals(Integer.valueOf(90), stored.getRotation());
        // getSettings returns a managed object, so a setter inside a transaction writes to the
        // store without calling saveSettings again.
        repository.executeTransaction(new VoidCallback() {
            @Override
            public void onDone() {
                stored.setFilter("changed");
            }
        });
        final PictureRepository background = repository.forDefaultRealm();
        background.executeTransaction(new VoidCallback() {
            @Override
            public void onDone() {
                // One transaction on the second instance both stamps the picture and deletes the
                // settings under 42, and the record under -42 is untouched.
                background.getPicture(42L).setModifiedDate(new Date());
                background.getSettings(42L).deleteRecord();
            }
        });
        background.close();
        repository.close();

        // A fresh repository sees every change, which shows the writes were committed and not held
        // only by the closed instances.
        repository = new PictureRepository(app);
        assertEquals("changed", repository.getSettings(-42L).getFilter());
        assertEquals(Integer.valueOf(90), repository.getSettings(-42L).getRotation());
        assertNull(repository.getSettings(42L));
        assertEquals("/f42", repository.getPicture(42L).getFilePath());
        repository.close();
    }

    // A store written at version 0 passes every SchemaMigration step once when the app (version 10) opens it, and not again.
    @Test
    public void migratesAStoreWrittenAtVersionZero() {
        // Writes with Realm directly at schema version 0, bypassing the repository, to leave a
        // store in the old format.
        Realm.init(app);
        Realm old = Realm.getInstance(new RealmConfiguration.Builder().schemaVersion(0L).build());
        old.beginTransaction();
        old.copyToRealmOrUpdate(picture(3L, 1000, "/old-thumb"));
        old.commitTransaction();
        old.close();

        PictureRepository repository = new PictureRepository(app);
        Picture migrated = repository.getPicture(3L);
        // After migration the old thumbnail path is gone, while the original path and the taken
        // date (1000 minus 5) survive.
        assertNull(migrated.getThumbnailPath());
        assertEquals("/o3", migrated.getOriginalPath());
        assertEquals(new Date(995), migrated.getTakenDate());
        CropSettings settings = new CropSettings();
        settings.setPictureId(-3L);
        // Writing and reading back a settings scale and a thumbnail after migration shows the
        // migrated schema accepts both.
        settings.setDateStampScale(1.5f);
        repository.saveSettings(settings);
        repository.savePicture(picture(4L, 2000, "/new-thumb"));
        repository.close();

        repository = new PictureRepository(app);
        assertEquals("/new-thumb", repository.getPicture(4L).getThumbnailPath());
        assertEquals(Float.valueOf(1.5f), repository.getSettings(-3L).getDateStampScale());
        repository.close();
        // Opening at version 10 with a migration that fails the test proves the stored version is
        // already 10, so no step runs a second time.
        Realm.getInstance(new RealmConfiguration.Builder().schemaVersion(10L).migration(new RealmMigration() {
            @Override
            public void migrate(DynamicRealm stored, long oldVersion, long newVersion) {
                fail("migrated again from " + oldVersion);
            }
        }).build()).close();
    }

    // exportRealm writes export.realm in the external cache dir; read through its uri it restores the store.
    @Test
    public void exportWritesAReadableCopy() throws Exception {
        // setup drives the activity through create, start and resume, so its repository is open
        // before the save.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        activity.repository.savePicture(picture(8L, 1000, "/t8"));
        // The uri goes through the app's file provider, and the file it names is export.realm in
        // the external cache dir.
        Uri uri = PhotoUtils.exportRealm(activity.repository.getRealm(), activity);
        assertEquals("com.quaratia.kuji.camera.fujicam.camerafx.GenericFileProvider", uri.getAuthority());
        assertTrue(new File(activity.getExternalCacheDir(), "export.realm").isFile());
        // Deleting after the export shows the export is a snapshot; the restored copy below still
        // holds id 8.
        activity.repository.deletePicture(8L);
        assertNull(activity.repository.getPicture(8L));
        // Ends the activity before its store file is overwritten below.
        controller.pause().stop().destroy();

        InputStream in = app.getContentResolver().openInputStream(uri);
        OutputStream out = new FileOutputStream(new File(app.getFilesDir(), "default.realm"));
        byte[] buffer = new byte[8192];
        // Copies the exported bytes over default.realm by reading the uri through the content
        // resolver, and stops once read returns no more bytes.
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        in.close();
        out.close();
        PictureRepository repository = new PictureRepository(app);
        // The restored store holds id 8 again, so the export captured it before the delete.
        assertNotNull(repository.getPicture(8L));
        assertEquals("/t8", repository.getPicture(8L).getThumbnailPath());
        repository.close();
    }
}
