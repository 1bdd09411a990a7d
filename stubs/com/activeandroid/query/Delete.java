// Stand-in for the ActiveAndroid ORM (not served by any registry here): `new Delete().from(C)`.
package com.activeandroid.query;

import com.activeandroid.Model;

public final class Delete {
    public Delete() {
    }

    public From from(Class<? extends Model> table) {
        return new From(table, true);
    }
}
