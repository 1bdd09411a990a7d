/*
 * Checks that the screen going off while a call app is in front does not start
 * QuickChargingActivity. It also checks that a later screen-off, with an ordinary app in front,
 * does start it. Quick charging is switched on and a charge at 45 is reported before either screen
 * change. Device.idle(500) gives any start time to happen, so the negative check does not just
 * come too early.
 */
package com.norroto.antivirus.booster.cleaner.battery;

import android.content.Intent;
import android.content.IntentFilter;

import com.norroto.antivirus.booster.cleaner.activity.QuickChargingActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertFalse;

/** The screen going off during a call while charging opens no charging screen. */
@RunWith(RobolectricTestRunner.class)
public class QuickChargingCallTest {

    @After
    public void tearDown() {
        Device.closeAll();
    }

    @Test
    public void screenOffDuringACallOpensNothingAndAfterTheCallItOpens() throws Exception {
        Device.quickChargingOn();
        Device.charging(45);
        // The front app is described by an IntentFilter; the CALL action is what marks it as a
        // dialer here.
        Device.inFront("com.example.dialer", new IntentFilter("android.intent.action.CALL"));
        Device.screen(Intent.ACTION_SCREEN_OFF);
        Device.idle(500);
        assertFalse(Device.wasStarted(QuickChargingActivity.class));

        // the call ended, the user went back to an app
        Device.screen(Intent.ACTION_SCREEN_ON);
        Device.inFront("com.example.notes", new IntentFilter(Intent.ACTION_VIEW));
        Device.screen(Intent.ACTION_SCREEN_OFF);
        // Device.started supplies the Intent of the start, and open() builds the page from it;
        // reaching the end of the test is the check.
        Device.open(QuickChargingActivity.class, Device.started(QuickChargingActivity.class));
    }
}
