// Stand-in for io.realm.RealmConfiguration (Realm Java): names the in-memory store (by file path) and its schema.
package io.realm;

import java.io.File;

public class RealmConfiguration {
    final String path;
    final long schemaVersion;
    final RealmMigration migration;

    private RealmConfiguration(Builder b) {
        path = new File(Realm.context.getFilesDir(), b.name).getAbsolutePath();
        schemaVersion = b.schemaVersion;
        migration = b.migration;
    }

    public static class Builder {
        /**
         * The name is fixed here, while the library's Builder can change it with name(String).
         */
        private final String name = "default.realm";
        private long schemaVersion;
        private RealmMigration migration;

        public Builder() {
            if (Realm.context == null) {
                throw new IllegalStateException("Call `Realm.init(Context)` before creating a RealmConfiguration");
            }
        }

        public Builder schemaVersion(long schemaVersion) {
            this.schemaVersion = schemaVersion;
            return this;
        }

        public Builder migration(RealmMigration migration) {
            this.migration = migration;
            return this;
        }

        public RealmConfiguration build() {
            return new RealmConfiguration(this);
        }
    }
}
