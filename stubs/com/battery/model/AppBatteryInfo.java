// Stand-in for the battery-stats SDK (com.battery.*), which no registry serves: one app's figures in a
// BatteryStatsData snapshot.
package com.battery.model;

public class AppBatteryInfo {
    public String packageName;
    /** Foreground time in the snapshot's window, ms. */
    public long foregroundTime;
    /** Share of the use in the window, fraction 0..1. */
    public double usagePercent;
    /** Current attributed to the app, mA. */
    public double powerUsage;
    /** Battery drained by the app, percent of capacity per hour. */
    public double drainRate;

    public AppBatteryInfo() {
    }
}
