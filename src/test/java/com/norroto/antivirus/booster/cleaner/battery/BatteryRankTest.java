/*
 * Gives three apps 60, 30 and 10 minutes of today's foreground time. The test checks that the
 * boost page's rank card and the full rank page both order the apps by that time, each showing its
 * share as a whole percent.
 */
package com.norroto.antivirus.booster.cleaner.battery;

import android.view.View;
import android.widget.ListView;

import com.norroto.antivirus.booster.cleaner.R;
import com.norroto.antivirus.booster.cleaner.activity.BatteryRankActivity;
import com.norroto.antivirus.booster.cleaner.activity.MainActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static com.norroto.antivirus.booster.cleaner.battery.Device.row;
import static com.norroto.antivirus.booster.cleaner.battery.Device.text;
import static org.junit.Assert.assertEquals;

/** The usage rank and the boost page's top three. */
@RunWith(RobolectricTestRunner.class)
public class BatteryRankTest {

    @After
    public void tearDown() {
        Device.closeAll();
    }

    @Test
    public void rankPageAndBoostPageRankTheAppsByTodaysUse() throws Exception {
        Device.threeApps();
        // The daily buckets total 100 minutes, so each app's minutes are also its expected
        // percentage.
        Device.usedToday("com.example.alpha", 60);
        Device.usedToday("com.example.beta", 30);
        Device.usedToday("com.example.gamma", 10);
        MainActivity home = Device.home();
        View card = home.getWindow().getDecorView();
        // The card's fields are numbered 0 to 2 by rank, so gamma, with the least time, fills slot
        // 2.
        assertEquals("alpha", text(card, R.id.tv_battery_rank_app_name_0));
        assertEquals("60%", text(card, R.id.tv_battery_rank_app_percent_0));
        assertEquals("gamma", text(card, R.id.tv_battery_rank_app_name_2));

        home.findViewById(R.id.layout_boost_card_battery_usage_rank).performClick();
        // The card click only starts the rank page; Device.open then builds and resumes it from
        // that same intent.
        BatteryRankActivity page = Device.open(BatteryRankActivity.class, Device.started(BatteryRankActivity.class));
        ListView list = page.findViewById(R.id.lv_battery_rank);
        assertEquals(3, list.getAdapter().getCount());
        String[] names = {"alpha", "beta", "gamma"}, shares = {"60%", "30%", "10%"};
        for (int i = 0; i < 3; i++) {
            // Rank numbers count from 1, while list positions count from 0.
            assertEquals(String.valueOf(i + 1), text(row(list, i), R.id.tv_rank_num));
            assertEquals(names[i], text(row(list, i), R.id.tv_app_name));
            assertEquals(shares[i], text(row(list, i), R.id.tv_battery_percent));
        }
    }
}
