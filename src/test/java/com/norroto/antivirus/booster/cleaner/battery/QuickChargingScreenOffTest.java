/*
 * Checks the screen-off trigger. Plugging in at 45 while the user is in an app starts nothing
 * within 500 ms of idling. The screen going off afterwards does start the charging screen, which
 * must come to show 45.
 */
package com.norroto.antivirus.booster.cleaner.battery;

import android.content.Intent;
import android.widget.TextView;

import com.norroto.antivirus.booster.cleaner.R;
import com.norroto.antivirus.booster.cleaner.activity.QuickChargingActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertFalse;

/** The charging screen opens when the screen goes off while charging. */
@RunWith(RobolectricTestRunner.class)
public class QuickChargingScreenOffTest {

    @After
    public void tearDown() {
        Device.closeAll();
    }

    @Test
    public void screenOffWhileChargingOpensTheChargingScreen() throws Exception {
        Device.quickChargingOn();
        // plugged in while the user is in an app: nothing opens
        Device.charging(45);
        // Idling first gives any start time to happen, so the negative check below has meaning.
        Device.idle(500);
        assertFalse(Device.wasStarted(QuickChargingActivity.class));

        Device.screen(Intent.ACTION_SCREEN_OFF);
        QuickChargingActivity page = Device.open(QuickChargingActivity.class, Device.started(QuickChargingActivity.class));
        final TextView level = page.findViewById(R.id.tv_battery_percent);
        // The level may be shown after setup, so it is polled.
        Device.waitFor(() -> "45".contentEquals(level.getText()));
    }
}
