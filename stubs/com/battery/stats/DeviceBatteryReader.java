// Stand-in for the battery-stats SDK (com.battery.*), which no registry serves: reads the device's own
// statistics - usage per package from UsageStatsManager (events for a recent window, daily buckets for a
// day), battery level from the sticky ACTION_BATTERY_CHANGED broadcast, capacity and current from
// BatteryManager - and turns them into a BatteryStatsData snapshot: each app's share is its share of the
// foreground time, its power that share of the device's current, its drain that power over capacity.
package com.battery.stats;

import android.app.usage.UsageEvents;
import android.app.usage.UsageStats;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.BatteryManager;

import com.battery.model.AppBatteryInfo;
import com.battery.model.BatteryStatsData;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

class DeviceBatteryReader {
    /** Used only when the device reports no capacity (no charge counter, no power profile). */
    static final double DEFAULT_CAPACITY_MAH = 3000;

    private final Context context;
    /** Level and time of the first discharging reading, to estimate the current from the level drop. */
    private int dischargeStartLevel = -1;
    private long dischargeStartTime;

    DeviceBatteryReader(Context context) {
        this.context = context;
    }

    /** Fills data with the usage of the window [now - windowMs, now]; byEvents: from usage events first, else daily stats first. */
    void fill(BatteryStatsData data, long windowMs, boolean byEvents) {
        long now = System.currentTimeMillis();
        long begin = now - windowMs;
        Map<String, Long> usage = byEvents ? foregroundByEvents(begin, now) : foregroundByStats(begin, now);
        if (usage.isEmpty()) {
            usage = byEvents ? foregroundByStats(begin, now) : foregroundByEvents(begin, now);
        }
        int level = batteryLevel();
        double capacity = capacityMah(level);
        double current = currentMa(level, capacity);
        double totalDrain = capacity > 0 ? current / capacity * 100.0 : 0;

        long total = 0;
        for (long t : usage.values()) {
            total += t;
        }
        List<AppBatteryInfo> apps = new ArrayList<AppBatteryInfo>();
        for (Map.Entry<String, Long> e : usage.entrySet()) {
            AppBatteryInfo info = new AppBatteryInfo();
            info.packageName = e.getKey();
            info.foregroundTime = e.getValue();
            info.usagePercent = total > 0 ? (double) e.getValue() / total : 0;
            info.powerUsage = current * info.usagePercent;
            info.drainRate = totalDrain * info.usagePercent;
            apps.add(info);
        }
        Collections.sort(apps, new Comparator<AppBatteryInfo>() {
            @Override
            public int compare(AppBatteryInfo a, AppBatteryInfo b) {
                return Double.compare(b.usagePercent, a.usagePercent);
            }
        });
        for (AppBatteryInfo info : apps) {
            data.add(info);
        }
        data.setTotals(current, totalDrain);
        data.batteryLevel = level;
        data.capacity = capacity;
        data.updateTime = now;
    }

    /** Foreground ms per installed package (not this app) from resume/pause events in [begin, end]. */
    Map<String, Long> foregroundByEvents(long begin, long end) {
        Map<String, Long> result = new HashMap<String, Long>();
        UsageStatsManager usm = usageStatsManager();
        if (usm == null) {
            return result;
        }
        UsageEvents events;
        try {
            events = usm.queryEvents(begin, end);
        } catch (Exception e) {
            return result;
        }
        if (events == null) {
            return result;
        }
        Map<String, Long> startedAt = new HashMap<String, Long>();
        UsageEvents.Event event = new UsageEvents.Event();
        while (events.hasNextEvent()) {
            events.getNextEvent(event);
            String pkg = event.getPackageName();
            int type = event.getEventType();
            if (type == UsageEvents.Event.MOVE_TO_FOREGROUND) {
                if (!startedAt.containsKey(pkg)) {
                    startedAt.put(pkg, event.getTimeStamp());
                }
            } else if (type == UsageEvents.Event.MOVE_TO_BACKGROUND || type == UsageEvents.Event.ACTIVITY_STOPPED) {
                Long start = startedAt.remove(pkg);
                if (start != null) {
                    addTime(result, pkg, event.getTimeStamp() - start);
                }
            }
        }
        for (Map.Entry<String, Long> e : startedAt.entrySet()) {
            addTime(result, e.getKey(), end - e.getValue());
        }
        return result;
    }

