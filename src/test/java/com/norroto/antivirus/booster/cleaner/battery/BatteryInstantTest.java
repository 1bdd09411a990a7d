/*
 * Opens the real-time drain page over three apps with 16, 14 and 10 foreground minutes in the last
 * hour, on a battery drawing 200 mA (5 %/h). It checks each row's figures and the totals, then
 * adds a fourth app and checks that the list follows.
 */
package com.norroto.antivirus.booster.cleaner.battery;

import android.widget.ListView;

import com.norroto.antivirus.booster.cleaner.R;
import com.norroto.antivirus.booster.cleaner.activity.BatteryInstantActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static com.norroto.antivirus.booster.cleaner.battery.Device.row;
import static com.norroto.antivirus.booster.cleaner.battery.Device.text;
import static org.junit.Assert.assertEquals;

/** The real-time drain page, from the boost page's button. */
@RunWith(RobolectricTestRunner.class)
public class BatteryInstantTest {

    @After
    public void tearDown() {
        Device.closeAll();
    }

    @Test
    public void instantPageListsPowerAndDrainPerAppAndFollowsTheUsage() throws Exception {
        Device.threeApps();
        Device.lastHour();
        BatteryInstantActivity page = Device.fromHome(R.id.layout_draining_battery, BatteryInstantActivity.class);
        final ListView list = page.findViewById(R.id.battery_power_list);
        assertEquals(3, list.getAdapter().getCount());
        // Alpha's 16 of 40 minutes is 40 %: 0.40 × 200 mA = 80.0 mA and 0.40 × 5 %/h = 2.00 %/h.
        // Gamma's 25 % gives the 50.0 mA of the last row.
        assertEquals("alpha", text(row(list, 0), R.id.id_battery_usage_title));
        assertEquals("80.0mA", text(row(list, 0), R.id.id_battery_power));
        assertEquals("2.00%/h", text(row(list, 0), R.id.id_battery_drain));
        assertEquals("50.0mA", text(row(list, 2), R.id.id_battery_power));
        // The totals are the battery's own draw: 200 mA from a 4000 mAh battery (2000 mAh left at
        // 50 %) is 5 %/h.
        assertEquals("200.0mA", text(page.getWindow().getDecorView(), R.id.instant_total_power_value));
        assertEquals("5.00%/h", text(page.getWindow().getDecorView(), R.id.instant_total_drain_value));
        assertEquals("Battery consumption is normal", text(page.getWindow().getDecorView(), R.id.tv_status));

        // a fourth app runs for the last 10 minutes: alpha's share falls to 32 %
        Device.install("com.example.delta", 10064);
        Device.inForeground("com.example.delta", 10, 0);
        Device.waitFor(() -> list.getAdapter().getCount() == 4);
        // Alpha's 16 of now 50 minutes, times 200 mA, gives 64.0 mA.
        assertEquals("64.0mA", text(row(list, 0), R.id.id_battery_power));
    }
}
