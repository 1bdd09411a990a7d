// Stand-in for the app-locker library's settings wrapper, which no registry serves: an editor over
// one SharedPreferences file whose keys are the text of string resources. put*() collects the
// change and apply() writes it, as the callers use it.
package thirdparty.locker.util;

import android.content.Context;
import android.content.SharedPreferences;

public class LockerPrefs {
    /**
     * The one preference file of the locker: LockerConfig and LockManager use it too.
     */
    public static final String PREFS_NAME = "locker_prefs";

    private final Context context;
    private final SharedPreferences prefs;
    private SharedPreferences.Editor editor;

    public LockerPrefs(Context context) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        this.prefs = this.context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Returns "" when the key was never set.
     */
    public String getString(int keyResId) {
        return prefs.getString(context.getString(keyResId), "");
    }

    public void putString(int keyResId, String value) {
        editor().putString(context.getString(keyResId), value);
    }

    public void put(int keyResId, long value) {
        editor().putLong(context.getString(keyResId), value);
    }

    /**
     * Writes what put*() collected since the last apply().
     */
    public void apply() {
        if (editor != null) {
            editor.apply();
            editor = null;
        }
    }

    private SharedPreferences.Editor editor() {
        if (editor == null) {
            editor = prefs.edit();
        }
        return editor;
    }
}
