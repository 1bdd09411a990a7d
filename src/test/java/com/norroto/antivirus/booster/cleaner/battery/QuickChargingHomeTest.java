/*
 * Checks that plugging in while a launcher is in front opens the charging screen at once, with no
 * screen-off. The front app is given an IntentFilter with ACTION_MAIN and CATEGORY_HOME, which is
 * how a home screen is declared. The opened page must come to show 70, the level passed to
 * Device.charging.
 */
package com.norroto.antivirus.booster.cleaner.battery;

import android.content.Intent;
import android.content.IntentFilter;
import android.widget.TextView;

import com.norroto.antivirus.booster.cleaner.R;
import com.norroto.antivirus.booster.cleaner.activity.QuickChargingActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The charging screen opens when the charger is plugged in on the home screen. */
@RunWith(RobolectricTestRunner.class)
public class QuickChargingHomeTest {

    @After
    public void tearDown() {
        Device.closeAll();
    }

    @Test
    public void pluggingInOnTheHomeScreenOpensTheChargingScreen() throws Exception {
        IntentFilter home = new IntentFilter(Intent.ACTION_MAIN);
        home.addCategory(Intent.CATEGORY_HOME);
        Device.inFront("com.example.launcher", home);
        Device.quickChargingOn();
        Device.charging(70);
        QuickChargingActivity page = Device.open(QuickChargingActivity.class, Device.started(QuickChargingActivity.class));
        final TextView level = page.findViewById(R.id.tv_battery_percent);
        // The percent text may be filled in after setup, so it is polled; contentEquals compares
        // the CharSequence directly.
        Device.waitFor(() -> "70".contentEquals(level.getText()));
    }
}
