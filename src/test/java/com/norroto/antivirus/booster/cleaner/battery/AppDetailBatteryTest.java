/*
 * Drives the app detail in its battery form end to end. Device fakes three apps and an hour of
 * foreground use. The test taps a row of the real-time drain page, checks the intent that row
 * starts and opens it. It then waits for the computed figures and checks the two system screens
 * that the detail's buttons start.
 */
package com.norroto.antivirus.booster.cleaner.battery;

import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.widget.ListView;
import android.widget.TextView;

import com.norroto.antivirus.booster.cleaner.R;
import com.norroto.antivirus.booster.cleaner.activity.AppDetailActivity;
import com.norroto.antivirus.booster.cleaner.activity.BatteryInstantActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static com.norroto.antivirus.booster.cleaner.battery.Device.app;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** App detail, battery type, from a row of the real-time drain page. */
@RunWith(RobolectricTestRunner.class)
public class AppDetailBatteryTest {

    @After
    public void tearDown() {
        // Destroys every screen opened through Device, so the next test starts with none of them
        // running.
        Device.closeAll();
    }

    @Test
    public void appDetailShowsTheAppsPowerAndDrainAndOpensTheSystemScreens() throws Exception {
        Device.threeApps();
        Device.lastHour();
        BatteryInstantActivity instant = Device.fromHome(R.id.layout_draining_battery, BatteryInstantActivity.class);
        ((ListView) instant.findViewById(R.id.battery_power_list)).getChildAt(1).performClick();
        // Rows are sorted by share, so row 1 is beta: 14 of the 40 foreground minutes, or 35 %.
        Intent intent = Device.started(AppDetailActivity.class);
        assertEquals(1, intent.getIntExtra("detail_type", 0));
        String beta = "com.example.beta";
        assertEquals(beta, intent.getStringExtra("package_name"));

        AppDetailActivity detail = Device.open(AppDetailActivity.class, intent);
        final TextView power = detail.findViewById(R.id.tv_power);
        // Beta's 35 % of the 200 mA draw is 70 mA, and of the 5 %/h drain it is 1.75 %/h. The
        // figures come from worker threads, so waitFor keeps advancing the looper until they
        // appear.
        Device.waitFor(() -> "70.0mA".contentEquals(power.getText()));
        assertEquals("1.75%/h", ((TextView) detail.findViewById(R.id.tv_drain)).getText().toString());

        detail.findViewById(R.id.tv_stop).performClick();
        // getNextStartedActivity takes the started intents in order, so each click is followed at
        // once by reading its own intent.
        Intent settings = shadowOf(app()).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals(Uri.fromParts("package", beta, null), settings.getData());
        detail.findViewById(R.id.tv_uninstall).performClick();
        Intent uninstall = shadowOf(app()).getNextStartedActivity();
        assertEquals(Intent.ACTION_DELETE, uninstall.getAction());
        assertEquals(Uri.fromParts("package", beta, null), uninstall.getData());
    }
}
