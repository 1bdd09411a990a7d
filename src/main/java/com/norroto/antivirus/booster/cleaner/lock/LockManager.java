/*
 * Sends every entry from the inflated PIN pad or pattern grid into onEntry. For a log-in, onEntry
 * checks the entry against the values LockerConfig reads; when setting or changing, it keeps the
 * first entry and saves only when an identical second one follows. The constructor loads the
 * stored type into the public static currentType and inputType, and showPasswordView fixes mode
 * and shownType, rebuilds the input and shows the panel. finish hides the panel and then calls the
 * listener. The activity's layout must already be set before construction, because the panel views
 * are looked up only once there.
 */
package com.norroto.antivirus.booster.cleaner.lock;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.norroto.antivirus.booster.cleaner.R;
import com.norroto.antivirus.booster.cleaner.async.TaskScheduler;
import com.norroto.antivirus.booster.cleaner.diagnostics.Logger;
import com.norroto.antivirus.booster.cleaner.model.event.LockerConfigChangedEvent;
import com.norroto.antivirus.booster.cleaner.model.event.MonitorRefreshEvent;
import com.norroto.antivirus.booster.cleaner.util.StringUtil;

import de.greenrobot.event.EventBus;

import thirdparty.locker.util.LockerConfig;
import thirdparty.locker.util.LockerPrefs;
import thirdparty.locker.view.PasswordDotText;
import thirdparty.locker.view.PasswordView;
import thirdparty.locker.view.PatternView;

/**
 * Drives the password panel of the app locker screen (layout_password_panel in
 * activity_child_locker): log in with the stored 4-digit PIN or pattern, or set / change it by
 * entering the new one twice. A new password is saved where LockerConfig reads it, then
 * LockerConfigChangedEvent and MonitorRefreshEvent are posted so the cover and the foreground
 * monitor pick it up.
 */
public class LockManager {
    private static final String TAG = "LockManager";
    /**
     * A PIN entry is taken as soon as this many digits are typed.
     */
    private static final int PIN_LENGTH = 4;
    /**
     * Applies only when setting or changing a pattern: a shorter pattern string is refused before
     * it counts as a first or confirming entry.
     */
    private static final int MIN_PATTERN_CELLS = 4;

    public enum PasswordViewMode {
        LOG_IN,
        SET_PASSWORD,
        CHANGE_PASSWORD
    }

    public enum PasswordType {
        DIGITS4,
        PATTERN
    }

    public interface OnPasswordViewListener {
        /**
         * Called when a log-in, set or change has finished and the panel is gone.
         */
        void onPasswordViewHide();
    }

    /**
     * The input shown when a password is set or changed; the menu and the switch button choose it.
     */
    public static PasswordType inputType = PasswordType.DIGITS4;
    /**
     * The type of the stored password.
     */
    public static PasswordType currentType = PasswordType.DIGITS4;
    /**
     * True once the first entry of a new password was made, so the next entry confirms it.
     */
    public static boolean awaitingConfirmation = false;

    private Activity activity;
    private OnPasswordViewListener listener;
    private View panel;
    private TextView tipsText;
    private PasswordDotText dotText;
    private ViewGroup inputContainer;
    private PasswordView passwordView;
    private PatternView patternView;
    private PasswordViewMode mode;
    private PasswordType shownType;
    private String firstEntry;

    public LockManager(Activity activity, OnPasswordViewListener listener) {
        this.activity = activity;
        this.listener = listener;
        this.panel = activity.findViewById(R.id.layout_password_panel);
        this.tipsText = (TextView) activity.findViewById(R.id.tv_password_tips);
        this.dotText = (PasswordDotText) activity.findViewById(R.id.tv_password_dots);
        this.inputContainer = (ViewGroup) activity.findViewById(R.id.layout_password_input);
        // Both statics are reloaded from the stored config each time a LockManager is built, so a
        // type picked earlier but never saved is dropped.
        currentType = storedType(activity);
        inputType = currentType;
    }

    public static boolean isPasswordStored(Context context) {
        LockerConfig config = new LockerConfig(context);
        // A lock type whose matching string is empty counts as no password, so LOG_IN will not
        // show the panel.
        return (LockerConfig.LOCK_TYPE_PASSWORD == config.lockType && !StringUtil.isEmpty(config.password))
                || (LockerConfig.LOCK_TYPE_PATTERN == config.lockType && !StringUtil.isEmpty(config.pattern));
    }

