// Stand-in for the database library's configuration (io.realm.s) and its builder (s.a_2): store file, schema version, migration.
package io.realm;

import java.io.File;

public class s {

    final File file;
    final long version;
    final u migration;

    private s(File file, long version, u migration) {
        this.file = file;
        this.version = version;
        this.migration = migration;
    }

    /** Stand-in for the configuration builder. */
    public static class a_2 {

        private long version;
        private u migration;

        /** Schema version. */
        public a_2 a(long version) {
            this.version = version;
            return this;
        }

        /** Migration run when stored data has an older version. */
        public a_2 a(u migration) {
            this.migration = migration;
            return this;
        }

        /** Builds the configuration for default.realm in the app's files dir (p.a(Context) must have run). */
        public s a() {
            if (p.filesDir == null) {
                throw new IllegalStateException("p.a(Context) must be called first");
            }
            return new s(new File(p.filesDir, "default.realm"), version, migration);
        }
    }
}
