// Stand-in for the battery-stats SDK (com.battery.*), which no registry serves: a label/value pair
// (package name, share of use).
package com.battery.model;

public class AppBatteryStat {
    public String label;
    public double value;

    public AppBatteryStat(String label, double value) {
        this.label = label;
        this.value = value;
    }
}