    private static PasswordType storedType(Context context) {
        // Any lock type other than the pattern type, including none, maps to DIGITS4.
        return LockerConfig.LOCK_TYPE_PATTERN == new LockerConfig(context).lockType ? PasswordType.PATTERN : PasswordType.DIGITS4;
    }

    /**
     * LOG_IN shows the input of the stored type (and nothing when no password is stored); SET and
     * CHANGE show the input of inputType and start with the first of the two entries.
     */
    public boolean showPasswordView(PasswordViewMode mode) {
        // Returns false without touching the panel, so the caller must handle a lock with no
        // password.
        if (PasswordViewMode.LOG_IN == mode && !isPasswordStored(activity)) {
            return false;
        }
        this.mode = mode;
        // Log-in always uses the stored type. inputType only affects set and change.
        this.shownType = PasswordViewMode.LOG_IN == mode ? storedType(activity) : inputType;
        this.firstEntry = null;
        // Clears any unfinished first entry from an earlier showing, so it is never compared with
        // a new entry.
        awaitingConfirmation = false;
        // The type switch is hidden while logging in, because the stored password fixes the type.
        int switchVisibility = PasswordViewMode.LOG_IN == mode ? View.GONE : View.VISIBLE;
        activity.findViewById(R.id.switch_input_panel).setVisibility(switchVisibility);
        activity.findViewById(R.id.switch_input_panel_ripple).setVisibility(switchVisibility);
        // This must follow the assignments above, because buildInput and showTips both read mode
        // and shownType.
        buildInput();
        showTips(false);
        panel.setVisibility(View.VISIBLE);
        Logger.debug(TAG, "show password view " + mode + " " + shownType);
        return true;
    }

    public void hidePasswordView() {
        panel.setVisibility(View.GONE);
        activity.findViewById(R.id.switch_input_panel).setVisibility(View.GONE);
        activity.findViewById(R.id.switch_input_panel_ripple).setVisibility(View.GONE);
        inputContainer.removeAllViews();
        passwordView = null;
        patternView = null;
        // A null mode makes currentMode report the panel as hidden.
        mode = null;
        firstEntry = null;
        awaitingConfirmation = false;
    }

    /**
     * The mode shown now, or null when the panel is hidden.
     */
    public PasswordViewMode currentMode() {
        return mode;
    }

    private void buildInput() {
        // The input is rebuilt from scratch and the old view references are nulled, so clearInput
        // and refuse touch only the input shown now.
        inputContainer.removeAllViews();
        passwordView = null;
        patternView = null;
        dotText.setText("");
        LayoutInflater inflater = LayoutInflater.from(activity);
        if (PasswordType.DIGITS4 == shownType) {
            dotText.setVisibility(View.VISIBLE);
            inflater.inflate(R.layout.view_lock_number, inputContainer, true);
            passwordView = (PasswordView) inputContainer.findViewById(R.id.passwordView);
            passwordView.setButtonTextColors(R.color.text_first_level_color);
            passwordView.setBackSpaceButtonBackground(R.drawable.ic_arrow_back);
            passwordView.setListener(new PasswordView.Listener() {
                public void onStart() {
                }

                public void onNumberButton(String passwordSoFar) {
                    dotText.setText(passwordSoFar);
                    // The entry fires at the fourth digit, and extra digits are cut off: "12345"
                    // gives onEntry("1234").
                    if (passwordSoFar.length() >= PIN_LENGTH) {
                        onEntry(passwordSoFar.substring(0, PIN_LENGTH));
                    }
                }

                public void onOkButton() {
                }

                public void onOkButtonLong() {
                }

                public void onBackButton() {
                    // After a deletion the dots mirror what the pad still holds.
                    dotText.setText(passwordView.getPassword());
                }

                public void onBackButtonLong() {
                    dotText.setText(passwordView.getPassword());
                }
            });
        } else {
            dotText.setVisibility(View.GONE);
            inflater.inflate(R.layout.view_lock_pattern_applock, inputContainer, true);
            patternView = (PatternView) inputContainer.findViewById(R.id.passwordPatternView);
            patternView.setSize(3);
            patternView.setOnPatternListener(new PatternView.OnPatternListener() {
                public void onPatternStart() {
                }

                public void onPatternCleared() {
                }

                public void onPatternCellAdded() {
                }

                public void onPatternDetected() {
                    // The whole pattern string is passed on; its length is checked in onEntry.
                    onEntry(patternView.getPatternString());
                }
            });
        }
    }

