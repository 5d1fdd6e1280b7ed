package com.quaratia.kuji.camera.fujicam.camerafx.core;

import io.realm.ac;
import io.realm.u;
import io.realm.y;

import java.util.Date;

/**
 * Upgrades stored data step by step from oldVersion.
 */
public class SchemaMigration implements u {

    @Override
    public void a(io.realm.b_2 bnc, long oldVersion, long newVersion) {
        ac schema = bnc.l();

        // Each block ends by incrementing oldVersion, so later blocks run in turn. For example,
        // data at version 3 passes blocks 3 through 9 in order. Keep this order and append new
        // steps at the end with the next number.
        if (oldVersion == 0) {
            schema.a("Picture")
                    .b("thumbnailUrl", String.class)
                    .b(new y.b_2() {
                        @Override
                        public void a(io.realm.c obj) {
                            // Existing Picture objects get null for the new thumbnailUrl.
                            obj.a("thumbnailUrl", (Object) null);
                        }
                    });
            oldVersion++;
        }

        if (oldVersion == 1) {
            // Sets up PictureSettings with id as PRIMARY_KEY. Field names here, including plural
            // ones like highlightsValues, must stay spelled as stored.
            schema.b("PictureSettings")
                    .b("id", Integer.class, io.realm.d.PRIMARY_KEY)
                    .b("cropTop", Integer.class)
                    .b("cropBottom", Integer.class)
                    .b("cropRight", Integer.class)
                    .b("cropLeft", Integer.class)
                    .b("filterIndex", Integer.class)
                    .b("filterAlpha", Integer.class)
                    .b("grainIndex", Integer.class)
                    .b("grainAlpha", Integer.class)
                    .b("colorFilterIndex", Integer.class)
                    .b("colorFilterAlpha", Integer.class)
                    .b("dateStampIndex", Integer.class)
                    .b("dateStampAtBottom", Boolean.class);
            oldVersion++;
        }

        if (oldVersion == 2) {
            schema.a("PictureSettings")
                    .b("brightnessValue", Integer.class)
                    .b("contrastValue", Integer.class)
                    .b("saturationValue", Integer.class)
                    .b("shadowsValue", Integer.class)
                    .b("highlightsValues", Integer.class)
                    .b("noiseValues", Integer.class)
                    .b("vignetteValues", Integer.class)
                    .b("effect3d", Integer.class);
            oldVersion++;
        }

        if (oldVersion == 3) {
            schema.a("PictureSettings")
                    .b("dateStampRotation", Integer.class)
                    .b("dateStampScale", Float.class);
            oldVersion++;
        }

        if (oldVersion == 4) {
            schema.a("PictureSettings")
                    .b("filterId", String.class)
                    .b("grainId", String.class);
            oldVersion++;
        }

        if (oldVersion == 5) {
            schema.a("Picture")
                    .b("photoDate", Date.class);
            oldVersion++;
        }

        if (oldVersion == 6) {
            schema.a("PictureSettings")
                    .b("customDateStamp", Long.class);
            oldVersion++;
        }

        if (oldVersion == 7) {
            schema.a("PictureSettings")
                    .b("actualCropX", Integer.class)
                    .b("actualCropY", Integer.class)
                    .b("actualCropHeight", Integer.class)
                    .b("actualCropWidth", Integer.class);
            oldVersion++;
        }

        if (oldVersion == 8) {
            schema.a("PictureSettings")
                    .b("filterNewId", String.class)
                    .b("lightleakIndex", Integer.class)
                    .b("lightleakId", String.class)
                    .b("lightleakAlpha", Integer.class);
            oldVersion++;
        }

        if (oldVersion == 9) {
            schema.a("PictureSettings")
                    .b("rotationDegree", Integer.class)
                    .c("lightleakIndex");
            oldVersion++;
        }

    }

    /**
     * Every instance compares equal and shares one hash, so configurations holding separate
     * SchemaMigration objects still match.
     */
    @Override
    public int hashCode() {
        return 37;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof SchemaMigration;
    }
}
