/*
 * Shares one real-time battery stats session from BatteryStatsManager among several callers, which
 * are tracked by their hash codes. The first caller to start registers this class's listeners and
 * starts the session. The last caller to stop ends the session and removes the real-time listener.
 * Each stats update is logged and posted to EventBus, and a fast-drain report becomes a
 * notification through NotificationHelper.
 */
package com.norroto.antivirus.booster.cleaner.manager;

import com.battery.model.AppBatteryStat;
import com.battery.model.BatteryUsage;
import com.battery.model.RealTimeStats;
import com.battery.stats.BatteryStatsManager;
import com.battery.stats.BatteryUsageListener;
import com.battery.stats.RealTimeStatsListener;
import com.battery.stats.StatsLock;
import com.norroto.antivirus.booster.cleaner.app.ApplicationEx;
import com.norroto.antivirus.booster.cleaner.diagnostics.Logger;
import com.norroto.antivirus.booster.cleaner.model.event.BatteryStatsEvent;

import de.greenrobot.event.EventBus;

import java.util.concurrent.ConcurrentHashMap;

public class RealTimeStatsManager {

    private static RealTimeStatsManager instance;
    /**
     * Acts as a set of active callers keyed by hash code. The value is always 1.
     */
    private ConcurrentHashMap<Integer, Integer> activeSourceKeys = new ConcurrentHashMap<Integer, Integer>();

    private RealTimeStatsManager() {

    }

    public static RealTimeStatsManager getInstance() {
        // Creation is serialized on StatsLock.class instead of on this class.
        synchronized (StatsLock.class) {
            if (instance == null) {
                instance = new RealTimeStatsManager();
            }
        }
        return instance;
    }


    /**
     *
     * @param source - the caller, tracked by its hash code
     */
    public void startRealTimeStats(Object source){
        int key = source.hashCode();
        // A caller that starts twice is counted once, so one stop releases it.
        if(!activeSourceKeys.containsKey(key)){
            activeSourceKeys.put(key, 1);
        }

        Logger.debug("BatteryInstantManager", "startRealTimeStats: "+activeSourceKeys.size());
        // With one caller already active, a second caller's start raises the size to 2 and returns
        // here. Only a size of exactly 1 reaches the start path, which includes a repeated start
        // by the only active caller.
        if(activeSourceKeys.size() > 1){
            return;
        }else{
            BatteryStatsManager statsManager  = BatteryStatsManager.getInstance(ApplicationEx.getInstance().getApplicationContext());
            statsManager.addRealTimeStatsListener(realTimeListener);
            statsManager.setBatteryUsageListener(batteryDrainListener);
            statsManager.startRealTimeStats();

            Logger.debug("BatteryInstantManager", "startRealTimeStats internal start");
        }
    }

    /**
     *
     * @param source - the caller, tracked by its hash code
     */
    public void stopRealTimeStats(Object source){
        int key = source.hashCode();
        if(activeSourceKeys.containsKey(key)){
            activeSourceKeys.remove(key);
        }

        Logger.debug("BatteryInstantManager", "stopRealTimeStats: "+activeSourceKeys.size());
        // The session stops only when the set is empty, whether or not this caller was in it.
        if(activeSourceKeys.size() > 0){
            return;
        }else{
            BatteryStatsManager statsManager  = BatteryStatsManager.getInstance(ApplicationEx.getInstance().getApplicationContext());
            statsManager.stopRealTimeStats();
            statsManager.removeRealTimeStatsListener(realTimeListener);
            Logger.debug("BatteryInstantManager", "stopRealTimeStats internal stop");
        }
    }

    private RealTimeStatsListener realTimeListener = new RealTimeStatsListener() {
        @Override
        public void onRealTimeStatsDataUpdated(RealTimeStats batteryRealTimeStats) {
            // Each app's label and value are logged before the whole update is posted.
            for (AppBatteryStat appStat : batteryRealTimeStats.appStats) {
                Logger.debug("instant", appStat.label +", " + appStat.value + ", " + appStat.value);
            }
            // Every update is posted to EventBus wrapped in a BatteryStatsEvent.
            EventBus.getDefault().post(new BatteryStatsEvent(batteryRealTimeStats));
        }
    };

    private BatteryUsageListener batteryDrainListener = new BatteryUsageListener() {
        @Override
        public void onBatteryDrainFast(BatteryUsage batteryUsage) {
            Logger.debug("instant" ,"Drain Fast: " + batteryUsage.detail);
            // Only the detail text of the usage report is passed on to the notification.
            NotificationHelper.getInstance().sendBatteryDrainFastNotification(batteryUsage.detail);
        }
    };

}
