/*
 * Listens, through one dynamically registered receiver, for screen on, screen off, unlock and four
 * vendor flip-cover broadcasts, and turns them into bus events and a quick-charging page. Screen
 * on posts AnimationResumeEvent and RecoverSampleEvent, the latter restoring SampleManager's
 * sample period; screen off posts the pausing pair and may start QuickChargingActivity. Cover
 * broadcasts overwrite the shared coverOpen flag, and most of them also broadcast a finish action
 * to a charging page already showing when the cover closes. The singleton is built lazily in
 * getInstance, and building it registers the receiver on the application context.
 */
package com.norroto.antivirus.booster.cleaner.manager;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Build;

import com.norroto.antivirus.booster.cleaner.activity.QuickChargingActivity;
import com.norroto.antivirus.booster.cleaner.app.ApplicationEx;
import com.norroto.antivirus.booster.cleaner.diagnostics.Logger;
import com.norroto.antivirus.booster.cleaner.model.event.AnimationPauseEvent;
import com.norroto.antivirus.booster.cleaner.model.event.AnimationResumeEvent;
import com.norroto.antivirus.booster.cleaner.model.event.ChargingScreenEvent;
import com.norroto.antivirus.booster.cleaner.model.event.RecoverSampleEvent;
import com.norroto.antivirus.booster.cleaner.model.event.SlowSampleEvent;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;

public class BatteryChangeManager {

    /**
     * Created on the first getInstance call and kept for the life of the process.
     */
    private static BatteryChangeManager instance = null;
    private Context context;
    /**
     * Starts true so the charging page can still show on devices that never send a cover
     * broadcast; each cover broadcast overwrites it.
     */
    private boolean coverOpen = true;
    /**
     * When true, screen off skips the charging page; the field is private and the constructor sets
     * it false.
     */
    private boolean chargingPaused = false;
    /**
     * True from screen off until ACTION_USER_PRESENT; screen on alone leaves it true, because that
     * broadcast arrives before the keyguard is dismissed.
     */
    private boolean screenLocked = false;

