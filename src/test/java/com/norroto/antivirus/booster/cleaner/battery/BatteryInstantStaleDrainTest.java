/*
 * Marks gamma as the fast-draining app 31 minutes ago and opens the real-time drain page. Adding a
 * fourth app then forces a list update. The test expects the normal status and alpha, with the
 * largest share, on top.
 */
package com.norroto.antivirus.booster.cleaner.battery;

import android.widget.ListView;

import com.norroto.antivirus.booster.cleaner.R;
import com.norroto.antivirus.booster.cleaner.activity.BatteryInstantActivity;
import com.norroto.antivirus.booster.cleaner.manager.Prefs;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static com.norroto.antivirus.booster.cleaner.battery.Device.row;
import static com.norroto.antivirus.booster.cleaner.battery.Device.text;
import static org.junit.Assert.assertEquals;

/** A fast-drain mark older than 30 minutes is forgotten, also by the list updates. */
@RunWith(RobolectricTestRunner.class)
public class BatteryInstantStaleDrainTest {

    @After
    public void tearDown() {
        Device.closeAll();
    }

    @Test
    public void aFastDrainOlderThanHalfAnHourIsNoLongerPinnedOnTop() throws Exception {
        Device.threeApps();
        Device.lastHour();
        Prefs.setString("draining_fast_package_name", "com.example.gamma");
        // 31 minutes puts the mark one minute past the half-hour limit that this test is about.
        Prefs.setLong("last_drain_fast_time", System.currentTimeMillis() - 31 * 60 * 1000L);
        BatteryInstantActivity page = Device.fromHome(R.id.layout_draining_battery, BatteryInstantActivity.class);
        final ListView list = page.findViewById(R.id.battery_power_list);
        // a fourth app brings a list update
        Device.install("com.example.delta", 10064);
        // Delta in front for the last ten minutes changes every share, so the page rebuilds its
        // list. Waiting for four rows makes sure the checks see the rebuilt list and not the first
        // one.
        Device.inForeground("com.example.delta", 10, 0);
        Device.waitFor(() -> list.getAdapter().getCount() == 4);
        assertEquals("Battery consumption is normal", text(page.getWindow().getDecorView(), R.id.tv_status));
        assertEquals("alpha", text(row(list, 0), R.id.id_battery_usage_title));
    }
}
