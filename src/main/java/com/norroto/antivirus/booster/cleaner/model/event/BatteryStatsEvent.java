package com.norroto.antivirus.booster.cleaner.model.event;

/**
 * Holds one target reference, stored exactly as it was passed.
 */
public class BatteryStatsEvent {
    public com.battery.model.BatteryStatsData target;

    public BatteryStatsEvent(com.battery.model.BatteryStatsData target) {
        this.target = target;
    }
}
