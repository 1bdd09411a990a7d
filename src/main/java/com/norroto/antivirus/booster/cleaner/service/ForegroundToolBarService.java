/*
 * Keeps the app in the foreground with an ongoing notification whose custom view shows memory,
 * battery, storage, CPU and network figures, with a tap action for each area. onCreate schedules
 * setup that posts the notification, starts an 8-second refresh and registers for EventBus refresh
 * start and stop events. Each refresh rebuilds the RemoteViews through buildRemoteViews and posts
 * them again under the same foreground id. buildRemoteViews draws the battery bar and CPU ring
 * into bitmaps using one off-screen inflated view kept in toolbarView. It reads last-action
 * timestamps from Prefs to decide which areas show a warning, and fields carry the previous
 * battery and CPU readings between refreshes.
 */
package com.norroto.antivirus.booster.cleaner.service;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RemoteViews;

import com.norroto.antivirus.booster.cleaner.R;
import com.norroto.antivirus.booster.cleaner.activity.MainActivity;
import com.norroto.antivirus.booster.cleaner.app.ApplicationEx;
import com.norroto.antivirus.booster.cleaner.async.TaskScheduler;
import com.norroto.antivirus.booster.cleaner.diagnostics.CallerInfo;
import com.norroto.antivirus.booster.cleaner.diagnostics.Logger;
import com.norroto.antivirus.booster.cleaner.home.boost.BoostHomeCard;
import com.norroto.antivirus.booster.cleaner.manager.BatteryMonitor;
import com.norroto.antivirus.booster.cleaner.manager.CleanListManager;
import com.norroto.antivirus.booster.cleaner.manager.NetworkSpeed;
import com.norroto.antivirus.booster.cleaner.manager.NotificationHelper;
import com.norroto.antivirus.booster.cleaner.manager.Prefs;
import com.norroto.antivirus.booster.cleaner.model.event.RefreshStartEvent;
import com.norroto.antivirus.booster.cleaner.model.event.RefreshStopEvent;
import com.norroto.antivirus.booster.cleaner.util.DateUtil;
import com.norroto.antivirus.booster.cleaner.util.DimenUtil;
import com.norroto.antivirus.booster.cleaner.util.IntentUtil;
import com.norroto.antivirus.booster.cleaner.util.LanguageManager;
import com.norroto.antivirus.booster.cleaner.util.MemoryUtils;
import com.norroto.antivirus.booster.cleaner.util.NumberFormatUtil;
import com.norroto.antivirus.booster.cleaner.util.ProcessUtils;
import com.norroto.antivirus.booster.cleaner.util.ResourceUtil;
import com.norroto.antivirus.booster.cleaner.util.ScreenUtils;
import com.norroto.antivirus.booster.cleaner.util.TemperatureUtil;
import com.norroto.antivirus.booster.cleaner.view.CircleProgressBar;
import com.norroto.antivirus.booster.cleaner.view.PowerBoostProgressBar;

import de.greenrobot.event.EventBus;

public class ForegroundToolBarService extends Service {
    private int memoryUsage;
    private int storageUsage;
    /**
     * CPU percent from the previous refresh, starting at 0. drawCpuCircle is asked to invalidate
     * the ring only when the new reading differs.
     */
    private int lastCpuUsage;
    private final int boostIntervalMs = 12 * 60 * 60 * 1000;
    /**
     * Minimum time since the last related action before a toolbar item is flagged again.
     */
    private final int checkIntervalMs = 30 * 60 * 1000;

    /**
     * Last rendered battery bar, taken from the battery view's drawing cache in toolbarView. It is
     * reused until the battery percent changes.
     */
    private Bitmap batteryBitmap;
    /**
     * Created once and then reused, so stopRefresh removes the same Runnable instance that
     * startRefresh scheduled.
     */
    private Runnable refreshTask;
    /**
     * Percent seen at the last refresh. It starts at 0, but the first refresh renders anyway
     * because batteryBitmap is still null.
     */
    private int lastBatteryPercent;

    /**
     * Inflated once and never attached to a window. It is the off-screen source for the battery
     * and CPU bitmaps, so it must exist before drawCpuCircle runs.
     */
    private View toolbarView;
    /**
     * Null until showForeground runs. The refresh task reuses this builder to post new content and
     * skips posting while it is null.
     */
    private NotificationCompat.Builder notificationBuilder;


