// Stand-in for the battery-stats SDK (com.batterystats.*), which no registry serves: the apps' shares,
// highest first.
package com.batterystats.model;

import java.util.ArrayList;

public class StatsData {
    public ArrayList<StatsItem> items = new ArrayList<StatsItem>();
}
