// Stand-in for the database library's configuration and its builder: store file, schema version, migration.
package io.realm;

import java.io.File;

public class RealmConfiguration {

    final File file;
    final long version;
    final RealmMigration migration;

    private RealmConfiguration(File file, long version, RealmMigration migration) {
        this.file = file;
        this.version = version;
        this.migration = migration;
    }

    /** Stand-in for the configuration builder. */
    public static class Builder {

        private long version;
        private RealmMigration migration;

        /** Schema version. */
        public Builder schemaVersion(long version) {
            this.version = version;
            return this;
        }

        /** Migration run when stored data has an older version. */
        public Builder migration(RealmMigration migration) {
            this.migration = migration;
            return this;
        }

        /** Builds the configuration for default.realm in the app's files dir (Realm.init must have run). */
        public RealmConfiguration build() {
            // Checked at build here; Realm checks when the Builder is created, so a Builder made
            // before init throws there.
            if (Realm.filesDir == null) {
                throw new IllegalStateException("Realm.init(Context) must be called first");
            }
            return new RealmConfiguration(new File(Realm.filesDir, "default.realm"), version, migration);
        }
    }
}
