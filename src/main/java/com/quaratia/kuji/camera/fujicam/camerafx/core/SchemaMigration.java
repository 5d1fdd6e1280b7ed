/*
 * Upgrades the stored Realm schema one version at a time, from whatever version is on disk up to
 * 10, the version PictureRepository configures. Each block checks oldVersion, applies one step and
 * increments it. The blocks must therefore stay in ascending order, and a database at version N
 * passes through every later block in the same call. A later schema change needs its own block
 * after the last one, together with a higher schema version.
 */
package com.quaratia.kuji.camera.fujicam.camerafx.core;

import io.realm.DynamicRealm;
import io.realm.DynamicRealmObject;
import io.realm.FieldAttribute;
import io.realm.RealmMigration;
import io.realm.RealmObjectSchema;
import io.realm.RealmSchema;

import java.util.Date;

public class SchemaMigration implements RealmMigration {

    @Override
    public void migrate(DynamicRealm realm, long oldVersion, long newVersion) {
        RealmSchema schema = realm.getSchema();

        if (oldVersion == 0) {
            // Existing Picture rows get thumbnailUrl set explicitly to null.
            schema.get("Picture")
                    .addField("thumbnailUrl", String.class)
                    .transform(new RealmObjectSchema.Function() {
                        @Override
                        public void apply(DynamicRealmObject picture) {
                            picture.set("thumbnailUrl", null);
                        }
                    });
            oldVersion++;
        }

        if (oldVersion == 1) {
            // PictureSettings is created with an Integer primary key id, and every field added to
            // it here and in later steps is a nullable boxed or String type.
            schema.create("PictureSettings")
                    .addField("id", Integer.class, FieldAttribute.PRIMARY_KEY)
                    .addField("cropTop", Integer.class)
                    .addField("cropBottom", Integer.class)
                    .addField("cropRight", Integer.class)
                    .addField("cropLeft", Integer.class)
                    .addField("filterIndex", Integer.class)
                    .addField("filterAlpha", Integer.class)
                    .addField("grainIndex", Integer.class)
                    .addField("grainAlpha", Integer.class)
                    .addField("colorFilterIndex", Integer.class)
                    .addField("colorFilterAlpha", Integer.class)
                    .addField("dateStampIndex", Integer.class)
                    .addField("dateStampAtBottom", Boolean.class);
            oldVersion++;
        }

        if (oldVersion == 2) {
            schema.get("PictureSettings")
                    .addField("brightnessValue", Integer.class)
                    .addField("contrastValue", Integer.class)
                    .addField("saturationValue", Integer.class)
                    .addField("shadowsValue", Integer.class)
                    .addField("highlightsValues", Integer.class)
                    .addField("noiseValues", Integer.class)
                    .addField("vignetteValues", Integer.class)
                    .addField("effect3d", Integer.class);
            oldVersion++;
        }

        if (oldVersion == 3) {
            schema.get("PictureSettings")
                    .addField("dateStampRotation", Integer.class)
                    .addField("dateStampScale", Float.class);
            oldVersion++;
        }

        // filterId and grainId are String ids added alongside the Integer filterIndex and
        // grainIndex from the earlier step.
        if (oldVersion == 4) {
            schema.get("PictureSettings")
                    .addField("filterId", String.class)
                    .addField("grainId", String.class);
            oldVersion++;
        }

        if (oldVersion == 5) {
            schema.get("Picture")
                    .addField("photoDate", Date.class);
            oldVersion++;
        }

        if (oldVersion == 6) {
            schema.get("PictureSettings")
                    .addField("customDateStamp", Long.class);
            oldVersion++;
        }

        if (oldVersion == 7) {
            schema.get("PictureSettings")
                    .addField("actualCropX", Integer.class)
                    .addField("actualCropY", Integer.class)
                    .addField("actualCropHeight", Integer.class)
                    .addField("actualCropWidth", Integer.class);
            oldVersion++;
        }

        if (oldVersion == 8) {
            schema.get("PictureSettings")
                    .addField("filterNewId", String.class)
                    .addField("lightleakIndex", Integer.class)
                    .addField("lightleakId", String.class)
                    .addField("lightleakAlpha", Integer.class);
            oldVersion++;
        }

        if (oldVersion == 9) {
            // lightleakIndex, added in the previous step, is removed here, so an upgraded database
            // keeps only lightleakId and lightleakAlpha for light leaks.
            schema.get("PictureSettings")
                    .addField("rotationDegree", Integer.class)
                    .removeField("lightleakIndex");
            oldVersion++;
        }

    }

    /**
     * Every SchemaMigration hashes to the same value and equals any other, so configurations built
     * with separate instances, such as the one each PictureRepository builds, compare equal. Realm
     * rejects opening one file with configurations that differ.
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
