// Stand-in for the ActiveAndroid ORM (not served by any registry here): the database settings
// that ActiveAndroid.initialize opens.
package com.activeandroid;

import android.content.Context;

public final class Configuration {
    private final Context context;
    private final String databaseName;
    private final int databaseVersion;

    private Configuration(Context context, String databaseName, int databaseVersion) {
        this.context = context;
        this.databaseName = databaseName;
        this.databaseVersion = databaseVersion;
    }

    Context getContext() {
        return context;
    }

    String getDatabaseName() {
        return databaseName;
    }

    int getDatabaseVersion() {
        return databaseVersion;
    }

    public static class Builder {
        private final Context context;
        /**
         * These defaults are fixed here. ActiveAndroid's Builder, when none is set, reads
         * AA_DB_NAME and AA_DB_VERSION from the manifest meta-data.
         */
        private String databaseName = "Application.db";
        private int databaseVersion = 1;

        public Builder(Context context) {
            this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        }

        public Builder setDatabaseName(String databaseName) {
            this.databaseName = databaseName;
            return this;
        }

        public Builder setDatabaseVersion(int databaseVersion) {
            this.databaseVersion = databaseVersion;
            return this;
        }

        public Configuration create() {
            return new Configuration(context, databaseName, databaseVersion);
        }
    }
}
