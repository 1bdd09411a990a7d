/*
 * Builds the app's notices for boost, battery saving, low battery, heat, Wi-Fi checks, newly
 * installed apps, junk, updates, fast battery drain, network use and heavy apps. Each notice uses
 * a custom RemoteViews layout, and a tap opens an activity marked with parent_type and
 * back_to_main. Callers use the single shared instance. Most send methods queue their work through
 * TaskScheduler.run. Private build*View helpers return null when there is nothing to show, and
 * then nothing is posted. Prefs holds the shared throttling state: daily counters, last-sent times
 * and the latest reported package names. Each notice type has its own fixed id, so a repeat
 * replaces the previous one.
 */
package com.norroto.antivirus.booster.cleaner.manager;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.text.Html;
import android.widget.RemoteViews;

import com.appupdate.core.model.UpdateInfo;
import com.norroto.antivirus.booster.cleaner.R;
import com.norroto.antivirus.booster.cleaner.activity.BatteryInstantActivity;
import com.norroto.antivirus.booster.cleaner.activity.BatterySaveActivity;
import com.norroto.antivirus.booster.cleaner.activity.BoostResultActivity;
import com.norroto.antivirus.booster.cleaner.activity.CoolerActivity;
import com.norroto.antivirus.booster.cleaner.activity.CpuUsageListActivity;
import com.norroto.antivirus.booster.cleaner.activity.JunkCleanActivity;
import com.norroto.antivirus.booster.cleaner.activity.NetworkStatusActivity;
import com.norroto.antivirus.booster.cleaner.activity.SecurityScanActivity;
import com.norroto.antivirus.booster.cleaner.app.ApplicationEx;
import com.norroto.antivirus.booster.cleaner.diagnostics.Logger;
import com.norroto.antivirus.booster.cleaner.async.TaskScheduler;
import com.norroto.antivirus.booster.cleaner.model.pojo.ConfigItem;
import com.norroto.antivirus.booster.cleaner.util.Analytics;
import com.norroto.antivirus.booster.cleaner.util.DateUtil;
import com.norroto.antivirus.booster.cleaner.util.IntentUtil;
import com.norroto.antivirus.booster.cleaner.util.LanguageManager;
import com.norroto.antivirus.booster.cleaner.util.NumberFormatUtil;
import com.norroto.antivirus.booster.cleaner.util.PackageUtils;
import com.norroto.antivirus.booster.cleaner.util.ResourceUtil;
import com.norroto.antivirus.booster.cleaner.util.StringUtil;
import com.norroto.antivirus.booster.cleaner.util.WifiHelper;
import com.norroto.antivirus.booster.cleaner.util.SystemUtils;

import java.util.List;

/**
 * context and notificationManager are package-private so that AppUpdateRunnable can post through
 * the same instance.
 */
public class NotificationHelper {
    /**
     * volatile makes the double-checked locking in getInstance hand other threads a fully built
     * object.
     */
    private static volatile NotificationHelper instance = null;
    Context context = ApplicationEx.getInstance();
    /**
     * Looked up once when the instance is built, then reused by every send method and by
     * AppUpdateRunnable.
     */
    NotificationManager notificationManager = (NotificationManager) ApplicationEx.getInstance().getSystemService(Context.NOTIFICATION_SERVICE);

    public static NotificationHelper getInstance() {
        if (null == instance) {
            synchronized (ReceiverManager.class) {
                // The second null check inside the lock stops two threads that both saw null from
                // each building an instance.
                if (null == instance) {
                    instance = new NotificationHelper();
                }
            }
        }
        return instance;
    }

