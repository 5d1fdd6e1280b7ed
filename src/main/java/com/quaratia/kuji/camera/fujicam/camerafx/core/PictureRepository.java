package com.quaratia.kuji.camera.fujicam.camerafx.core;

import android.content.Context;

import com.quaratia.kuji.camera.fujicam.camerafx.model.Picture;
import com.quaratia.kuji.camera.fujicam.camerafx.data.model.CropSettings;

import io.realm.Realm;
import io.realm.RealmConfiguration;
import io.realm.RealmResults;
import io.realm.Sort;

/**
 * Holds one Realm instance and wraps Picture and CropSettings reads and writes.
 */
public class PictureRepository {

    private Realm realm;

    private RealmConfiguration realmConfig;

    public PictureRepository(Context context)  {
        Realm.init(context);
        Realm.setDefaultConfiguration(buildConfig());
        realm = Realm.getDefaultInstance();
    }

    public PictureRepository forDefaultRealm() {
        return new PictureRepository(Realm.getInstance(buildConfig()));
    }

    /**
     * Built once and cached in realmConfig; forDefaultRealm and reopen reuse that same object.
     */
    private RealmConfiguration buildConfig() {
        if (realmConfig == null) {
            realmConfig = new RealmConfiguration.Builder()
                    .schemaVersion(10L)
                    .migration(new SchemaMigration())
                    .build();
        }
        return realmConfig;
    }

    public PictureRepository(Realm realm) {
        this.realm = realm;
    }

    public RealmResults<Picture> getPictures() {
        return realm.where(Picture.class)
                .findAllSorted("creationDate", Sort.DESCENDING);
    }

    public void close() {
        realm.close();
    }

    public void savePicture(Picture picture) {
        realm.beginTransaction();
        realm.copyToRealmOrUpdate(picture);
        realm.commitTransaction();
    }

    public void saveSettings(CropSettings settings) {
        realm.beginTransaction();
        realm.copyToRealmOrUpdate(settings);
        realm.commitTransaction();
    }

    /**
     * The callback runs between beginTransaction() and commitTransaction(); if it throws, the commit is never reached.
     */
    public void executeTransaction(VoidCallback callback) {
        realm.beginTransaction();
        callback.onDone();
        realm.commitTransaction();
    }

    /**
     * An unknown id does nothing, and no transaction is begun.
     */
    public void deletePicture(Long id) {
        Picture picture = realm.where(Picture.class).equalTo("id", id).findFirst();
        if (picture != null) {
            realm.beginTransaction();
            picture.deleteFromRealm();
            realm.commitTransaction();
        }
    }

    /**
     * Returns 1234567890L when max("id") yields null, otherwise one above that value. The id is not
     * reserved, so two calls before a save return the same number.
     */
    public synchronized Long nextId() {
        Number maxId = realm.where(Picture.class).max("id");
        if (maxId == null) {
            return 1234567890L;
        } else {
            return maxId.longValue() + 1;
        }
    }

    public boolean isOpen() {
        return !realm.isClosed();
    }

    public void reopen() {
        realm = Realm.getInstance(buildConfig());
    }

    public Realm getRealm() {
        return realm;
    }

    public Picture getPicture(Long id) {
        return realm.where(Picture.class).equalTo("id", id).findFirst();
    }

    public CropSettings getSettings(Long id) {
        return realm.where(CropSettings.class).equalTo("id", id).findFirst();
    }
}
