// Stand-in for the battery-stats SDK (com.battery.*), which no registry serves: told when one app's
// share of use passes the fast-drain threshold, on the SDK's timer thread.
package com.battery.stats;

import com.battery.model.BatteryUsage;

public interface BatteryUsageListener {
    void onBatteryDrainFast(BatteryUsage usage);
}
