// Stand-in for the battery-stats SDK (com.batterystats.*), which no registry serves: one app's share of
// use, a fraction 0..1.
package com.batterystats.model;

public class StatsItem {
    public String packageName;
    public double percent;

    public StatsItem(String packageName, double percent) {
        this.packageName = packageName;
        this.percent = percent;
    }
}
