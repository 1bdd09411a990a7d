// Stand-in for the battery-stats SDK (com.battery.*), which no registry serves: one snapshot of the
// battery figures that BatteryStatsManager computes from the device's own statistics (usage stats per
// package, battery level and capacity, current draw). Power is in mA, drain in percent of the full
// capacity per hour, shares are fractions 0..1.
package com.battery.model;

import java.util.ArrayList;

public class BatteryStatsData {
    /** Every app with a share, highest share first. */
    public ArrayList<AppBatteryInfo> appList = new ArrayList<AppBatteryInfo>();
    /** The same apps as appList, in the same order, as share records. */
    public ArrayList<AppBatteryUsage> appUsageList = new ArrayList<AppBatteryUsage>();
    /** The same apps as appList, in the same order, as power/drain records. */
    public ArrayList<BatteryItem> batteryItems = new ArrayList<BatteryItem>();
    /** The same apps as appList, as label/value pairs (package, share). */
    public ArrayList<AppBatteryStat> appStats = new ArrayList<AppBatteryStat>();
    /** Whole-device current draw (mA) and drain (%/h). */
    public double totalPower, totalDrain;
    /** Same values as totalPower and totalDrain. */
    public double power, drain;
    /** Epoch ms of the computation. */
    public long updateTime;
    /** Battery level 0..100, or -1 when the device gave none. */
    public int batteryLevel = -1;
    /** Full battery capacity in mAh. */
    public double capacity;

    public BatteryStatsData() {
    }

    /** Adds one app to every list. */
    public void add(AppBatteryInfo info) {
        appList.add(info);
        appUsageList.add(new AppBatteryUsage(info.packageName, info.usagePercent));
        batteryItems.add(new BatteryItem(info.packageName, info.powerUsage, info.drainRate));
        appStats.add(new AppBatteryStat(info.packageName, info.usagePercent));
    }

    public void setTotals(double totalPower, double totalDrain) {
        this.totalPower = this.power = totalPower;
        this.totalDrain = this.drain = totalDrain;
    }
}
