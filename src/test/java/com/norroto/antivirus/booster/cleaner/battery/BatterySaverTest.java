/*
 * Runs the saver over three apps used 10, 20 and 30 minutes today, on a 50 % battery. It unticks
 * one row and stops the rest. The test then checks which packages were stopped, what was excluded
 * and stored, and the time gained shown by the result screen.
 */
package com.norroto.antivirus.booster.cleaner.battery;

import android.widget.ListView;

import com.norroto.antivirus.booster.cleaner.R;
import com.norroto.antivirus.booster.cleaner.activity.BatterySaveActivity;
import com.norroto.antivirus.booster.cleaner.activity.BatterySaveResultActivity;
import com.norroto.antivirus.booster.cleaner.manager.CleanListManager;
import com.norroto.antivirus.booster.cleaner.manager.Prefs;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Arrays;
import java.util.List;

import static com.norroto.antivirus.booster.cleaner.battery.Device.StoppedApps.stopped;
import static com.norroto.antivirus.booster.cleaner.battery.Device.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The battery saver and its result, from the boost page's button. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Device.StoppedApps.class)
public class BatterySaverTest {

    @After
    public void tearDown() {
        Device.closeAll();
    }

    @Test
    public void saverListsTheAppsByShareStopsTheTickedOnesAndShowsTheTimeGained() throws Exception {
        List<String> apps = Device.runningApps(3);
        BatterySaveActivity saver = Device.saver(3);
        // current_value shows the battery level set by runningApps, not an app's share.
        assertEquals("50%", text(saver.getWindow().getDecorView(), R.id.current_value));
        ListView list = saver.findViewById(R.id.battery_list);
        // app2 (30 of 60 minutes) first, all ticked
        assertEquals("app2", text(list.getChildAt(0), R.id.app_item_name));
        // App2 has 30 of the 60 minutes used today; trim allows for spaces around the number.
        assertEquals("50.0%", text(list.getChildAt(0), R.id.consume_value).trim());
        assertEquals("app0", text(list.getChildAt(2), R.id.app_item_name));

        // untick app1, stop the others
        list.getChildAt(1).performClick();
        saver.findViewById(R.id.stop_btn).performClick();
        BatterySaveResultActivity result = Device.open(BatterySaveResultActivity.class, Device.started(BatterySaveResultActivity.class));
        assertTrue(stopped.containsAll(Arrays.asList(apps.get(0), apps.get(2))));
        assertFalse(stopped.contains(apps.get(1)));
        // The single untick leaves exactly one entry in excludedApps.
        assertEquals(1, CleanListManager.excludedApps.size());
        assertTrue(Prefs.getLong("last_battery_save", 0) > 0);

        // two apps stopped: 1 or 2 percent saved, 12 minutes each, shown as a tenth plus 2..4
        long saved = result.getIntent().getLongExtra("intent_data", 0);
        String shown = text(result.getWindow().getDecorView(), R.id.tv_extend_value);
        assertTrue(shown, shown.endsWith("min"));
        int minutes = Integer.parseInt(shown.replace("min", "").trim());
        // The bounds use integer division. 1 percent saved gives 12 × 1 / 10 = 1, so 3 to 5
        // minutes pass. 2 percent gives 24 / 10 = 2, so 4 to 6 minutes pass.
        assertTrue(shown, minutes >= 12 * saved / 10 + 2 && minutes <= 12 * saved / 10 + 4);
    }
}