    /**
     * Queues the boost notice. It has no throttle, so each call posts again and replaces id 16.
     */
    public void sendBoostNotification() {
        TaskScheduler.run(new Runnable() {
            @Override
            public void run() {
                Intent notificationIntent = IntentUtil.createActivityStartIntent(context, BoostResultActivity.class);
                notificationIntent.putExtra("parent_type", "加速页面-通知栏");
                notificationIntent.putExtra("back_to_main", true);
                // The int cast of the clock gives a request code that differs from call to call,
                // so each notice gets its own PendingIntent. FLAG_ONE_SHOT lets a tap fire it only
                // once. The other send methods use the same pattern.
                PendingIntent pIntent = PendingIntent.getActivity(context, (int) System.currentTimeMillis(), notificationIntent,
                        PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);
                LanguageManager.updateLocaleIfNeed(ApplicationEx.getInstance());

                RemoteViews remoteView = new RemoteViews(ApplicationEx.getInstance().getPackageName(), R.layout.layout_notify_common_two_line);
                remoteView.setImageViewResource(R.id.iv_icon, R.drawable.ico_notify_boost);
                remoteView.setTextViewText(R.id.tv_title,
                        ResourceUtil.getString(R.string.notify_boost_title));
                remoteView.setTextColor(R.id.tv_title, ResourceUtil.getColor(R.color.color_E04E586A));
                // The count is the size of MemoryCleaner's cleanable list at the moment the task
                // runs, not when the method was called.
                int cleanSize = MemoryCleaner.getInstance().getCanCleanList(true, true).size();
                // The shown number never drops below 5. For example, 2 cleanable apps show as 5,
                // while 12 show as 12.
                cleanSize = Math.max(5, cleanSize);
                // The resource string is a format pattern. The count is formatted for the locale,
                // placed into the pattern, and the result goes through Html.fromHtml so any markup
                // in it is rendered.
                remoteView.setTextViewText(R.id.tv_content, Html.fromHtml(String.format(
                        ResourceUtil.getString(R.string.notify_boost_content), NumberFormatUtil.formatLocaleInteger(cleanSize))));
                setButtonBackground(remoteView, R.id.tv_action, R.drawable.btn_red_selector_round100dp);
                remoteView.setTextViewText(R.id.tv_action,
                        ResourceUtil.getString(R.string.boost_do_boost));
                NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context)
                        .setSmallIcon(R.drawable.ico_notify_small)
                        .setAutoCancel(true).setContent(remoteView)
                        .setContentIntent(pIntent);

                Analytics.onStartSession(ApplicationEx.getInstance());
                Analytics.logEvent("通知栏显示-加速");
                Analytics.onEndSession(ApplicationEx.getInstance());

                notificationManager.notify(16, mBuilder.build());
            }
        });
    }

    /**
     * Runs entirely on the caller's thread with no throttle, so each call posts again and replaces
     * id 32.
     */
    public void sendOneTapSaveBattery() {
        Intent notificationIntent = IntentUtil.createActivityStartIntent(context, BatterySaveActivity.class);
        notificationIntent.putExtra("parent_type", "省电页面-通知栏-一键省电");
        notificationIntent.putExtra("back_to_main", true);
        PendingIntent pIntent = PendingIntent.getActivity(context, (int) System.currentTimeMillis(), notificationIntent,
                PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);

        LanguageManager.updateLocaleIfNeed(ApplicationEx.getInstance());
        LanguageManager.updateLocaleIfNeed(ApplicationEx.getInstance());
        RemoteViews remoteView = new RemoteViews(ApplicationEx.getInstance().getPackageName(), R.layout.layout_notify_common_one_line);
        remoteView.setTextViewText(R.id.tv_notification_content,
                ResourceUtil.getString(R.string.notify_save_battery_content));
        remoteView.setTextViewText(R.id.tv_action,
                ResourceUtil.getString(R.string.notify_save_battery_action));
        remoteView.setImageViewResource(R.id.iv_icon, R.drawable.ico_notify_battery);

        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context)
                .setSmallIcon(R.drawable.ico_notify_small)
                .setAutoCancel(true).setContent(remoteView)
                .setContentIntent(pIntent);

        Analytics.onStartSession(ApplicationEx.getInstance());
        Analytics.logEvent("通知栏显示-一键省电");
        Analytics.onEndSession(ApplicationEx.getInstance());

        notificationManager.notify(32, mBuilder.build());
    }

    /**
     * Work is queued, and the two-hour gap is checked when the task runs, not when the method is
     * called.
     */
    public void sendHighTemperatureNotification(int temperature) {
        TaskScheduler.run(new Runnable() {
            @Override
            public void run() {
                // 7200000 ms is two hours. The stored time defaults to 0, so the first call ever
                // passes. For example, if a notice went out at time T, a call at T plus 1 hour is
                // dropped, and one at T plus 2 hours and 1 ms posts.
                if (System.currentTimeMillis() - Prefs.getLong("high_temperature_time", 0) > 7200000) {
                    Intent notificationIntent = IntentUtil.createActivityStartIntent(context, CoolerActivity.class);
                    notificationIntent.putExtra("parent_type", "降温頁面-通知栏");
                    notificationIntent.putExtra("back_to_main", true);
                    PendingIntent pIntent = PendingIntent.getActivity(context, (int) System.currentTimeMillis(), notificationIntent,
                            PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);
                    LanguageManager.updateLocaleIfNeed(ApplicationEx.getInstance());

                    RemoteViews remoteView = new RemoteViews(ApplicationEx.getInstance().getPackageName(), R.layout.layout_notify_common_one_line);
                    remoteView.setImageViewResource(R.id.iv_icon, R.drawable.ico_notify_temperature);
                    // The temperature is formatted as a locale integer and placed into the
                    // resource pattern before HTML rendering.
                    remoteView.setTextViewText(R.id.tv_notification_content, Html.fromHtml(String.format(
                            ResourceUtil.getString(R.string.notify_cooler_content), NumberFormatUtil.formatLocaleInteger(temperature))));
                    remoteView.setTextViewText(R.id.tv_action,
                            ResourceUtil.getString(R.string.notify_cooler_action));

                    NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context)
                            .setSmallIcon(R.drawable.ico_notify_small)
                            .setAutoCancel(true).setContent(remoteView)
                            .setContentIntent(pIntent);

                    Analytics.onStartSession(ApplicationEx.getInstance());
                    Analytics.logEvent("通知栏显示-降温通知");
                    Analytics.onEndSession(ApplicationEx.getInstance());

                    notificationManager.notify(64, mBuilder.build());
                    // The time is saved only after notify, so a run that throws before this point
                    // does not start the two-hour wait.
                    Prefs.setLong("high_temperature_time", System.currentTimeMillis());
                }
            }
        });
    }


    /**
     * Runs on the caller's thread and allows at most three notices per calendar day.
     */
    public void sendWifiSecurityCheckNotification(String ssid) {
        // The counter restarts whenever the last Wi-Fi notice was not sent today, so the limit is
        // per day, not a rolling 24 hours.
        if (!DateUtil.isToday(Prefs.getLong("last_notification_wifi_check_time", 0))) {
            Prefs.setInt("notification_wifi_check_count", 0);
        }
        int checkWifiCount = Prefs.getInt("notification_wifi_check_count", 0);

        // Stored counts 0, 1 and 2 pass. The third send stores 3, so every later call that day is
        // skipped until the reset above.
        if (checkWifiCount <= 2) { //当天最多提醒三次

            checkWifiCount++;
            // The counter and time are saved before the notice is built, so a failure further down
            // still uses one of the day's three sends.
            Prefs.setInt("notification_wifi_check_count", checkWifiCount);
            Prefs.setLong("last_notification_wifi_check_time", System.currentTimeMillis());
            Logger.debug("wifi", "send notify now ...");
            Intent notificationIntent = IntentUtil.createActivityStartIntent(context, SecurityScanActivity.class);
            notificationIntent.putExtra("scan_type", 1);
            notificationIntent.putExtra("parent_type", "安全扫描-WIFI接入通知点击");
            notificationIntent.putExtra("back_to_main", true);

            RemoteViews remoteView = new RemoteViews(context.getPackageName(), R.layout.layout_notify_common_two_line);
            remoteView.setImageViewResource(R.id.iv_icon, R.drawable.ico_notify_wifi);
            String wifiName = WifiHelper.convertValidString(ssid);
            // Names longer than 20 characters are cut. For example, a 25-character SSID becomes
            // its first 20 characters plus "...", 23 in all.
            if (wifiName.length() > 20) {
                wifiName = wifiName.substring(0, 20) + "...";
            }
            remoteView.setTextViewText(R.id.tv_title,
                    Html.fromHtml(String.format(ResourceUtil.getString(R.string.notify_wifi_check_title), wifiName)));
            remoteView.setTextColor(R.id.tv_title, ResourceUtil.getColor(R.color.color_E04E586A));
            remoteView.setTextViewText(R.id.tv_content,
                    ResourceUtil.getString(R.string.notify_wifi_check_content));
            remoteView.setTextViewText(R.id.tv_action,
                    ResourceUtil.getString(R.string.notify_wifi_check));

            setButtonBackground(remoteView, R.id.tv_action, R.drawable.btn_red_selector_round100dp);

            PendingIntent pIntent = PendingIntent.getActivity(context, (int) System.currentTimeMillis(), notificationIntent,
                    PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);

            NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context)
                    .setSmallIcon(R.drawable.ico_notify_small)
                    .setAutoCancel(true).setContent(remoteView)
                    .setContentIntent(pIntent);

            Analytics.onStartSession(ApplicationEx.getInstance());
            Analytics.logEvent("通知栏显示-WIFI安全扫描");
            Analytics.onEndSession(ApplicationEx.getInstance());

            // Id 8 is this notice's own slot, so a second Wi-Fi notice the same day replaces the
            // first.
            notificationManager.notify(8, mBuilder.build());
        }
    }

    /**
     * Runs on the caller's thread with no throttle. It opens the same BatterySaveActivity as
     * sendOneTapSaveBattery and differs only in its text, its parent_type and id 128.
     */
    public void sendBatteryLowPowerNotification() {
        Intent notificationIntent = IntentUtil.createActivityStartIntent(context, BatterySaveActivity.class);
        notificationIntent.putExtra("parent_type", "省电页面-通知栏-低电量通知");
        notificationIntent.putExtra("back_to_main", true);
        PendingIntent pIntent = PendingIntent.getActivity(context, (int) System.currentTimeMillis(),
                notificationIntent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);

        LanguageManager.updateLocaleIfNeed(ApplicationEx.getInstance());
        LanguageManager.updateLocaleIfNeed(ApplicationEx.getInstance());
        RemoteViews remoteView = new RemoteViews(ApplicationEx.getInstance().getPackageName(), R.layout.layout_notify_common_one_line);
        remoteView.setTextViewText(R.id.tv_notification_content,
                ResourceUtil.getString(R.string.notify_low_battery_content));
        remoteView.setTextViewText(R.id.tv_action,
                ResourceUtil.getString(R.string.notify_low_battery_action));
        remoteView.setImageViewResource(R.id.iv_icon, R.drawable.ico_notify_battery);

        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context)
                .setSmallIcon(R.drawable.ico_notify_small)
                .setAutoCancel(true).setContent(remoteView)
                .setContentIntent(pIntent);

        Analytics.onStartSession(ApplicationEx.getInstance());
        Analytics.logEvent("通知栏显示-低电量通知");
        Analytics.onEndSession(ApplicationEx.getInstance());

        notificationManager.notify(128, mBuilder.build());
    }


    /**
     * Queues the check for a newly installed package. It has no throttle, but it posts nothing
     * when the package has no readable label.
     */
    public void sendInstalledAppSecurityCheckNotification(final String pkgName) {
        TaskScheduler.run(new Runnable() {
            @Override
            public void run() {
                Intent notificationIntent = IntentUtil.createActivityStartIntent(context, SecurityScanActivity.class);
                notificationIntent.putExtra("scan_type", 16);
                notificationIntent.putExtra("package_name", pkgName);
                notificationIntent.putExtra("parent_type", "安全扫描-新装APP通知点击");
                notificationIntent.putExtra("back_to_main", true);
                PendingIntent pIntent = PendingIntent.getActivity(context, (int) System.currentTimeMillis(), notificationIntent,
                        PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);
                // A null view means PackageUtils gave an empty name for pkgName, so the notice is
                // skipped.
                RemoteViews remoteView = buildAppCheckView(pkgName);
                if (remoteView != null) {
                    NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context)
                            .setSmallIcon(R.drawable.ico_notify_small)
                            .setAutoCancel(true).setContent(remoteView)
                            .setContentIntent(pIntent);

                    Analytics.onStartSession(ApplicationEx.getInstance());
                    Analytics.logEvent("通知栏显示-新装APP安全扫描");
                    Analytics.onEndSession(ApplicationEx.getInstance());

                    notificationManager.notify(2048, mBuilder.build());
                }
            }
        });
    }

    /**
     * Queues the junk notice for a given size in bytes. Nothing is posted when buildJunkView
     * returns null for a size of 0 or less.
     */
    public void sendJunkCleanNotification(final long junkSize) {
        TaskScheduler.run(new Runnable() {
            @Override
            public void run() {
                Intent notificationIntent = IntentUtil.createActivityStartIntent(context, JunkCleanActivity.class);
                notificationIntent.putExtra("parent_type", "垃圾清理-预扫描通知点击");
                notificationIntent.putExtra("back_to_main", true);
                PendingIntent pIntent = PendingIntent.getActivity(context, (int) System.currentTimeMillis(), notificationIntent,
                        PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);
                RemoteViews remoteView = buildJunkView(junkSize);
                if (remoteView != null) {
                    NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context)
                            .setSmallIcon(R.drawable.ico_notify_small)
                            .setAutoCancel(true).setContent(remoteView)
                            .setContentIntent(pIntent);

                    Analytics.onStartSession(ApplicationEx.getInstance());
                    Analytics.logEvent("通知栏显示-预扫描通知");
                    Analytics.onEndSession(ApplicationEx.getInstance());

                    notificationManager.notify(8192, mBuilder.build());
                }
            }
        });
    }

    /**
     * Builds nothing here. All the update-notice work happens in AppUpdateRunnable.run on the
     * scheduler.
     */
    public void sendAppUpdateNotification(final UpdateInfo updateInfo) {
        TaskScheduler.run(new AppUpdateRunnable(this, updateInfo));
    }

    /**
     * Allows at most three notices a day, with the same reset rule as the Wi-Fi check. The counter
     * is raised before the task is queued, so a call whose view turns out null still uses one of
     * the three.
     */
    public void sendBatteryDrainFastNotification(final String packageName) {
        if (!DateUtil.isToday(Prefs.getLong("last_notification_battery_drain_time", 0))) {
            Prefs.setInt("notification_battery_drain_count", 0);
        }
        int drainCount = Prefs.getInt("notification_battery_drain_count", 0);

        if (drainCount <= 2) { //当天最多提醒三次

            drainCount++;
            Prefs.setInt("notification_battery_drain_count", drainCount);
            Prefs.setLong("last_notification_battery_drain_time", System.currentTimeMillis());
            TaskScheduler.run(new Runnable() {
                @Override
                public void run() {
                    Intent notificationIntent = IntentUtil.createActivityStartIntent(context, BatteryInstantActivity.class);
                    notificationIntent.putExtra("parent_type", "实时耗电-快速耗电通知点击");
                    notificationIntent.putExtra("back_to_main", true);
                    PendingIntent pIntent = PendingIntent.getActivity(context, (int) System.currentTimeMillis(), notificationIntent,
                            PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);
                    // buildBatteryDrainView records the package and time in Prefs only when it
                    // finds an app name.
                    RemoteViews remoteView = buildBatteryDrainView(packageName);
                    if (remoteView != null) {
                        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context)
                                .setSmallIcon(R.drawable.ico_notify_small)
                                .setAutoCancel(true).setContent(remoteView)
                                .setContentIntent(pIntent);

                        Analytics.onStartSession(ApplicationEx.getInstance());
                        Analytics.logEvent("通知栏显示-快速耗电通知");
                        Analytics.onEndSession(ApplicationEx.getInstance());

                        notificationManager.notify(512, mBuilder.build());
                    }
                }
            });
        }
    }

    /**
     * Allows at most three notices a day, and the counter is raised on the caller's thread before
     * the task is queued.
     */
    public void sendNetWorkOccupantNotification(final String pkgName) {
        if (!DateUtil.isToday(Prefs.getLong("last_notification_network_high_time", 0))) {
            Prefs.setInt("notification_network_high_count", 0);
        }
        int highNetCount = Prefs.getInt("notification_network_high_count", 0);

        if (highNetCount <= 2) { //当天最多提醒三次

            highNetCount++;
            Prefs.setInt("notification_network_high_count", highNetCount);
            Prefs.setLong("last_notification_network_high_time", System.currentTimeMillis());
            TaskScheduler.run(new Runnable() {
                @Override
                public void run() {
                    Intent notificationIntent = IntentUtil.createActivityStartIntent(context, NetworkStatusActivity.class);
                    notificationIntent.putExtra("parent_type", "实时网速-消耗网络带宽通知点击");
                    notificationIntent.putExtra("back_to_main", true);
                    // The package and time are stored before the view is built, so they are saved
                    // even when buildNetworkView returns null and nothing is posted.
                    Prefs.setString("network_high_use_package_name", pkgName);
                    Prefs.setLong("last_high_network_use_time", System.currentTimeMillis());

                    PendingIntent pIntent = PendingIntent.getActivity(context, (int) System.currentTimeMillis(), notificationIntent,
                            PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);
                    RemoteViews remoteView = buildNetworkView(pkgName);
                    if (remoteView != null) {
                    NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context)
                            .setSmallIcon(R.drawable.ico_notify_small)
                            .setAutoCancel(true).setContent(remoteView)
                            .setContentIntent(pIntent);

                    Analytics.onStartSession(ApplicationEx.getInstance());
                    Analytics.logEvent("通知栏显示-消耗网络带宽通知");
                    Analytics.onEndSession(ApplicationEx.getInstance());

                    notificationManager.notify(1024, mBuilder.build());
                    }
                }
            });
        }
    }

    /**
     * Queues the alert. There is no throttle at the call site, and nothing is posted if no app
     * qualifies or the chosen one has no label.
     */
    public void responseHighCpuAlarm() {
        TaskScheduler.run(new Runnable() {
            @Override
            public void run() {
                // Picks the non-system app with the largest value from getMemorySizebyPid, passing
                // item.pid. The result is written into item.memorySize on the list's
                // own items. Because the comparison is strict, the first app wins a tie. An app
                // reporting 0 is never chosen.
                List<ConfigItem> infoList = MemoryCleaner.getInstance().getCanCleanList(true, true);
                // An empty list skips everything, and no Prefs are written.
                if (infoList.size() != 0) {
                    long maxMemory = 0;
                    String maxMemoryPkg = "";
                    for (ConfigItem item : infoList) {
                        if (!PackageUtils.isSystemApp(item.processName)) {
                            item.memorySize = SystemUtils.getMemorySizebyPid(ApplicationEx.getInstance(), item.pid);
                            if (item.memorySize > maxMemory) {
                                maxMemory = item.memorySize;
                                maxMemoryPkg = item.processName;
                            }
                        }
                    }

                    // Stays empty when every listed app is a system app or none reports more than
                    // 0.
                    if (!StringUtil.isEmpty(maxMemoryPkg)) {
                        Intent notificationIntent = IntentUtil.createActivityStartIntent(context, CpuUsageListActivity.class);
                        notificationIntent.putExtra("parent_type", "实时cpu-cpu高耗通知点击");
                        notificationIntent.putExtra("back_to_main", true);
                        PendingIntent pIntent = PendingIntent.getActivity(context, (int) System.currentTimeMillis(), notificationIntent,
                                PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);
                        RemoteViews remoteView = buildCpuView(maxMemoryPkg);
                        if (remoteView != null) {
                        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context)
                                .setSmallIcon(R.drawable.ico_notify_small)
                                .setAutoCancel(true).setContent(remoteView)
                                .setContentIntent(pIntent);

                        Analytics.onStartSession(ApplicationEx.getInstance());
                        Analytics.logEvent("通知栏显示-cpu高耗通知");
                        Analytics.onEndSession(ApplicationEx.getInstance());

                        // The stored time and package below are written only after a notice is
                        // actually posted.
                        notificationManager.notify(16384, mBuilder.build());
                        Prefs.setLong("last_cpu_much_usage_time", System.currentTimeMillis());
                        Prefs.setString("cpu_high_use_package_name", maxMemoryPkg);
                        }
                    }
                }
            }
        });
    }

    /**
     * Returns null when PackageUtils gives no name for the package. Otherwise it returns the
     * two-line view filled with that name.
     */
    private RemoteViews buildAppCheckView(String pkgName) {
        String appName = PackageUtils.getNameByPackage(pkgName, false);
        if (StringUtil.isEmpty(appName)) {
            return null;
        }
        RemoteViews remoteView = new RemoteViews(context.getPackageName(), R.layout.layout_notify_common_two_line);
        remoteView.setImageViewResource(R.id.iv_icon, R.drawable.ico_notify_security);
        remoteView.setTextViewText(R.id.tv_title,
                Html.fromHtml(String.format(ResourceUtil.getString(R.string.notify_app_check_title), appName)));
        remoteView.setTextViewText(R.id.tv_content,
                ResourceUtil.getString(R.string.notify_app_check_content));
        remoteView.setTextColor(R.id.tv_content, ResourceUtil.getColor(R.color.color_8F4E586A));
        remoteView.setTextViewText(R.id.tv_action,
                ResourceUtil.getString(R.string.notify_security_check));
        // This replaces the drawable set above, because RemoteViews applies its recorded actions
        // in order and the last one wins.
        remoteView.setImageViewBitmap(R.id.iv_icon, PackageUtils.getPackageBitmapIcon(pkgName));
        return remoteView;
    }

    /**
     * Returns null for a size of 0 or less, so the caller posts nothing. Otherwise the title shows
     * the size formatted by NumberFormatUtil.
     */
    private RemoteViews buildJunkView(long junkSize) {
        if (junkSize <= 0) {
            return null;
        }

        LanguageManager.updateLocaleIfNeed(ApplicationEx.getInstance());

        RemoteViews remoteView = new RemoteViews(ApplicationEx.getInstance().getPackageName(), R.layout.layout_notify_common_two_line);

        remoteView.setTextColor(R.id.tv_title, ResourceUtil.getColor(R.color.color_E04E586A));
        remoteView.setImageViewResource(R.id.iv_icon, R.drawable.ico_notify_cleaner);
        remoteView.setTextViewText(R.id.tv_action,
                ResourceUtil.getString(R.string.clean));
        setButtonBackground(remoteView, R.id.tv_action, R.drawable.btn_green_selector_round100dp);
        // The byte count is turned into a readable file size, placed into the pattern, and then
        // rendered as HTML.
        remoteView.setTextViewText(R.id.tv_title,
                Html.fromHtml(String.format(ResourceUtil.getString(R.string.notify_junk_pre_scan), NumberFormatUtil.formatFileSize(context, junkSize, true))));
        remoteView.setTextColor(R.id.tv_content, ResourceUtil.getColor(R.color.color_8F4E586A));
        remoteView.setTextViewText(R.id.tv_content,
                ResourceUtil.getString(R.string.notify_junk_pre_scan_content));

        return remoteView;
    }

    /**
     * Returns null when the package has no name. Otherwise it stores the package and time in Prefs
     * and then builds the view.
     */
    private RemoteViews buildBatteryDrainView(final String pkgName) {
        LanguageManager.updateLocaleIfNeed(ApplicationEx.getInstance());

        String appName = PackageUtils.getNameByPackage(pkgName, false);
        if (StringUtil.isEmpty(appName)) {
            return null;
        }

        // These Prefs writes happen inside the queued task, after the daily counter was already
        // raised on the caller's thread.
        Prefs.setString("draining_fast_package_name", pkgName);
        Prefs.setLong("last_drain_fast_time", System.currentTimeMillis());

        RemoteViews remoteView = new RemoteViews(ApplicationEx.getInstance().getPackageName(), R.layout.layout_notify_common_two_line);
        remoteView.setTextViewText(R.id.tv_title,
                ResourceUtil.getString(R.string.notify_battery_harmful_title));
        remoteView.setTextColor(R.id.tv_title, ResourceUtil.getColor(R.color.color_E04E586A));
        remoteView.setTextViewText(R.id.tv_content,
                Html.fromHtml(String.format(ResourceUtil.getString(R.string.notification_battery_harmful_app_tips), appName)));
        remoteView.setTextColor(R.id.tv_content, ResourceUtil.getColor(R.color.color_8F4E586A));
        // The package's own icon is used here, unlike the CPU view, which uses a fixed drawable.
        remoteView.setImageViewBitmap(R.id.iv_icon, PackageUtils.getPackageBitmapIcon(pkgName));
        remoteView.setTextViewText(R.id.tv_action,
                ResourceUtil.getString(R.string.stop));
        setButtonBackground(remoteView, R.id.tv_action, R.drawable.btn_red_selector_round100dp);
        return remoteView;
    }

    /**
     * Returns null when the package has no name. It writes no Prefs itself, because
     * sendNetWorkOccupantNotification stores them.
     */
    private RemoteViews buildNetworkView(final String pkgName) {
        LanguageManager.updateLocaleIfNeed(ApplicationEx.getInstance());

        String appName = PackageUtils.getNameByPackage(pkgName, false);
        if (StringUtil.isEmpty(appName)) {
            return null;
        }

        RemoteViews remoteView = new RemoteViews(ApplicationEx.getInstance().getPackageName(), R.layout.layout_notify_common_two_line);
        remoteView.setTextViewText(R.id.tv_title,
                ResourceUtil.getString(R.string.notify_network_harmful_title));
        remoteView.setTextColor(R.id.tv_title, ResourceUtil.getColor(R.color.color_E04E586A));
        remoteView.setTextViewText(R.id.tv_content,
                Html.fromHtml(String.format(ResourceUtil.getString(R.string.notify_network_harmful_app_tips), appName)));
        remoteView.setTextColor(R.id.tv_content, ResourceUtil.getColor(R.color.color_8F4E586A));
        remoteView.setImageViewBitmap(R.id.iv_icon, PackageUtils.getPackageBitmapIcon(pkgName));

        remoteView.setTextViewText(R.id.tv_action,
                ResourceUtil.getString(R.string.stop));
        // Same effect as setButtonBackground, written out directly.
        remoteView.setInt(R.id.tv_action, "setBackgroundResource", R.drawable.btn_red_selector_round100dp);
        return remoteView;
    }

    /**
     * Returns null when the package has no name. The icon is a fixed drawable, not the app's own.
     */
    private RemoteViews buildCpuView(String pkgName) {
        LanguageManager.updateLocaleIfNeed(ApplicationEx.getInstance());

        String appName = PackageUtils.getNameByPackage(pkgName, false);
        if (StringUtil.isEmpty(appName)) {
            return null;
        }

        RemoteViews remoteView = new RemoteViews(ApplicationEx.getInstance().getPackageName(), R.layout.layout_notify_common_two_line);
        remoteView.setTextViewText(R.id.tv_title,
                ResourceUtil.getString(R.string.notify_cpu_harmful_title));
        remoteView.setTextColor(R.id.tv_title, ResourceUtil.getColor(R.color.color_E04E586A));
        remoteView.setTextViewText(R.id.tv_content,
                Html.fromHtml(String.format(ResourceUtil.getString(R.string.notify_cpu_harmful_app_tips), appName)));
        remoteView.setTextColor(R.id.tv_content, ResourceUtil.getColor(R.color.color_8F4E586A));
        remoteView.setImageViewResource(R.id.iv_icon, R.drawable.ico_notify_cpu);

        remoteView.setTextViewText(R.id.tv_action,
                ResourceUtil.getString(R.string.stop));
        remoteView.setInt(R.id.tv_action, "setBackgroundResource", R.drawable.btn_red_selector_round100dp);
        return remoteView;
    }

    /**
     * drawableId is passed to setBackgroundResource, so it must be a drawable resource id, not a
     * color value.
     */
    private void setButtonBackground(RemoteViews remoteView, int id, int drawableId) {
        // RemoteViews records this reflective call and replays it by method name when the
        // notification's view is inflated. Any error from it therefore appears then, not here.
        remoteView.setInt(id, "setBackgroundResource", drawableId);
    }
}
