/*
 * Watches battery broadcasts and reacts to the moment charging starts. One receiver is registered
 * on the application context when the instance is built, and it handles both BATTERY_CHANGED and
 * CLOSE_SYSTEM_DIALOGS. Because BATTERY_CHANGED is sticky, the current state arrives soon after
 * registration. On a switch from not charging to charging or full, tracked in the lastChargeStatus
 * preference, it may open QuickChargingActivity or show a one-time toast note. Every battery
 * broadcast also updates the start levels and times of AC, USB/wireless and not-charging sessions.
 */
package com.norroto.antivirus.booster.cleaner.manager;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.BatteryManager;
import android.os.Build;
import android.widget.Toast;

import com.norroto.antivirus.booster.cleaner.R;
import com.norroto.antivirus.booster.cleaner.activity.QuickChargingActivity;
import com.norroto.antivirus.booster.cleaner.app.ApplicationEx;
import com.norroto.antivirus.booster.cleaner.diagnostics.Logger;
import com.norroto.antivirus.booster.cleaner.model.event.ChargingScreenEvent;
import com.norroto.antivirus.booster.cleaner.util.ToastUtil;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;

@SuppressLint("NewApi")
public class ChargeStateManager {

    private static ChargeStateManager instance = null;
    public static String TAG = "BatteryChangeManager";
    private Context appContext;

    /**
     * Registers on the application context, so the receiver outlives any activity that first asked
     * for the instance.
     */
    private ChargeStateManager() {
        appContext = ApplicationEx.getInstance();
        IntentFilter filter = new IntentFilter();
        filter.addAction("android.intent.action.BATTERY_CHANGED");
        filter.addAction("android.intent.action.CLOSE_SYSTEM_DIALOGS");
        appContext.registerReceiver(batteryReceiver, filter);
    }

    public static ChargeStateManager getInstance() {
        if (instance != null) {
            return instance;
        }
        instance = new ChargeStateManager();
        return instance;
    }

    private void showChargeNote(ApplicationEx mApplicationEx, Context context) {
        // Shown once: tells that the charging screen can be turned on in the settings.
        Prefs.setBoolean("boost_charging_note", true);
        ToastUtil.showToast(R.string.quick_charging_note, Toast.LENGTH_LONG);
    }

    /**
     * True for STATUS_CHARGING and STATUS_FULL as of the latest battery broadcast, and false
     * before the first one.
     */
    public boolean isCharging() {
        return charging;
    }

    /**
     * Contains the package names of the installed home launchers
     */
    private List<String> homeLauncherPackages = null;

    /**
     * True while the phone is charging
     */
    private boolean charging = false;

    /**
     * Returns the package names of all HOME launchers
     * @return List<String>
     */
    private List<String> queryHomePackages() {
        // Includes every activity that resolves a MAIN/HOME intent with MATCH_DEFAULT_ONLY. A
        // package with several home activities appears more than once, which the contains checks
        // tolerate.
        List<String> list = new ArrayList();
        PackageManager packageManager = appContext.getPackageManager();
        Intent homeIntent = new Intent("android.intent.action.MAIN");
        homeIntent.addCategory("android.intent.category.HOME");
        final List<ResolveInfo> homeActivities = packageManager.queryIntentActivities(homeIntent, PackageManager.MATCH_DEFAULT_ONLY);
        for (ResolveInfo info : homeActivities){
            list.add(info.activityInfo.packageName);
        }
        return list;
    }

