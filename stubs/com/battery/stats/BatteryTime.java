// Stand-in for the battery-stats SDK (com.battery.*), which no registry serves: the time a share of the
// battery lasts at the device's current draw, for BatteryUtil.
package com.battery.stats;

import android.content.Context;

public class BatteryTime {
    /** Used when the device reports no current and no level drop has been seen yet. */
    static final double DEFAULT_CURRENT_MA = 250;

    public static int minutesForPercent(Context context, int percent) {
        DeviceBatteryReader reader = BatteryStatsManager.getInstance(context).reader();
        int level = reader.batteryLevel();
        double capacity = reader.capacityMah(level);
        double current = reader.currentMa(level, capacity);
        if (current <= 0) {
            current = DEFAULT_CURRENT_MA;
        }
        return (int) Math.round(capacity * percent / 100.0 / current * 60.0);
    }
}
