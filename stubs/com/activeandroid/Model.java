// Stand-in for the ActiveAndroid ORM (not served by any registry here): the base class of the
// stored models. Its only state is the row id, so a Serializable subclass travels in an Intent.
package com.activeandroid;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

public abstract class Model {
    /** The row id; null until saved or loaded. */
    Long id;

    public Model() {
    }

    /**
     * Inserts the row, or replaces the row with this model's id when it was loaded or saved before.
     * Like SQLiteDatabase.insert, a failed write (e.g. a null in a NOT NULL column) is logged, not
     * thrown, and returns -1.
     */
    public final Long save() {
        TableInfo info = TableInfo.of(getClass());
        SQLiteDatabase db = info.getDatabase();
        ContentValues values = info.toValues(this);
        long rowId;
        if (id == null) {
            rowId = db.insert(info.getTableName(), null, values);
        } else {
            values.put(info.getIdName(), id);
            rowId = db.replace(info.getTableName(), null, values);
        }
        if (rowId != -1) {
            id = rowId;
        }
        return rowId;
    }
}