    /**
     * Runs on the main thread for each registered action and decides by the action string; an
     * action that matches no branch changes nothing.
     */
    private final BroadcastReceiver screenReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            ApplicationEx.getInstance();
            Logger.d("BatteryChangeManager", "screen off");
            if (Intent.ACTION_SCREEN_ON.equals(action)) {
                EventBus.getDefault().post(new AnimationResumeEvent());
                EventBus.getDefault().post(new RecoverSampleEvent());
            } else if (Intent.ACTION_USER_PRESENT.equals(action)) {
                screenLocked = false;
            } else if (Intent.ACTION_SCREEN_OFF.equals(action)) {
                Logger.d("BatteryChangeManager", "screen off");
                screenLocked = true;
                // Animations pause and sampling slows on every screen off, whether or not the
                // device is charging.
                EventBus.getDefault().post(new AnimationPauseEvent());
                EventBus.getDefault().post(new SlowSampleEvent());
                // Each condition must hold in turn for the charging page: charging, no call app in
                // front, chargingPaused false, quick_charging true (default true), coverOpen true,
                // and quick_charging_enable true (default false). With the defaults, a screen off
                // while charging therefore only posts the two events above.
                if (!ChargeStateManager.getInstance().isCharging()) {
                    // 如果没有充电，不触发后续操作
                    Logger.d("BatteryChangeManager", "screen off111");
                } else {
                    Logger.d("BatteryChangeManager", "screen off222");
                    // isCalling true leaves this screen off with no charging page, so the page
                    // does not appear over a call app.
                    if (isCalling()) {
                    } else if (chargingPaused) {

                    } else {
                        Logger.d("BatteryChangeManager", "screen off333");
                        // 打开快充页面
                        if (Prefs.getBoolean("quick_charging", true)
                                && coverOpen) {
                            // 弹快充dialog
                            Logger.d("BatteryChangeManager", "screen off444");
                            // A failure to start the activity is caught, so the receiver keeps
                            // working; ChargingScreenEvent is posted only after startActivity
                            // returns normally.
                            try {
                                // quick_charging_enable 为 true 时，才弹快充页面
                                if (Prefs.getBoolean("quick_charging_enable", false)) {
                                    Intent chargingScreenIntent = new Intent();
                                    // Starting an activity from the receiver's non-Activity
                                    // context needs FLAG_ACTIVITY_NEW_TASK.
                                    chargingScreenIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    chargingScreenIntent.setClass(context, QuickChargingActivity.class);
                                    context.startActivity(chargingScreenIntent);
                                    EventBus.getDefault().post(new ChargingScreenEvent());
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            } else if (action.equals("com.samsung.cover.OPEN")) {
                // The extra defaults to false, so a cover broadcast without it counts as a closed
                // cover.
                coverOpen = intent.getBooleanExtra("coverOpen", false);
                if (!coverOpen) {
                    // 保护套关闭的时候，直接消除
                    BatteryChangeManager.this.context.sendBroadcast(new Intent("action_finish_quick_charging"));
                }
            } else if (action.equals("com.samsung.ssrm.COVER_OPEN")) {
                coverOpen = intent.getBooleanExtra("coverOpen", false);
                if (!coverOpen) {
                    // 保护套关闭的时候，就不弹快充了，同时通知已经在弹的界面消除
                    BatteryChangeManager.this.context.sendBroadcast(new Intent("action_finish_quick_charging"));
                }
            } else if (action.equals("com.huawei.android.cover.STATE")) {
                // This cover action only updates the flag and sends no finish broadcast; a closed
                // state still blocks the page on later screen offs.
                coverOpen = intent.getBooleanExtra("coverOpen", false);
                if (!coverOpen) {
                }
            } else if (action.equals("com.lge.android.intent.action.ACCESSORY_COVER_EVENT")) {
                // Any nonzero cover-state extra counts as closed and a missing extra, read as 0,
                // counts as open. For example, value 1 sets coverOpen false and sends the finish
                // action.
                coverOpen = true;
                int value = intent.getIntExtra("com.lge.intent.extra.ACCESSORY_COVER_STATE", 0);
                if (value != 0) {
                    coverOpen = false;
                }

                if (!coverOpen) {
                    BatteryChangeManager.this.context.sendBroadcast(new Intent("action_finish_quick_charging"));
                }

            }
        }

    };

    /**
     * Runs once, from getInstance. It uses the application context, which lives as long as the
     * process, for registering the receiver, for the finish broadcasts and in isCalling.
     */
    private BatteryChangeManager() {
        coverOpen = true;
        chargingPaused = false;
        context = ApplicationEx.getInstance();

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(Intent.ACTION_SCREEN_ON);
        intentFilter.addAction(Intent.ACTION_SCREEN_OFF);
        intentFilter.addAction(Intent.ACTION_USER_PRESENT);
        intentFilter.addAction("com.samsung.cover.OPEN");
        intentFilter.addAction("com.samsung.ssrm.COVER_OPEN");
        intentFilter.addAction("com.huawei.android.cover.STATE");// 华为需要
        intentFilter.addAction("com.lge.android.intent.action.ACCESSORY_COVER_EVENT");// lg
        // ACTION_SCREEN_OFF广播监听一定要动态注册

        context.registerReceiver(screenReceiver, intentFilter);
    }

    /**
     * Returns the shared instance. The first call constructs it, which also registers the screen
     * receiver.
     */
    public static BatteryChangeManager getInstance() {
        if (instance != null) {
            return instance;
        } else {
            instance = new BatteryChangeManager();
            return instance;
        }

    }

    /**
     * 检查锁屏时是否在通话中
     */
    public boolean isCalling() {

        // True when the foreground package from the usage stats (API 21 and up) or the top task's
        // package (older) belongs to an app that handles android.intent.action.CALL.
        boolean isBlock = false;

        // Resolves every activity that handles the CALL action, so the list holds the packages of
        // the apps that can place calls.
        Intent intent = new Intent("android.intent.action.CALL");
        List<ResolveInfo> resolveInfos = context.getPackageManager()
                .queryIntentActivities(intent, PackageManager.GET_ACTIVITIES);

        if (context != null && resolveInfos != null) {
            List<String> callerPackageNames = new ArrayList<String>();
            for (ResolveInfo resolveInfo : resolveInfos) {
                callerPackageNames.add(resolveInfo.activityInfo.packageName);
            }

            // From API 21 getRunningTasks and getRunningAppProcesses no longer report other
            // apps, so the foreground package is taken from the usage stats instead.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT_WATCH) {
                if (callerPackageNames.contains(ForegroundAppMonitor.getTopActivityWithoutCheckPermission(context))) {
                    isBlock = true;
                }
            } else {

                ActivityManager activityManager = (ActivityManager) context
                        .getSystemService(Context.ACTIVITY_SERVICE);
                // Only the top task is asked for; a null or empty result leaves isBlock false.
                List<ActivityManager.RunningTaskInfo> runningTaskInfo = activityManager.getRunningTasks(1);

                if (runningTaskInfo != null) {
                    if (runningTaskInfo.size() != 0) {
                        String topPackageName = runningTaskInfo.get(0).topActivity.getPackageName();
                        if (callerPackageNames.contains(topPackageName)) {
                            isBlock = true;
                        }
                    }
                }
            }

        }
        return isBlock;
    }

    /**
     * Reports the last cover state seen, or true if no cover broadcast has arrived.
     */
    public boolean isCoverOpen() {
        return this.coverOpen;
    }

    /**
     * False until the first screen off, then true until the next unlock broadcast.
     */
    public boolean isScreenLocked() {
        return screenLocked;
    }

}