    private void onEntry(String code) {
        // Log-in reads LockerConfig fresh on each try. A wrong entry only shows the message, and
        // the panel stays open for another try.
        if (PasswordViewMode.LOG_IN == mode) {
            LockerConfig config = new LockerConfig(activity);
            String stored = PasswordType.PATTERN == shownType ? config.pattern : config.password;
            if (code.equals(stored)) {
                finish();
            } else {
                refuse(R.string.locker_invalid_password);
            }
            return;
        }
        if (PasswordType.PATTERN == shownType && code.length() < MIN_PATTERN_CELLS) {
            refuse(R.string.locker_pattern_too_short);
            return;
        }
        // Example: "1234" is kept as firstEntry, the input clears and the confirm tip shows. A
        // second "1234" saves and closes; "1235" drops to the branch below.
        if (!awaitingConfirmation) {
            firstEntry = code;
            awaitingConfirmation = true;
            clearInput();
            showTips(true);
        } else if (code.equals(firstEntry)) {
            save(shownType, code);
            finish();
        } else {
            // After a mismatch the next entry starts over as a first entry, while the tip still
            // shows the mismatch message.
            firstEntry = null;
            awaitingConfirmation = false;
            refuse(R.string.locker_password_mismatch);
        }
    }

    private void finish() {
        // The panel is hidden before the listener runs, so the listener sees currentMode return
        // null.
        hidePasswordView();
        if (listener != null) {
            listener.onPasswordViewHide();
        }
    }

    /**
     * Shows the reason and clears the input; a wrong pattern stays drawn in red for a second.
     */
    private void refuse(int messageResId) {
        tipsText.setText(messageResId);
        tipsText.setTextColor(activity.getResources().getColor(R.color.patch_err));
        if (patternView != null) {
            // The delayed task uses this captured view, so it clears the pattern that was wrong
            // even if buildInput has replaced patternView in the meantime.
            final PatternView wrongView = patternView;
            wrongView.disableInput();
            wrongView.setDisplayMode(PatternView.DisplayMode.Wrong);
            TaskScheduler.scheduleTaskOnUiThread(1000L, new Runnable() {
                public void run() {
                    wrongView.enableInput();
                    wrongView.clearPattern();
                }
            });
        } else {
            // Digit input is cleared at once; only patterns wait one second.
            clearInput();
        }
    }

    private void clearInput() {
        dotText.setText("");
        // Only one of the two input views exists at a time, hence the null checks.
        if (passwordView != null) {
            passwordView.clearPassword();
        }
        if (patternView != null) {
            patternView.clearPattern();
        }
    }

    private void showTips(boolean confirm) {
        int tips;
        if (PasswordViewMode.LOG_IN == mode) {
            tips = PasswordType.PATTERN == shownType ? R.string.locker_tips_draw_pattern : R.string.locker_tips_enter_pin;
        } else if (confirm) {
            tips = PasswordType.PATTERN == shownType ? R.string.locker_tips_confirm_pattern : R.string.locker_tips_confirm_pin;
        } else {
            tips = PasswordType.PATTERN == shownType ? R.string.locker_tips_set_pattern : R.string.locker_tips_set_pin;
        }
        tipsText.setText(tips);
        // Resets the red colour that refuse may have set.
        tipsText.setTextColor(activity.getResources().getColor(R.color.text_first_level_color));
    }

    /**
     * Stores the PIN (lock type 1) or the pattern (lock type 2) where LockerConfig reads them and
     * drops the other one.
     */
    private void save(PasswordType type, String code) {
        SharedPreferences.Editor editor = activity.getSharedPreferences(LockerPrefs.PREFS_NAME, Context.MODE_PRIVATE).edit();
        if (PasswordType.PATTERN == type) {
            editor.putInt(LockerConfig.KEY_LOCK_TYPE, LockerConfig.LOCK_TYPE_PATTERN);
            editor.putString(LockerConfig.KEY_PATTERN, code);
            // Removing the other key leaves exactly one stored value, matching the lock type
            // written above.
            editor.remove(LockerConfig.KEY_PASSWORD);
        } else {
            editor.putInt(LockerConfig.KEY_LOCK_TYPE, LockerConfig.LOCK_TYPE_PASSWORD);
            editor.putString(LockerConfig.KEY_PASSWORD, code);
            editor.remove(LockerConfig.KEY_PATTERN);
        }
        // commit writes before returning, so subscribers to the events below find the new values.
        editor.commit();
        // Only currentType follows the save; inputType keeps whatever was chosen.
        currentType = type;
        Logger.debug(TAG, "password saved, type " + type);
        EventBus.getDefault().post(new LockerConfigChangedEvent());
        EventBus.getDefault().post(new MonitorRefreshEvent());
    }
}
