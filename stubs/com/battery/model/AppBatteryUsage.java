// Stand-in for the battery-stats SDK (com.battery.*), which no registry serves: an app's share of use.
package com.battery.model;

public class AppBatteryUsage {
    public String packageName;
    /** Fraction 0..1. */
    public double usagePercent;

    public AppBatteryUsage(String packageName, double usagePercent) {
        this.packageName = packageName;
        this.usagePercent = usagePercent;
    }
}
