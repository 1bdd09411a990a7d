// Stand-in for the battery-stats SDK (com.battery.*), which no registry serves: a fast-drain report;
// detail is the package name of the app that drains, share its share of use.
package com.battery.model;

public class BatteryUsage {
    public String detail;
    public double share;

    public BatteryUsage(String detail, double share) {
        this.detail = detail;
        this.share = share;
    }
}
