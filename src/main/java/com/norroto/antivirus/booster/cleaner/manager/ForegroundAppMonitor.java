/*
 * Decides whether foreground polling should run and drives a Timer that reports package changes.
 * Polling requires usage access from API 21 on, a stored lock password and at least one locked
 * app. refreshMonitoring checks these conditions at construction and on MonitorRefreshEvent and
 * LockerAppChangedEvent. AppLockerUnbindEvent stops the timer and records whether it was running,
 * so the next AppLockerBindEvent restarts it only in that case. The static
 * getTopActivityWithoutCheckPermission is also used by ChargeStateManager.isHome.
 */
package com.norroto.antivirus.booster.cleaner.manager;

import android.app.ActivityManager;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStats;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.os.Build;

import com.norroto.antivirus.booster.cleaner.app.ApplicationEx;
import com.norroto.antivirus.booster.cleaner.diagnostics.Logger;
import com.norroto.antivirus.booster.cleaner.model.event.AppLockerBindEvent;
import com.norroto.antivirus.booster.cleaner.model.event.AppLockerUnbindEvent;
import com.norroto.antivirus.booster.cleaner.model.event.LockerAppChangedEvent;
import com.norroto.antivirus.booster.cleaner.model.event.MonitorRefreshEvent;
import com.norroto.antivirus.booster.cleaner.model.event.ForegroundAppChangedEvent;
import com.norroto.antivirus.booster.cleaner.model.event.UsagePermissionRevokedEvent;
import com.norroto.antivirus.booster.cleaner.util.StringUtil;
import com.norroto.antivirus.booster.cleaner.lock.LockManager;
import com.norroto.antivirus.booster.cleaner.model.dao.LockerAppDao;

import de.greenrobot.event.EventBus;

import java.util.Iterator;
import java.util.List;
import java.util.SortedMap;
import java.util.Timer;
import java.util.TimerTask;
import java.util.TreeMap;

/**
 * While app locking is active, polls the foreground package every second. It posts
 * ForegroundAppChangedEvent(new, previous) whenever the package changes.
 */
public class ForegroundAppMonitor implements ApplicationEx.AppCloseListener {

    private static String TAG = "ForegroundAppMonitor";
    private Context context;
    /**
     * Non-null exactly while polling. Start and stop are synchronized because the timer thread,
     * the main thread and EventBus async threads all call them.
     */
    private Timer timer = null;
    private static ForegroundAppMonitor instance = null;
    /**
     * Starts empty, so the first package read produces an event whose previous package is empty.
     */
    private String lastForegroundPackage = "";
    /**
     * Set by an unbind only when a timer was actually stopped.
     */
    private boolean pendingRestart;

    public static ForegroundAppMonitor getInstance() {
		if (instance == null) {
			synchronized(ForegroundAppMonitor.class) {
				if (instance == null) {
					instance = new ForegroundAppMonitor();
				}
			}
		}
		return instance;
	}

	private ForegroundAppMonitor() {
        context = ApplicationEx.getInstance();
        // EventBus finds the onEventMainThread and onEventAsync methods below by their names, and
        // only once this object is registered.
        EventBus.getDefault().register(this);
        // Adds this object to ApplicationEx's listeners, so onAppClose below can unregister and
        // stop polling.
        ApplicationEx.getInstance().addListener(this);
        refreshMonitoring();

    }

    public void onEventMainThread(MonitorRefreshEvent event) {
        refreshMonitoring();
    }

    // The locked-app list decides whether to poll, so a change is checked like a refresh.
    public void onEventMainThread(LockerAppChangedEvent lockerAppChangedEvent) {
        refreshMonitoring();
    }


    /**
     * onEventAsync runs on an EventBus background thread, which is why start and stop are
     * synchronized.
     */
    public void onEventAsync(AppLockerBindEvent event) {
        if (pendingRestart) {
            refreshMonitoring();
            pendingRestart = false;
        }
    }

    public void onEventAsync(AppLockerUnbindEvent event) {
        // A bind that follows an unbind does nothing when no timer was running at the time of the
        // unbind.
        pendingRestart = stopMonitoring();
    }

    private void refreshMonitoring() {
        if (canMonitor()) {
            startMonitoring();
        } else {
            stopMonitoring();
        }
    }

