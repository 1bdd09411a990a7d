// Stand-in for the battery-stats SDK (com.battery.*), which no registry serves: battery-time figures from
// the device's own battery state (DeviceBatteryReader via BatteryStatsManager's package).
package com.battery.util;

import android.content.Context;

import com.battery.stats.BatteryTime;

public class BatteryUtil {
    /**
     * Minutes of use that {@code percent} percent of the battery gives at the device's current draw
     * (capacity x percent / current); never negative, and growing with percent.
     */
    public static int availBatteryTime(Context context, int percent) {
        return BatteryTime.minutesForPercent(context, Math.max(0, percent));
    }
}
