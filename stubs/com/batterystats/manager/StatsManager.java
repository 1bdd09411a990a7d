// Stand-in for the battery-stats SDK (com.batterystats.*), which no registry serves: the per-app share of
// use over the last day, from the same computation as com.battery.stats.BatteryStatsManager.
package com.batterystats.manager;

import android.content.Context;

import com.battery.model.AppBatteryInfo;
import com.battery.stats.BatteryStatsManager;
import com.batterystats.model.StatsData;
import com.batterystats.model.StatsItem;

public class StatsManager {
    private static StatsManager instance;
    private final Context context;

    private StatsManager(Context context) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    public static synchronized StatsManager getInstance(Context context) {
        if (instance == null) {
            instance = new StatsManager(context);
        }
        return instance;
    }

    public StatsData getStatsData() {
        StatsData data = new StatsData();
        for (AppBatteryInfo info : BatteryStatsManager.getInstance(context).getStatsData().appList) {
            data.items.add(new StatsItem(info.packageName, info.usagePercent));
        }
        return data;
    }
}