    /**
     * False until homeLauncherPackages has been loaded, which first happens when charging begins.
     * Also false when the foreground package or the task query is not available.
     */
    public boolean isHome() {
        if (appContext != null && homeLauncherPackages != null) {
            // Above API 20, getRunningTasks and getRunningAppProcesses no longer report other
            // apps, so the foreground package is taken from the usage stats instead.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT_WATCH) {
                // A null or empty package from the usage-stats lookup matches no launcher, so the
                // result is false.
                return homeLauncherPackages.contains(ForegroundAppMonitor.getTopActivityWithoutCheckPermission(appContext));
            } else{
                ActivityManager activityManager = (ActivityManager) appContext.getSystemService(Context.ACTIVITY_SERVICE);
                List<ActivityManager.RunningTaskInfo> runningTaskInfos = activityManager.getRunningTasks(1);
                // Without a running task there is nothing to compare, so this counts as not home.
                if (runningTaskInfos == null || runningTaskInfos.isEmpty()) return false;
                return homeLauncherPackages.contains(runningTaskInfos.get(0).topActivity.getPackageName());
            }
        }
        return false;
    }

    private final int noteIntervalMs = 150000;

    // Monitor charge change
    private final BroadcastReceiver batteryReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean statusCharging;
            boolean isShowNote;
            String action = intent.getAction();
            // Every other action ends the call after this block, so only battery broadcasts reach
            // the state logic below.
            if (!"android.intent.action.BATTERY_CHANGED".equals(action)) {
                if (action.equals("android.intent.action.CLOSE_SYSTEM_DIALOGS")) {
                    String reason = intent.getStringExtra("reason");
                    if ((reason != null) && (reason.equals("homekey"))) {
                        // The home key closes the charging screen.
                        context.sendBroadcast(new Intent("action_finish_quick_charging"));
                    }
                }
                return;
            }
            ApplicationEx applicationEx = ApplicationEx.getInstance();
            // Stored in preferences so it survives process restarts. It is 1 after a charging or
            // full broadcast and 0 after any other, so the start-of-charging block runs only on a
            // 0-to-1 change and not on each level update while plugged in.
            lastChargeStatus = Prefs.getInt("lastChargeStatus", 0);
            // A missing status defaults to UNKNOWN, which is neither CHARGING nor FULL, so it counts as
            // not charging.
            int status = intent.getIntExtra("status", BatteryManager.BATTERY_STATUS_UNKNOWN);
            voltage = intent.getIntExtra("voltage", 0);
            switch (status) {
                // Written first but taken only for statuses not listed. It stores 0 so that the
                // next charging broadcast counts as a new start.
                default:
                    charging = false;
                    Prefs.setInt("lastChargeStatus", 0);
                    break;

                case BatteryManager.BATTERY_STATUS_CHARGING:
                case BatteryManager.BATTERY_STATUS_FULL:
                    charging = true;
                    // Runs only on the first charging or full broadcast after a non-charging one.
                    // Later broadcasts in the same session only store 1 again.
                    if (lastChargeStatus == 0) {
                        boolean shouldShow = Prefs.getBoolean("quick_charging", true);
                        // Loaded before the isHome calls below, which return false while this list
                        // is null.
                        homeLauncherPackages = queryHomePackages();
                        PackageManager packageManager = context.getPackageManager();
                        boolean isInstalled = false;
                        // getPackageInfo throws when the package is not installed, so reaching the
                        // next line means it is present.
                        try {
                            packageManager.getPackageInfo("com.lionmobi.battery", PackageManager.GET_ACTIVITIES);
                            isInstalled = true;
                        } catch (Exception e) {

                        }
                        // The note is allowed only when that package is absent and showChargeNote
                        // has not yet set boost_charging_note.
                        isShowNote = (isInstalled == false) && (Prefs.getBoolean("boost_charging_note", false) == false) ;

                        Logger.debug(TAG, "shouldShowNote: " + isShowNote + " isHome:" + isHome() + " screenLocked:" + BatteryChangeManager.getInstance().isScreenLocked() + " isCoverOpen:" + BatteryChangeManager.getInstance().isCoverOpen());

                        // The charging screen needs the user on a launcher or the screen locked,
                        // and the cover open, as BatteryChangeManager reports them.
                        if ((isHome() || BatteryChangeManager.getInstance().isScreenLocked()) && BatteryChangeManager.getInstance().isCoverOpen()) {

                            Logger.debug(TAG, "shouldShow: " + shouldShow);
                            if (shouldShow) {
                                try{
                                    // Both switches must allow the screen. quick_charging defaults
                                    // to true and quick_charging_enable to false, so with no
                                    // stored preferences the screen does not open and the note
                                    // branch is not taken either.
                                    boolean appBoostCharging = Prefs.getBoolean("quick_charging_enable", false);
                                    if (appBoostCharging){
                                        Intent chargingScreenIntent = new Intent();
                                        // NEW_TASK is required because this context is not an
                                        // activity.
                                        chargingScreenIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                        chargingScreenIntent.setClass(context, QuickChargingActivity.class);
                                        context.startActivity(chargingScreenIntent);
                                        // Posted only after startActivity returns without
                                        // throwing.
                                        EventBus.getDefault().post(new ChargingScreenEvent());
                                    }

                                }catch (Exception e){
                                    e.printStackTrace();
                                }
                            } else {
                                if (isShowNote) {
                                    showChargeNote(applicationEx, context);
                                }
                            }
                        } else {
                            // Off the home and lock screens the note is still shown when the
                            // charging screen is turned off, as in the branch above.
                            if (!shouldShow) {
                                if (isShowNote) showChargeNote(applicationEx, context);
                            }
                        }
                    }
                    // Reached for both CHARGING and FULL on every broadcast, so the stored status
                    // stays 1 until a non-charging status arrives.
                    Prefs.setInt("lastChargeStatus", 1);
            }

            // Percentage from level and scale. For example, level 45 with scale 100 gives 45, and
            // level 90 with scale 200 also gives 45. A missing scale counts as 100.
            int level = intent.getIntExtra("level", 100);
            int maxLevel = intent.getIntExtra("scale", 100);
            // Integer division truncates, so level 1 with scale 3 gives 33.
            long currentCapacity = 100L * level / maxLevel;

            long currentTime = System.currentTimeMillis();
            // Tracks where AC, USB/wireless and discharge sessions started, with -1 meaning no
            // session. In this switch statusCharging is true only for STATUS_CHARGING, and it
            // gates the plug tracking below.
            switch (intent.getIntExtra("status", BatteryManager.BATTERY_STATUS_UNKNOWN)) {
                default:
                    statusCharging = false;
                    break;
                case BatteryManager.BATTERY_STATUS_CHARGING:
                    statusCharging = true;
                    dischargeStartLevel = -1;
                    break;
                case BatteryManager.BATTERY_STATUS_NOT_CHARGING:
                    // The discharge start is taken from the first NOT_CHARGING broadcast of a
                    // session, and later ones in that session do not overwrite it.
                    if (dischargeStartLevel == -1) {
                        dischargeStartLevel = currentCapacity;
                        dischargeStartTime = currentTime;
                    }
                    acStartLevel = -1;
                    usbStartLevel = -1;
                    statusCharging = false;
                    break;
                // FULL also clears all sessions, so a full battery left on the charger records
                // neither AC nor USB time.
                case BatteryManager.BATTERY_STATUS_DISCHARGING:
                case BatteryManager.BATTERY_STATUS_FULL:
                case BatteryManager.BATTERY_STATUS_UNKNOWN:
                    acStartLevel = -1;
                    dischargeStartLevel = -1;
                    usbStartLevel = -1;
                    statusCharging = false;
                    break;
            }

            if (statusCharging) {
                // A missing plugged extra counts as AC.
                int chargePlug = intent.getIntExtra("plugged", BatteryManager.BATTERY_PLUGGED_AC);
                switch (chargePlug) {
                    // Any other plug value clears all three sessions.
                    default:
                        acStartLevel = -1;
                        dischargeStartLevel = -1;
                        usbStartLevel = -1;
                        break;
                    case BatteryManager.BATTERY_PLUGGED_AC:
                        // Set once and kept while the phone stays on AC. A switch to USB or
                        // wireless clears it, so a later AC plug-in starts a new session.
                        if (acStartLevel == -1) {
                            acStartLevel = currentCapacity;
                            acStartTime = currentTime;
                        }
                        dischargeStartLevel = -1;
                        usbStartLevel = -1;
                        break;
                    case BatteryManager.BATTERY_PLUGGED_USB:
                    case BatteryManager.BATTERY_PLUGGED_WIRELESS:
                        acStartLevel = -1;
                        dischargeStartLevel = -1;
                        if (usbStartLevel == -1) {
                            usbStartLevel = currentCapacity;
                            usbStartTime = currentTime;
                        }
                        break;
                }
            }
        }
    };

    /**
     * In-memory copy of the preference, reloaded at the start of every battery broadcast.
     */
    private int lastChargeStatus = 0;
    /**
     * Start levels are percentages from 0 to 100, with -1 when no session is open. Each start time
     * is epoch ms, set together with its level.
     */
    long acStartLevel = -1;
    long dischargeStartLevel = -1;
    long usbStartLevel = -1;
    long acStartTime = -1;
    long dischargeStartTime = -1;
    long usbStartTime = -1;

    private int voltage = 0;


}
