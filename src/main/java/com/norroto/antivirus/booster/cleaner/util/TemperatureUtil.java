package com.norroto.antivirus.booster.cleaner.util;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;

import com.norroto.antivirus.booster.cleaner.app.ApplicationEx;
import com.norroto.antivirus.booster.cleaner.diagnostics.Logger;

/**
 * Battery-based readings: the device temperature, the battery's capacity and the expected
 * charging time.
 */
public class TemperatureUtil {

    /** Used when the device does not report its battery capacity. */
    private static final double DEFAULT_CAPACITY_MAH = 3000;
    /** Charging current assumed when the device does not report one: a 1 A charger. */
    private static final double DEFAULT_CHARGE_CURRENT_MA = 1000;

    private static Intent batteryStatus(Context context) {
        // A null receiver only reads the sticky broadcast; nothing stays registered.
        return context.getApplicationContext().registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
    }

    /**
     * The battery temperature in whole degrees Celsius (the battery broadcast gives tenths); 0
     * when unknown.
     */
    public static int getDeviceTemperature(Context context) {
        try {
            Intent status = batteryStatus(context);
            if (status != null) {
                return status.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, 0) / 10;
            }
        } catch (Exception e) {
            Logger.error(e);
        }
        return 0;
    }

    /**
     * The battery's design capacity in mAh, from the system power profile; else estimated from
     * the charge counter and the level; else 3000.
     */
    public static double getBatteryCapacity(Context context) {
        try {
            Class<?> profileClass = Class.forName("com.android.internal.os.PowerProfile");
            Object profile = profileClass.getConstructor(Context.class).newInstance(context);
            double capacity = (Double) profileClass.getMethod("getBatteryCapacity").invoke(profile);
            if (capacity > 0) {
                return capacity;
            }
        } catch (Throwable e) {
            Logger.d("battery", "no power profile: " + e);
        }
        try {
            BatteryManager bm = (BatteryManager) context.getSystemService(Context.BATTERY_SERVICE);
            long chargeMicroAh = bm.getLongProperty(BatteryManager.BATTERY_PROPERTY_CHARGE_COUNTER);
            int level = bm.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY);
            if (chargeMicroAh > 0 && level > 0) {
                return chargeMicroAh / 1000.0 * 100 / level;
            }
        } catch (Throwable e) {
            Logger.d("battery", "no charge counter: " + e);
        }
        return DEFAULT_CAPACITY_MAH;
    }

    /**
     * Milliseconds to charge one percent: 1 % of the capacity divided by the charging current
     * the device reports while charging (else 1 A).
     */
    public static long getChargingTimeForOnePercent(boolean charging) {
        Context context = ApplicationEx.getInstance();
        double currentMa = DEFAULT_CHARGE_CURRENT_MA;
        if (charging) {
            try {
                BatteryManager bm = (BatteryManager) context.getSystemService(Context.BATTERY_SERVICE);
                long currentMicroA = Math.abs((long) bm.getIntProperty(BatteryManager.BATTERY_PROPERTY_CURRENT_NOW));
                if (currentMicroA >= 100000 && currentMicroA < Integer.MAX_VALUE) {
                    currentMa = currentMicroA / 1000.0;
                }
            } catch (Throwable e) {
                Logger.d("battery", "no charging current: " + e);
            }
        }
        double hours = getBatteryCapacity(context) / 100.0 / currentMa;
        return (long) (hours * 3600 * 1000);
    }
}
