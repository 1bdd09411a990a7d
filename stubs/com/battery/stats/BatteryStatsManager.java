// Stand-in for the battery-stats SDK (com.battery.*), which no registry serves. It computes, from the
// device's own statistics (DeviceBatteryReader: usage stats per package, battery level, capacity and
// current), each app's share of use, power and drain; while real-time stats are started it refreshes on
// its own timer thread, calls its RealTimeStatsListeners with each snapshot and calls the
// BatteryUsageListener when one app's share passes the fast-drain threshold (at most once per quiet
// period, and not within the quiet period after the user opened a fast-drain notice).
package com.battery.stats;

import android.content.Context;

import com.battery.model.AppBatteryInfo;
import com.battery.model.BatteryStatsData;
import com.battery.model.BatteryUsage;
import com.battery.model.RealTimeStats;

import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

public class BatteryStatsManager {
    public static final long DEFAULT_REFRESH_INTERVAL_MS = 5000;
    /** Usage window of the real-time stats. */
    public static final long DEFAULT_REAL_TIME_WINDOW_MS = 60 * 60 * 1000L;
    /** Usage window of getStatsData (the rank). */
    public static final long STATS_WINDOW_MS = 24 * 60 * 60 * 1000L;
    public static final double DEFAULT_FAST_DRAIN_SHARE = 0.5;
    public static final long FAST_DRAIN_QUIET_MS = 30 * 60 * 1000L;

    private static BatteryStatsManager instance;

    private final DeviceBatteryReader reader;
    private final CopyOnWriteArrayList<RealTimeStatsListener> listeners = new CopyOnWriteArrayList<RealTimeStatsListener>();
    private volatile BatteryUsageListener usageListener;
    private ScheduledExecutorService timer;
    private ScheduledFuture<?> refreshTask;
    private volatile long refreshIntervalMs = DEFAULT_REFRESH_INTERVAL_MS;
    private volatile long realTimeWindowMs = DEFAULT_REAL_TIME_WINDOW_MS;
    private volatile double fastDrainShare = DEFAULT_FAST_DRAIN_SHARE;
    private volatile long lastFastDrainTime;
    private volatile long lastClickNotifyTime;

    private BatteryStatsManager(Context context) {
        reader = new DeviceBatteryReader(context.getApplicationContext() != null ? context.getApplicationContext() : context);
    }

    public static synchronized BatteryStatsManager getInstance(Context context) {
        if (instance == null) {
            instance = new BatteryStatsManager(context);
        }
        return instance;
    }

    DeviceBatteryReader reader() {
        return reader;
    }

    /** Share, power and drain over the last day. */
    public BatteryStatsData getStatsData() {
        BatteryStatsData data = new BatteryStatsData();
        reader.fill(data, STATS_WINDOW_MS, false);
        return data;
    }

    /** Share, power and drain over the real-time window, computed now. */
    public RealTimeStats getRealTimeStatsData() {
        RealTimeStats data = new RealTimeStats();
        reader.fill(data, realTimeWindowMs, true);
        return data;
    }

    /** The user opened a fast-drain notice: no new report within the quiet period. */
    public void markClickNotifyTime() {
        lastClickNotifyTime = System.currentTimeMillis();
    }

    public void addRealTimeStatsListener(RealTimeStatsListener listener) {
        if (listener != null && !listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removeRealTimeStatsListener(RealTimeStatsListener listener) {
        listeners.remove(listener);
    }

    public void setBatteryUsageListener(BatteryUsageListener listener) {
        usageListener = listener;
    }

    public synchronized void startRealTimeStats() {
        if (refreshTask != null) {
            return;
        }
        if (timer == null) {
            timer = Executors.newSingleThreadScheduledExecutor(new ThreadFactory() {
                @Override
                public Thread newThread(Runnable r) {
                    Thread t = new Thread(r, "battery-stats");
                    t.setDaemon(true);
                    return t;
                }
            });
        }
        refreshTask = timer.scheduleWithFixedDelay(new Runnable() {
            @Override
            public void run() {
                try {
                    refreshNow();
                } catch (Throwable t) {
                    // a failed refresh must not end the timer
                }
            }
        }, 0, refreshIntervalMs, TimeUnit.MILLISECONDS);
    }

    public synchronized void stopRealTimeStats() {
        if (refreshTask != null) {
            refreshTask.cancel(false);
            refreshTask = null;
        }
    }

    public synchronized boolean isRealTimeStatsStarted() {
        return refreshTask != null;
    }

    /** One refresh: computes the real-time stats, calls the listeners, checks for a fast drain. */
    public RealTimeStats refreshNow() {
        RealTimeStats stats = getRealTimeStatsData();
        for (RealTimeStatsListener listener : listeners) {
            listener.onRealTimeStatsDataUpdated(stats);
        }
        checkFastDrain(stats);
        return stats;
    }

    private void checkFastDrain(BatteryStatsData stats) {
        BatteryUsageListener listener = usageListener;
        if (listener == null || stats.appList.isEmpty()) {
            return;
        }
        AppBatteryInfo top = stats.appList.get(0);
        long now = System.currentTimeMillis();
        if (top.usagePercent >= fastDrainShare
                && now - lastFastDrainTime >= FAST_DRAIN_QUIET_MS
                && now - lastClickNotifyTime >= FAST_DRAIN_QUIET_MS) {
            lastFastDrainTime = now;
            listener.onBatteryDrainFast(new BatteryUsage(top.packageName, top.usagePercent));
        }
    }

    /** Takes effect at the next start. */
    public void setRefreshInterval(long ms) {
        refreshIntervalMs = ms;
    }

    public void setRealTimeWindow(long ms) {
        realTimeWindowMs = ms;
    }

    /** Share (0..1) from which one app counts as draining fast. */
    public void setFastDrainThreshold(double share) {
        fastDrainShare = share;
    }

    /** Forgets the last fast-drain report and notice click (tests, or a new day). */
    public void resetFastDrainState() {
        lastFastDrainTime = 0;
        lastClickNotifyTime = 0;
    }
}
