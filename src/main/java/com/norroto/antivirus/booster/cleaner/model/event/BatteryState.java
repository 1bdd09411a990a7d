/*
 * Battery reading built from level, charging flag and status, with voltage and scale added through
 * setters that return the same object for chaining.
 */
package com.norroto.antivirus.booster.cleaner.model.event;

public class BatteryState {

    public int level;
    public boolean charging = false;
    public int status = -1;
    public int voltage;
    public int scale;

    public BatteryState(int level, boolean charging, int status) {
        this.level = level;
        this.charging = charging;
        this.status = status;
    }

    public BatteryState setVoltage(int voltage) {
        this.voltage = voltage;
        return this;
    }

    /**
     * Returns level unchanged; it is never divided by scale.
     */
    public int batteryPercent() {
        return level;
    }

    public BatteryState setScale(int scale) {
        this.scale = scale;
        return this;
    }
}
