// Stand-in for the battery-stats SDK (com.battery.*), which no registry serves: a class the callers
// lock on; it has no members.
package com.battery.stats;

public final class StatsLock {
    private StatsLock() {
    }
}
