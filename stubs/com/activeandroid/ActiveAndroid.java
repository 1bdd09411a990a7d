// Stand-in for the ActiveAndroid ORM (not served by any registry here): opens the SQLite database
// named by the Configuration. There is no class-path scan on Android, so each model's table is
// created when the model class is first used (see TableInfo).
package com.activeandroid;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public final class ActiveAndroid {
    private static SQLiteOpenHelper openHelper;
    /** Bumped on every open, so TableInfo creates its table again in a newly opened database. */
    private static int generation;

    private ActiveAndroid() {
    }

    /** A second call closes the database opened before and opens the configured one. */
    public static synchronized void initialize(Configuration configuration) {
        dispose();
        openHelper = new SQLiteOpenHelper(configuration.getContext(), configuration.getDatabaseName(), null,
                configuration.getDatabaseVersion()) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                // Tables are created on first use of each model class.
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
                // No migration scripts: existing tables are kept; missing ones are created on use.
            }
        };
        generation++;
    }

    public static synchronized void dispose() {
        if (openHelper != null) {
            openHelper.close();
            openHelper = null;
        }
    }

    static synchronized SQLiteDatabase getDatabase() {
        if (openHelper == null) {
            throw new IllegalStateException("ActiveAndroid.initialize() has not been called");
        }
        return openHelper.getWritableDatabase();
    }

    static synchronized int getGeneration() {
        return generation;
    }
}
