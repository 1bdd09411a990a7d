// Stand-in for the battery-stats SDK (com.battery.*), which no registry serves: the real-time snapshot
// handed to RealTimeStatsListener. It is the one battery-stats data type, BatteryStatsData, under the
// name the listener uses.
package com.battery.model;

public class RealTimeStats extends BatteryStatsData {
}
