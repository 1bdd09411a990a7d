/*
 * Keeps the latest battery charge percentage from EventBus and exposes it statically. The
 * singleton is created lazily on first use. Its constructor reads the battery capacity once and
 * registers for events. Each BatteryState event, delivered on a background thread, updates the
 * percent and a derived available-capacity figure. Until the first event arrives,
 * availBatteryPercent returns 0.
 */
package com.norroto.antivirus.booster.cleaner.manager;

import com.common.sync.SingletonLock;
import com.norroto.antivirus.booster.cleaner.app.ApplicationEx;
import com.norroto.antivirus.booster.cleaner.diagnostics.Logger;
import com.norroto.antivirus.booster.cleaner.model.event.BatteryState;
import com.norroto.antivirus.booster.cleaner.util.TemperatureUtil;

import de.greenrobot.event.EventBus;

public class BatteryMonitor {
    private static BatteryMonitor instance;

    public static BatteryMonitor getInstance() {
        synchronized (SingletonLock.class) {
            if (null == instance) {
                instance = new BatteryMonitor();
            }
        }
        return instance;
    }

    private static double batteryCapacity;
    private double batteryAvailable;
    private int batteryPercent;

    private BatteryMonitor()
    {
        Logger.debug("battery", "before init -----");
        batteryCapacity = TemperatureUtil.getBatteryCapacity(ApplicationEx.getInstance().getApplicationContext());
        EventBus.getDefault().register(this);

        Logger.debug("battery", "init -----");
    }

    @Override
    protected void finalize() throws Throwable {
        super.finalize();
        if(EventBus.getDefault().isRegistered(this)){
            EventBus.getDefault().unregister(this);
        }
    }

    public void onEventBackgroundThread(final BatteryState event)
    {
        batteryPercent = event.batteryPercent();
        // Scales the capacity by the percent: a capacity of 3000 at 40 percent gives 1200.0.
        batteryAvailable = batteryPercent * batteryCapacity / 100.0;
        Logger.debug("battery", "avail: " + batteryPercent);
    }

    public static int availBatteryPercent()
    {
        return getInstance().batteryPercent;
    }
}
