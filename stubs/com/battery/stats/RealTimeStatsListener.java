// Stand-in for the battery-stats SDK (com.battery.*), which no registry serves: told of every
// real-time refresh, on the SDK's timer thread.
package com.battery.stats;

import com.battery.model.RealTimeStats;

public interface RealTimeStatsListener {
    void onRealTimeStatsDataUpdated(RealTimeStats stats);
}
