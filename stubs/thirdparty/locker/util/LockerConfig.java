// Stand-in for the app-locker library's configuration snapshot, which no registry serves: reads the
// password, pattern and lock type that the app's LockManager saves in the locker preference file.
package thirdparty.locker.util;

import android.content.Context;
import android.content.SharedPreferences;

public class LockerConfig {
    public static final int LOCK_TYPE_NONE = 0;
    public static final int LOCK_TYPE_PASSWORD = 1;
    public static final int LOCK_TYPE_PATTERN = 2;

    public static final String KEY_LOCK_TYPE = "lock_type";
    public static final String KEY_PASSWORD = "lock_password";
    public static final String KEY_PATTERN = "lock_pattern";
    public static final String KEY_TACTILE_FEEDBACK = "lock_tactile_feedback";
    public static final String KEY_SWITCH_BUTTONS = "lock_switch_buttons";

    /**
     * 1 = 4-digit PIN, 2 = pattern, 0 = nothing stored.
     */
    public int lockType;
    /**
     * The PIN digits, or "" when none is stored.
     */
    public String password;
    /**
     * The pattern as PatternView.getPatternString() gives it (one char per cell), or "".
     */
    public String pattern;
    public boolean tactileFeedbackEnabled;
    public boolean switchButtons;

    /**
     * Reads the values as they are now; a new instance is needed to see later changes.
     */
    public LockerConfig(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(LockerPrefs.PREFS_NAME, Context.MODE_PRIVATE);
        lockType = prefs.getInt(KEY_LOCK_TYPE, LOCK_TYPE_NONE);
        password = prefs.getString(KEY_PASSWORD, "");
        pattern = prefs.getString(KEY_PATTERN, "");
        tactileFeedbackEnabled = prefs.getBoolean(KEY_TACTILE_FEEDBACK, true);
        switchButtons = prefs.getBoolean(KEY_SWITCH_BUTTONS, false);
    }
}
