// Stand-in for the ActiveAndroid ORM (not served by any registry here): the FROM part of a
// Select or Delete, with an optional where-clause whose arguments are bound as parameters.
package com.activeandroid.query;

import android.database.Cursor;

import com.activeandroid.Model;
import com.activeandroid.TableInfo;

import java.util.ArrayList;
import java.util.List;

public final class From {
    private final Class<? extends Model> table;
    private final boolean delete;
    private String where;
    private String[] whereArgs;

    From(Class<? extends Model> table, boolean delete) {
        this.table = table;
        this.delete = delete;
    }

    public From where(String clause, Object... args) {
        where = clause;
        whereArgs = new String[args.length];
        for (int i = 0; i < args.length; i++) {
            Object arg = args[i];
            if (arg instanceof Boolean) {
                whereArgs[i] = (Boolean) arg ? "1" : "0";
            } else if (arg instanceof Enum) {
                whereArgs[i] = ((Enum<?>) arg).name();
            } else {
                whereArgs[i] = String.valueOf(arg);
            }
        }
        return this;
    }

    /** Select: the matching rows in row order. Delete: removes them and returns an empty list. */
    public <T extends Model> List<T> execute() {
        TableInfo info = TableInfo.of(table);
        List<T> result = new ArrayList<>();
        if (delete) {
            info.getDatabase().delete(info.getTableName(), where, whereArgs);
            return result;
        }
        Cursor cursor = info.getDatabase().query(info.getTableName(), null, where, whereArgs, null, null, null);
        try {
            while (cursor.moveToNext()) {
                T model = info.fromCursor(cursor);
                result.add(model);
            }
        } finally {
            cursor.close();
        }
        return result;
    }
}
