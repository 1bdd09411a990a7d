/*
 * Wraps the app's private SharedPreferences file in static typed getters and setters and holds
 * shared in-memory caches. Two values, a kept temperature and a kept boost figure, live both in
 * memory and in preferences. Each is reset to zero by a timer 30 minutes after its latest set
 * call. Their getters reload the stored value when the memory copy is zero.
 */
package com.norroto.antivirus.booster.cleaner.manager;

import android.app.Activity;
import android.content.SharedPreferences;

import com.norroto.antivirus.booster.cleaner.app.ApplicationEx;
import com.norroto.antivirus.booster.cleaner.async.TaskScheduler;
import com.norroto.antivirus.booster.cleaner.model.pojo.ConfigItem;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public class Prefs {

    /**
     * Public maps shared across the app; nothing in this class reads or writes them.
     */
    public static ConcurrentHashMap<String, ConfigItem> scanResultCache = new ConcurrentHashMap<String, ConfigItem>();
    public static ConcurrentHashMap<String, ConfigItem> scanResultBackupCache = new ConcurrentHashMap<String, ConfigItem>();
    public static ConcurrentHashMap<String, ConfigItem> scanResultTempCache = new ConcurrentHashMap<String, ConfigItem>();

    public static boolean initialized = false;

    private static AtomicInteger keepTemperature = new AtomicInteger(0);
    private static AtomicInteger keepBoostPromotion = new AtomicInteger(0);
    // Each set call counts up; a timer clears only if no later call has come since its own.
    private static AtomicInteger keepTemperatureCalls = new AtomicInteger(0);
    private static AtomicInteger keepBoostPromotionCalls = new AtomicInteger(0);

    /**
     * Opened once at class load from the application object, so ApplicationEx.getInstance() must
     * already return the application when Prefs is first touched.
     */
    private static SharedPreferences preferences = ApplicationEx.getInstance().getSharedPreferences("com.norroto.antivirus_preferences", Activity.MODE_PRIVATE);

    public static void setBoolean(String key, boolean value) {
        // commit writes to storage before returning and so blocks the calling thread; its boolean
        // result is ignored here and in the other setters.
        preferences.edit().putBoolean(key, value).commit();
    }

    public static void setInt(String key, int value) {
        preferences.edit().putInt(key, value).commit();
    }

    /**
     * A primitive long, so int literals such as 0 are accepted as well.
     */
    public static void setLong(String key, long value) {
        preferences.edit().putLong(key, value).commit();
    }

    public static void setString(String key, String value) {
        preferences.edit().putString(key, value).commit();
    }

    public static boolean getBoolean(String key, boolean defValue) {
        return preferences.getBoolean(key, defValue);
    }

    public static int getInt(String key, int defValue) {
        return preferences.getInt(key, defValue);
    }

    public static long getLong(String key, long defValue) {
        return preferences.getLong(key, defValue);
    }

    public static String getString(String key, String defValue) {
        return preferences.getString(key, defValue);
    }


    public static void setKeepTemperature(int value) {
        Prefs.setInt("last_cooler_temp", value);
        keepTemperature.set(value);
        final int call = keepTemperatureCalls.incrementAndGet();
        // 1800000 ms is 30 minutes. When the timer fires it clears both the memory copy and the
        // stored value, unless a later call has come since, whatever its value.
        TaskScheduler.schedule(1800000L, new Runnable() {
            @Override
            public void run() {
                if (keepTemperatureCalls.get() == call) {
                    keepTemperature.set(0);
                    Prefs.setInt("last_cooler_temp", 0);
                }
            }
        });
    }

    /**
     * A zero memory copy means unset or cleared, so the stored value is read again. If
     * last_cooler_time is over 30 minutes old, or absent and so read as 0, the stored temperature
     * is zeroed first. Since 0 is also the cleared value, a real temperature of 0 repeats this
     * check on every call.
     */
    public static int getKeepTemperature() {
        if (keepTemperature.get() == 0) {
            if (System.currentTimeMillis() - Prefs.getLong("last_cooler_time", 0) > 1800000L) {
                Prefs.setInt("last_cooler_temp", 0);
            }
            keepTemperature.set(Prefs.getInt("last_cooler_temp", 0));
        }
        return keepTemperature.get();
    }


    public static void setKeepBoostPromotion(int value) {
        Prefs.setInt("last_boost_memory", value);
        keepBoostPromotion.set(value);
        final int call = keepBoostPromotionCalls.incrementAndGet();
        TaskScheduler.schedule(1800000L, new Runnable() {
            @Override
            public void run() {
                // Example: calls at t=0 and t=10 min take numbers 1 and 2; the first timer sees 2
                // and does nothing, and the second clears both copies at t=40 min.
                if (keepBoostPromotionCalls.get() == call) {
                    keepBoostPromotion.set(0);
                    Prefs.setInt("last_boost_memory", 0);
                }
            }
        });
    }

    /**
     * Unlike getKeepTemperature there is no age check here; a zero memory copy, such as after a
     * process restart, is simply reloaded from preferences.
     */
    public static int getKeepBoostPromotion() {
        if (keepBoostPromotion.get() == 0) {
            keepBoostPromotion.set(Prefs.getInt("last_boost_memory", 0));
        }
        return keepBoostPromotion.get();
    }

}