    /** Foreground ms per installed package (not this app) from the daily usage buckets touching [begin, end]. */
    Map<String, Long> foregroundByStats(long begin, long end) {
        Map<String, Long> result = new HashMap<String, Long>();
        UsageStatsManager usm = usageStatsManager();
        if (usm == null) {
            return result;
        }
        List<UsageStats> stats;
        try {
            stats = usm.queryUsageStats(UsageStatsManager.INTERVAL_DAILY, begin, end);
        } catch (Exception e) {
            return result;
        }
        if (stats == null) {
            return result;
        }
        for (UsageStats s : stats) {
            addTime(result, s.getPackageName(), s.getTotalTimeInForeground());
        }
        return result;
    }

    private void addTime(Map<String, Long> result, String pkg, long ms) {
        if (pkg == null || ms <= 0 || pkg.equals(context.getPackageName()) || !isInstalled(pkg)) {
            return;
        }
        Long old = result.get(pkg);
        result.put(pkg, (old == null ? 0 : old) + ms);
    }

    private boolean isInstalled(String pkg) {
        try {
            context.getPackageManager().getApplicationInfo(pkg, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    private UsageStatsManager usageStatsManager() {
        try {
            return (UsageStatsManager) context.getSystemService(Context.USAGE_STATS_SERVICE);
        } catch (Exception e) {
            return null;
        }
    }

    private Intent batteryIntent() {
        try {
            return context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        } catch (Exception e) {
            return null;
        }
    }

    private BatteryManager batteryManager() {
        try {
            return (BatteryManager) context.getSystemService(Context.BATTERY_SERVICE);
        } catch (Exception e) {
            return null;
        }
    }

    /** 0..100 from the sticky broadcast (level/scale), else BatteryManager's capacity property; -1 if none. */
    int batteryLevel() {
        Intent intent = batteryIntent();
        if (intent != null && intent.hasExtra(BatteryManager.EXTRA_LEVEL)) {
            int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
            int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
            if (level >= 0) {
                return scale > 0 ? level * 100 / scale : level;
            }
        }
        BatteryManager bm = batteryManager();
        if (bm != null) {
            int capacity = bm.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY);
            if (capacity > 0 && capacity <= 100) {
                return capacity;
            }
        }
        return -1;
    }

    boolean isCharging() {
        Intent intent = batteryIntent();
        if (intent == null) {
            return false;
        }
        int status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_UNKNOWN);
        return status == BatteryManager.BATTERY_STATUS_CHARGING || status == BatteryManager.BATTERY_STATUS_FULL;
    }

    /** Full capacity in mAh: charge counter scaled by the level, else the power profile, else the default. */
    double capacityMah(int level) {
        BatteryManager bm = batteryManager();
        if (bm != null && level > 0) {
            int counter = bm.getIntProperty(BatteryManager.BATTERY_PROPERTY_CHARGE_COUNTER); // µAh
            if (counter > 0 && counter != Integer.MIN_VALUE) {
                return counter / 1000.0 * 100.0 / level;
            }
        }
        try {
            Class<?> profile = Class.forName("com.android.internal.os.PowerProfile");
            Object p = profile.getConstructor(Context.class).newInstance(context);
            double mah = (Double) profile.getMethod("getBatteryCapacity").invoke(p);
            if (mah > 0) {
                return mah;
            }
        } catch (Throwable ignored) {
        }
        return DEFAULT_CAPACITY_MAH;
    }

    /**
     * Device current in mA: CURRENT_NOW, else CURRENT_AVERAGE (µA; values below 5000 are taken as mA,
     * as some devices report), else the level drop since discharging began over the time it took; 0
     * when none is known.
     */
    double currentMa(int level, double capacity) {
        BatteryManager bm = batteryManager();
        if (bm != null) {
            for (int property : new int[]{BatteryManager.BATTERY_PROPERTY_CURRENT_NOW,
                    BatteryManager.BATTERY_PROPERTY_CURRENT_AVERAGE}) {
                int value = bm.getIntProperty(property);
                if (value != 0 && value != Integer.MIN_VALUE) {
                    double abs = Math.abs((double) value);
                    return abs < 5000 ? abs : abs / 1000.0;
                }
            }
        }
        long now = System.currentTimeMillis();
        synchronized (this) {
            if (level < 0 || isCharging()) {
                dischargeStartLevel = -1;
                return 0;
            }
            if (dischargeStartLevel < 0 || level > dischargeStartLevel) {
                dischargeStartLevel = level;
                dischargeStartTime = now;
                return 0;
            }
            double hours = (now - dischargeStartTime) / 3600000.0;
            if (level < dischargeStartLevel && hours > 0) {
                return (dischargeStartLevel - level) / 100.0 * capacity / hours;
            }
        }
        return 0;
    }
}
