/*
 * Sends a sticky ACTION_BATTERY_CHANGED carrying a level and a charging status but no scale extra,
 * while the screen is off, and expects the charging screen to be started anyway.
 */
package com.norroto.antivirus.booster.cleaner.battery;

import android.content.Intent;
import android.os.BatteryManager;

import com.norroto.antivirus.booster.cleaner.activity.QuickChargingActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static com.norroto.antivirus.booster.cleaner.battery.Device.app;

/** A battery broadcast without "scale" still opens the charging screen (the level is not divided by zero). */
@RunWith(RobolectricTestRunner.class)
public class QuickChargingNoScaleTest {

    @Test
    public void aChargeBroadcastWithoutScaleStillOpensTheChargingScreen() throws Exception {
        Device.quickChargingOn();
        Device.screen(Intent.ACTION_SCREEN_OFF);
        app().sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("level", 50)
                .putExtra("status", BatteryManager.BATTERY_STATUS_CHARGING));
        // The returned Intent is not used; the call itself is the check.
        Device.started(QuickChargingActivity.class);
    }
}
