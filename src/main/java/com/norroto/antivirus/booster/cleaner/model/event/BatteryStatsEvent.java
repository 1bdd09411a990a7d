package com.norroto.antivirus.booster.cleaner.model.event;

/**
 * Holds one battery stats update, stored exactly as it was passed.
 */
public class BatteryStatsEvent {
    public com.battery.model.BatteryStatsData stats;

    public BatteryStatsEvent(com.battery.model.BatteryStatsData stats) {
        this.stats = stats;
    }
}
