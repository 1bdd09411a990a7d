// Stand-in for the battery-stats SDK (com.battery.*), which no registry serves: an app's power (mA) and
// drain (percent of capacity per hour).
package com.battery.model;

public class BatteryItem {
    public String packageName;
    public double power;
    public double drain;

    public BatteryItem(String packageName, double power, double drain) {
        this.packageName = packageName;
        this.power = power;
        this.drain = drain;
    }
}