    @Override
    public void onCreate() {
        super.onCreate();
        // Setup runs in a task handed to TaskScheduler with 500 ms. EventBus registration happens
        // only inside that task, so refresh events posted before it runs are not received.
        TaskScheduler.schedule(500, new Runnable() {
            @Override
            public void run() {
                showForeground(true);
                startRefresh();

                EventBus.getDefault().register(ForegroundToolBarService.this);
            }
        });
        Logger.d("app_init", CallerInfo.getFileLineMethod(1));
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means clients cannot bind; the service runs only as a started service.
        return null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
        stopRefresh();
        // Destroying the service starts it again. Unregistering and stopping the refresh first keep
        // the old instance from receiving refresh events or posting.
        startService(new Intent(this, ForegroundToolBarService.class));
    }

    /**
     * EventBus delivers these on the main thread because of the onEventMainThread naming, but only
     * while the service is registered.
     */
    public void onEventMainThread(RefreshStopEvent event) {
        stopRefresh();
    }

    public void onEventMainThread(RefreshStartEvent event) {
        startRefresh();
    }

    /**
     * With true, builds the notification, keeps the builder for later refreshes and moves the
     * service to the foreground. With false, stopForeground(true) drops the foreground state and
     * removes the notification.
     */
    private void showForeground(boolean foreground) {
        if (foreground) {

            Resources res = ApplicationEx.getInstance().getResources();

            // Tapping the notification body opens MainActivity. The tool areas inside the custom
            // view get their own broadcast intents in buildRemoteViews.
            PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, IntentUtil.createActivityStartIntent(this, MainActivity.class), 0);
            notificationBuilder = new NotificationCompat.Builder(this)
                    .setSmallIcon(R.drawable.ico_notify_small)
                    .setLargeIcon(BitmapFactory.decodeResource(res, R.drawable.ic_launcher))
                    .setContentTitle(res.getText(R.string.app_name))

                    .setContentIntent(pendingIntent);

            RemoteViews rm = buildRemoteViews();

            notificationBuilder.setContent(rm);
            notificationBuilder.setPriority(NotificationCompat.PRIORITY_MAX);

            Notification notification = notificationBuilder.getNotification();
            // FLAG_NO_CLEAR and FLAG_ONGOING_EVENT keep the notification from being swiped or
            // cleared away.
            notification.flags = Notification.FLAG_NO_CLEAR | Notification.FLAG_ONGOING_EVENT;
            boolean isTR = LanguageManager.get().getLanguage().equals("tr");
            // Id 2 under Turkish, otherwise 1. The refresh task computes the id the same way, so
            // its posts replace this notification rather than add another.
            startForeground(isTR ? 2 : 1, notification);

        } else {
            stopForeground(true);
        }
    }

    /**
     * Schedules refreshTask at a fixed 8-second period, starting at 0. Each run rebuilds the whole
     * custom view and re-posts it through startForeground.
     */
    private void startRefresh() {
        if (refreshTask == null) {
            refreshTask = new Runnable() {
                @Override
                public void run() {
                    RemoteViews remoteViews = buildRemoteViews();
                    if (notificationBuilder != null) {
                        notificationBuilder.setContent(remoteViews);
                        notificationBuilder.setPriority(NotificationCompat.PRIORITY_MAX);

                        Notification notification = notificationBuilder.getNotification();
                        notification.flags = Notification.FLAG_NO_CLEAR | Notification.FLAG_ONGOING_EVENT;
                        boolean isTR = LanguageManager.get().getLanguage().equals("tr");
                        startForeground(isTR ? 2 : 1, notification);
                    }
                }
            };
        }
        TaskScheduler.scheduleTaskAtFixedRateIgnoringTaskRunningTime(0, 8 * 1000, refreshTask);
    }

    /**
     * Leaves refreshTask in its field, so a later startRefresh schedules the same instance again.
     */
    private void stopRefresh() {
        TaskScheduler.removeScheduledTask(refreshTask);
    }

    /**
     * Renders the CPU ring off-screen: teal colors when state is true, red otherwise, with
     * progress set to usage. It is laid out by hand at left 0, top -4 dp, right 67 dp, bottom 54
     * dp (67 dp wide, 58 dp tall), because it has no window. draw requests an invalidate only when
     * the reading changed. After the bitmap is taken, the drawing cache is destroyed and disabled
     * so the next call builds a fresh one.
     */
    private Bitmap drawCpuCircle(int usage, boolean state, boolean draw) {

        CircleProgressBar circleProgressBar = (CircleProgressBar) toolbarView
                .findViewById(R.id.tv_cpu_usage_progress);

        circleProgressBar.setCirclePaintColor(state ? ResourceUtil.getColor(R.color.color_FF00C8C3) : ResourceUtil.getColor(R.color.color_FFFD5B5B));
        circleProgressBar.setCircleProgressBgColor(state ? ResourceUtil.getColor(R.color.color_3D56B2BA) : ResourceUtil.getColor(R.color.color_3DE5466C));
        circleProgressBar.setProgress(usage);
        circleProgressBar.setCircleWidth(ScreenUtils.dp2Px(4));
        circleProgressBar.layout(0, DimenUtil.dpToPx(-4, this.getResources()), DimenUtil.dpToPx(67, this.getResources()), DimenUtil.dpToPx(54, this.getResources()));
        circleProgressBar.setDrawingCacheEnabled(true);
        if (draw) {
            circleProgressBar.invalidate();
        }
        Bitmap bitmap = Bitmap.createBitmap(circleProgressBar.getDrawingCache(true));

        circleProgressBar.destroyDrawingCache();
        circleProgressBar.setDrawingCacheEnabled(false);
        return bitmap;
    }

    /**
     * Builds a new RemoteViews on every call from current system readings. The locale is refreshed
     * first so the label strings below follow the chosen language. Each tool area gets an icon
     * picked by a normal-or-warning decision and a broadcast PendingIntent for taps.
     */
    private RemoteViews buildRemoteViews() {
        LanguageManager.updateLocaleIfNeed(ApplicationEx.getInstance());
        RemoteViews remoteViews = new RemoteViews(getPackageName(), R.layout.layout_foreground_tool_circle_bar_black);

        if (toolbarView == null) {
            toolbarView = LayoutInflater.from(this).inflate(R.layout.layout_notify_inflate_view, null);
        }
        // set memory data
        // Boost
        long total = MemoryUtils.total();
        long available = MemoryUtils.available();
        long result = total - available;
        int keptBoostPercent = Prefs.getKeepBoostPromotion();
        // Percent of RAM in use, or 0 when total is 0 to avoid dividing by zero. Example: total
        // 4000 and available 1000 give 3000 * 100 / 4000 = 75. The multiply is done in long.
        int memoryUsed = total == 0 ? 0 : (int) (result * 100 / total);
        // A nonzero kept boost promotion caps the shown figure. With 75 in use and 60 kept, the
        // min gives 60.
        if (total != 0 && keptBoostPercent != 0) {

            memoryUsed = Math.min(memoryUsed, keptBoostPercent) + (int) (Math.random() * 1);
        }
        // boostNormal true means the normal icon without a warning. The warning shows only when
        // memory is at or above boostWarnPercent, no boost happened in the last 30 minutes and no
        // toolbar boost happened today.
        boolean boostNormal = memoryUsed < BoostHomeCard.boostWarnPercent || System.currentTimeMillis() - Prefs.getLong("last_boost_time", 0) < checkIntervalMs;
        // True when a toolbar boost was recorded on today's date; the default of 0 never counts as
        // today.
        boolean boostToday = DateUtil.isToday(Prefs.getLong("toolbar_boost_action_time", 0));
        boostNormal = boostNormal || boostToday;
        remoteViews.setImageViewResource(R.id.iv_toolbar_boost, boostNormal ? R.drawable.ico_toolbar_boost_normal : R.drawable.ico_toolbar_boost_red);
        // Resource id 0 leaves the warning badge image empty.
        remoteViews.setImageViewResource(R.id.iv_toolbar_boost_warn, boostNormal ? 0 : R.drawable.ico_toolbar_warn);

        this.memoryUsage = memoryUsed;

        // Battery
        boolean batteryExcludedApp = CleanListManager.excludedApps.size() == 0 || System.currentTimeMillis() - Prefs.getLong("last_battery_save", 0) < checkIntervalMs;
        boolean needBoost = System.currentTimeMillis() - Prefs.getLong("toolbar_boost_action_time", 0) > checkIntervalMs;
        boolean batteryNormal = batteryExcludedApp || !boostNormal || !needBoost;
        // 当日对应的电池的点击标记
        boolean batteryToday = DateUtil.isToday(Prefs.getLong("toolbar_battery_action_time", 0));

        // The battery bar is re-rendered only when the percent changed since the last refresh or
        // nothing is cached. Example: 80 then 80 reuses batteryBitmap, while 80 then 79 redraws.
        Bitmap bitmap = this.batteryBitmap;
        int curPercent = BatteryMonitor.availBatteryPercent();
        if (curPercent != lastBatteryPercent || bitmap == null) {
            View batteryLayout = toolbarView.findViewById(R.id.rel_battery_view);
            PowerBoostProgressBar progressBar = (PowerBoostProgressBar) batteryLayout.findViewById(R.id.battery_progress);
            progressBar.setMaxProgress(100.0F);
            // Below 30 percent the bar and icon (set below, on every refresh) turn red.
            if (curPercent < 30) {
                progressBar.setProgressColor(ResourceUtil.getColor(R.color.color_7AFD5B5B));

            } else {
                progressBar.setProgressColor(ResourceUtil.getColor(R.color.color_7A00C858));
            }
            progressBar.setProgress(curPercent);

            // The view has no parent, so it is measured with UNSPECIFIED specs to take its natural
            // size, then laid out at that size before its drawing cache is built.
            batteryLayout.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                    View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            batteryLayout.layout(0, 0, batteryLayout.getMeasuredWidth(), batteryLayout.getMeasuredHeight());
            batteryLayout.invalidate();
            batteryLayout.buildDrawingCache();
            // The bitmap is the view's own drawing cache, kept in batteryBitmap for later
            // refreshes while the percent stays the same.
            bitmap = batteryLayout.getDrawingCache();
            batteryBitmap = bitmap;
        }
        lastBatteryPercent = curPercent;
        remoteViews.setImageViewResource(R.id.iv_toolbar_battery, curPercent < 30 ? R.drawable.ico_toolbar_battery_red : R.drawable.ico_toolbar_battery_normal);
        // getDrawingCache can return null, for example when the view measured to zero size; the
        // progress image is then left unset for this build.
        if (bitmap != null) {
            remoteViews.setImageViewBitmap(R.id.iv_battery_progress, bitmap);
        }

        // Clean
        int storage = (int) ScreenUtils.storagePercent();
        // cleanNormal starts true when storage use is under 30 percent or junk was cleaned within
        // 2 hours. The following lines also keep it normal while boost shows its warning, within
        // 30 minutes of a toolbar boost, or after a toolbar clean today. Example: 45 percent
        // storage, last junk clean 3 hours ago, boost normal, last toolbar boost an hour ago and
        // no clean today gives the red icon and badge.
        boolean cleanNormal = ScreenUtils.storagePercent() < 30 || System.currentTimeMillis() - Prefs.getLong("last_junk_clean", 0) < 2 * 60 * 60 * 1000;
        // A missing timestamp defaults to 0, so the elapsed time is huge and this is true.
        boolean cleanNeedBoost = System.currentTimeMillis() - Prefs.getLong("toolbar_boost_action_time", 0) > checkIntervalMs;
        cleanNormal = cleanNormal || !boostNormal || !cleanNeedBoost;

        boolean cleanToday = DateUtil.isToday(Prefs.getLong("toolbar_clean_action_time", 0));
        cleanNormal = cleanNormal || cleanToday;
        remoteViews.setImageViewResource(R.id.iv_toolbar_clean, cleanNormal ? R.drawable.ico_toolbar_clean_normal : R.drawable.ico_toolbar_clean_red);
        remoteViews.setImageViewResource(R.id.iv_toolbar_clean_warn, cleanNormal ? 0 : R.drawable.ico_toolbar_warn);
        this.storageUsage = storage;

        // Cpu
        int realTimeCpuInfoWithFilter = ProcessUtils.getRealTimeCpuInfoWithFilter();
        // Usage below 70 keeps the teal colors; cpuNormal true means no warning.
        boolean cpuNormal = realTimeCpuInfoWithFilter < 70 || System.currentTimeMillis() - Prefs.getLong("last_cpu_much_usage_time", 0) < checkIntervalMs;
        // The ring is invalidated only when the reading differs from the last refresh;
        // lastCpuUsage is updated below, after this comparison.
        Bitmap cpuBitmap = drawCpuCircle(realTimeCpuInfoWithFilter, cpuNormal, lastCpuUsage != realTimeCpuInfoWithFilter);

        remoteViews.setImageViewBitmap(R.id.iv_toolbar_cpu_circle, cpuBitmap);
        boolean isTR = LanguageManager.get().getLanguage().equals("tr");
        remoteViews.setTextViewText(R.id.tv_cpu_percent, NumberFormatUtil.formatLocaleInteger(realTimeCpuInfoWithFilter));
        // The number, ring and unit sign share the same teal or red choice from cpuNormal.
        remoteViews.setTextColor(R.id.tv_cpu_percent, getResources().getColor(cpuNormal ? R.color.color_FF00C8C3 : R.color.color_FFFD5B5B));
        remoteViews.setImageViewResource(R.id.iv_toolbar_cpu_warn, cpuNormal ? 0 : R.drawable.ico_toolbar_warn);
        // Only one of the two unit views gets the percent sign: the Turkish one under Turkish, the
        // other view otherwise. Null text empties the unused view.
        remoteViews.setTextViewText(R.id.tv_precent_unit_language_tr, isTR ? "%" : null);
        remoteViews.setTextViewText(R.id.tv_precent_unit_language_others, isTR ? null : "%");

        remoteViews.setTextColor(R.id.tv_precent_unit_language_tr, getResources().getColor(cpuNormal ? R.color.color_FF00C8C3 : R.color.color_FFFD5B5B));
        remoteViews.setTextColor(R.id.tv_precent_unit_language_others, getResources().getColor(cpuNormal ? R.color.color_FF00C8C3 : R.color.color_FFFD5B5B));
        this.lastCpuUsage = realTimeCpuInfoWithFilter;

        // Network Speed
        String[] netSpeed = NetworkSpeed.instance().getTotalNetworkSpeedString();
        // Index 0 fills the download field and index 1 fills the upload field.
        remoteViews.setTextViewText(R.id.tv_toolbar_down_speed, netSpeed[0]);
        remoteViews.setTextViewText(R.id.tv_toolbar_up_speed, netSpeed[1]);
        // Set Click actions
        // boost
        remoteViews.setTextViewText(R.id.tv_boost, ResourceUtil.getString(R.string.toolbar_boost));
        remoteViews.setTextViewText(R.id.tv_cpu, ResourceUtil.getString(R.string.toolbar_cpu));
        remoteViews.setTextViewText(R.id.tv_clean, ResourceUtil.getString(R.string.toolbar_clean));
        remoteViews.setTextViewText(R.id.tv_battery, ResourceUtil.getString(R.string.toolbar_battery));
        Intent boostIntent = new Intent("com.norroto.antivirus.booster.cleaner.action.BOOST");
        // Taps are delivered as broadcasts with app-specific actions, each area with its own
        // request code from 1 to 6. FLAG_UPDATE_CURRENT updates the extras of an existing matching
        // PendingIntent instead of creating another.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(this, 1, boostIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        remoteViews.setOnClickPendingIntent(R.id.layout_boost, pendingIntent);

        // cpu
        int temperature = TemperatureUtil.getDeviceTemperature(this);
        // Above 60 degrees (red on the boost card) the cooling notice is offered; it posts at most
        // once per two hours.
        if (temperature > 60) {
            NotificationHelper.getInstance().sendHighTemperatureNotification(temperature);
        }
        Intent cpuIntent = new Intent("com.norroto.antivirus.booster.cleaner.action.CPU");
        // Because of FLAG_UPDATE_CURRENT, this extra is replaced on every refresh, so a tap
        // carries the temperature read in the latest rebuild.
        cpuIntent.putExtra("org_temperature", temperature);
        PendingIntent cpuPendingIntent = PendingIntent.getBroadcast(this, 2, cpuIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        remoteViews.setOnClickPendingIntent(R.id.layout_cpu, cpuPendingIntent);

        // clean
        Intent cleanIntent = new Intent("com.norroto.antivirus.booster.cleaner.action.CLEAN");
        PendingIntent cleanPendingIntent = PendingIntent.getBroadcast(this, 3, cleanIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        remoteViews.setOnClickPendingIntent(R.id.layout_clean, cleanPendingIntent);

        // security
        Intent securityIntent = new Intent("com.norroto.antivirus.booster.cleaner.action.SECURITY_SCAN");
        PendingIntent securityPendingIntent = PendingIntent.getBroadcast(this, 4, securityIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        remoteViews.setOnClickPendingIntent(R.id.layout_security, securityPendingIntent);

        // battery
        Intent batteryIntent = new Intent("com.norroto.antivirus.booster.cleaner.action.BATTERY");
        PendingIntent batteryPendingIntent = PendingIntent.getBroadcast(this, 5, batteryIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        remoteViews.setOnClickPendingIntent(R.id.layout_battery, batteryPendingIntent);

        // Network Speed
        Intent networkIntent = new Intent("com.norroto.antivirus.booster.cleaner.action.NETWORK");
        PendingIntent networkPendingIntent = PendingIntent.getBroadcast(this, 6, networkIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        remoteViews.setOnClickPendingIntent(R.id.layout_network, networkPendingIntent);

        return remoteViews;
    }

}