    private synchronized void startMonitoring(){
        // Starting while already polling returns early, so refreshMonitoring can be called
        // repeatedly.
        if(timer!=null){
            Logger.debug(TAG, "startGetForegroundPackage: has started");
            return;
        }

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
            if (!StatAccessHelper.isStatAccessPermissionAllow(ApplicationEx.getInstance(), false)) {
                Logger.debug(TAG, "startGetForegroundPackage: no permission");
                return;
            }
        }
        Logger.debug(TAG, "startGetForegroundPackage: start");
        // The Timer runs its task on its own background thread, so the change events are posted
        // from that thread.
        timer = new Timer();
        // First run at once, then every 1000 ms. schedule uses fixed delay, so runs drift by the
        // time each read takes.
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                String foregroundPackage = getTopActivityWithoutCheckPermission(context);
                // Empty reads and reads equal to the last package post nothing, so each event
                // marks a real change.
                if (StringUtil.isEmpty(foregroundPackage) || foregroundPackage.equals(lastForegroundPackage)) {
                    //do nothing
                } else {
                    EventBus.getDefault().post(new ForegroundAppChangedEvent(foregroundPackage, lastForegroundPackage));
                    lastForegroundPackage = foregroundPackage;
                }
                // On API 21+, an empty read may mean usage access was revoked outside the app. If
                // the check confirms this, subscribers are told and polling stops from the timer
                // thread itself.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && StringUtil.isEmpty(foregroundPackage)) {
                    if (!StatAccessHelper.isStatAccessPermissionAllow(ApplicationEx.getInstance(), false)) {
                        Logger.debug(TAG, "startGetForegroundPackage: user cancel permission out of APP");
                        EventBus.getDefault().post(new UsagePermissionRevokedEvent());
                        stopMonitoring();
                    }
                }
            }
        }, 0, 1000);
    }

    /**
     * Returns true only if a timer was running and is now cancelled. cancel lets a run in progress
     * finish but prevents later runs.
     */
    private synchronized boolean stopMonitoring() {
        if (timer != null) {
            timer.cancel();
            timer = null;
            Logger.debug(TAG, "stop foreground monitor");
            return true;
        }

        return false;
    }

    private boolean canMonitor() {
        boolean hasPermission = true;
        // Below API 21 no usage permission applies, so only the password and the locked-app list
        // decide.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            hasPermission = StatAccessHelper.isStatAccessPermissionAllow(ApplicationEx.getInstance(), false);
        }
        boolean passwordStored = LockManager.isPasswordStored(ApplicationEx.getInstance());
        // Reads the locked-app list from LockerAppDao on every check.
        boolean hasLockedApps = LockerAppDao.getLockerAppList().size() > 0;

        return hasPermission && passwordStored && hasLockedApps;
    }


    /**
     * On API 21+, returns the most recently used package within the last 200,000 ms (200 s). Older
     * versions use the top running task. Returns "" when nothing is found and null when the newest
     * entry's last event is MOVE_TO_BACKGROUND. Does not check usage access itself.
     */
    public static String getTopActivityWithoutCheckPermission(Context context) {
        String topActivityName = "";
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            try {
                UsageStatsManager usageStatsManager = (UsageStatsManager) context.getSystemService(Context.USAGE_STATS_SERVICE);
                long ts = System.currentTimeMillis();
                List<UsageStats> statsList = usageStatsManager.queryUsageStats(UsageStatsManager.INTERVAL_BEST, ts - 200000L, ts);
                topActivityName = "";
                if (statsList != null) {
                    // A TreeMap keyed by last-used time sorts ascending, so lastKey gives the
                    // newest entry. Entries with equal times overwrite each other, and the one
                    // later in the list is kept.
                    SortedMap<Long, UsageStats> statsByLastUsed = new TreeMap<>();
                    Iterator<UsageStats> iterator = statsList.iterator();
                    while (iterator.hasNext()) {
                        UsageStats usageStats = iterator.next();
                        statsByLastUsed.put(Long.valueOf(usageStats.getLastTimeUsed()), usageStats);
                    }
                    if ((statsByLastUsed != null) && (!statsByLastUsed.isEmpty())) {

                        UsageStats newestStats = statsByLastUsed.get(statsByLastUsed.lastKey());
                        // Only failures while reading the latest entry are logged.
                        try {
                            topActivityName = newestStats.getPackageName();
                            // Reads the mLastEvent field through reflection. If that fails, the
                            // exception is logged and the package name already read is kept.
                            int lastEvent = ((Integer) newestStats.getClass().getDeclaredField("mLastEvent").get(newestStats)).intValue();
                            if (UsageEvents.Event.MOVE_TO_BACKGROUND == lastEvent)
                                topActivityName = null;
                        } catch (Exception e) {
                            Logger.error(e);
                        }
                    }
                }
            } catch (Throwable e) {
                // A failure here returns what was read so far, which is the empty string unless a
                // package name had already been read.
                return topActivityName;
            }

        } else {
            ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            // Asks only for the most recent task, whose top activity is taken as the foreground
            // app.
            List<ActivityManager.RunningTaskInfo> taskList = activityManager.getRunningTasks(1);
            if ((taskList == null) || (taskList.size() == 0)) {
                return "";
            }
            ActivityManager.RunningTaskInfo taskInfo = taskList.get(0);
            topActivityName = taskInfo.topActivity.getPackageName();
        }
        return topActivityName;
    }

    @Override
    public void onAppClose() {
        // Unregisters from EventBus and cancels a running timer.
        EventBus.getDefault().unregister(this);
        stopMonitoring();
    }
}
