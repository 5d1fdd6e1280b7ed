package com.quaratia.kuji.camera.fujicam.camerafx.core;

import android.content.Context;

import com.quaratia.kuji.camera.fujicam.camerafx.model.Picture;
import com.quaratia.kuji.camera.fujicam.camerafx.data.model.CropSettings;

import io.realm.ab;
import io.realm.ad;
import io.realm.p;
import io.realm.s;

/**
 * Holds one p instance and wraps Picture and CropSettings reads and writes.
 */
public class PictureRepository {

    private p realm;

    private s realmConfig;

    public PictureRepository(Context context)  {
        p.a(context);
        s config = buildConfig();
        p.c(config);
        realm = p.n();
    }

    public PictureRepository forDefaultRealm() {
        return new PictureRepository(p.b(buildConfig()));
    }

    /**
     * Built once and cached in realmConfig; forDefaultRealm and reopen reuse that same object.
     */
    private s buildConfig() {
        if (realmConfig == null) {
            realmConfig = new s.a_2()
                    .a(10L)
                    .a(new SchemaMigration())
                    .a();
        }
        return realmConfig;
    }

    public PictureRepository(p realm) {
        this.realm = realm;
    }

    public ab<Picture> getPictures() {
        return realm.a(Picture.class)
                .a("creationDate", ad.DESCENDING);
    }

    public void close() {
        realm.close();
    }

    public void savePicture(Picture picture) {
        realm.b();
        Picture worldClone = realm.b(picture);
        realm.c();
    }

    public void saveSettings(CropSettings settings) {
        realm.b();
        realm.b(settings);
        realm.c();
    }

    /**
     * The callback runs between b() and c(); if it throws, c() is never reached.
     */
    public void executeTransaction(VoidCallback cb) {
        realm.b();
        cb.onDone();
        realm.c();
    }

    /**
     * An unknown id does nothing, and b()/c() are not called.
     */
    public void deletePicture(Long id) {
        Picture pic = realm.a(Picture.class).a("id", id).a();
        if (pic != null) {
            realm.b();
            pic.aq();
            realm.c();
        }
    }

    /**
     * Returns 1234567890L when a("id") yields null, otherwise one above that value. The id is not
     * reserved, so two calls before a save return the same number.
     */
    public synchronized Long nextId() {
        Number n = realm.a(Picture.class).a("id");
        if (n == null) {
            return 1234567890L;
        } else {
            return n.longValue() + 1;
        }
    }

    public boolean isOpen() {
        return !realm.k();
    }

    public void reopen() {
        realm = p.b(buildConfig());
    }

    public p getRealm() {
        return realm;
    }

    public Picture getPicture(Long id) {
        return realm.a(Picture.class).a("id", id).a();
    }

    public CropSettings getSettings(Long id) {
        return realm.a(CropSettings.class).a("id", id).a();
    }
}
