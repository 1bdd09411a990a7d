/*
 * Runs the saver over 30 apps, more rows than the list has child views. It taps stop, then checks
 * that the result screen opens and that each of the 30 packages was stopped.
 */
package com.norroto.antivirus.booster.cleaner.battery;

import android.widget.ListView;

import com.norroto.antivirus.booster.cleaner.R;
import com.norroto.antivirus.booster.cleaner.activity.BatterySaveActivity;
import com.norroto.antivirus.booster.cleaner.activity.BatterySaveResultActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.List;

import static com.norroto.antivirus.booster.cleaner.battery.Device.StoppedApps.stopped;
import static org.junit.Assert.assertTrue;

/** The saver slides its rows out by adapter position; rows below the screen have no view. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Device.StoppedApps.class)
public class BatterySaverLongListTest {

    @After
    public void tearDown() {
        Device.closeAll();
    }

    @Test
    public void aListLongerThanTheScreenStillEndsInTheResult() throws Exception {
        List<String> apps = Device.runningApps(30);
        BatterySaveActivity saver = Device.saver(30);
        // Fewer than 30 child views shows that some rows are off screen and have no view to slide
        // out.
        assertTrue(((ListView) saver.findViewById(R.id.battery_list)).getChildCount() < 30);
        saver.findViewById(R.id.stop_btn).performClick();
        Device.started(BatterySaveResultActivity.class);
        // StoppedApps records every killBackgroundProcesses call, so all 30 names must be in it.
        assertTrue(stopped.containsAll(apps));
    }
}
