/*
 * Builds the saver only through onCreate, then finishes and destroys it before its list fills.
 * Worker threads and the looper then run for about a second, and the test expects no rows and an
 * unchanged advice text.
 */
package com.norroto.antivirus.booster.cleaner.battery;

import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.norroto.antivirus.booster.cleaner.R;
import com.norroto.antivirus.booster.cleaner.activity.BatterySaveActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.assertEquals;

/** Leaving the saver while its list loads stops the "Scanning ..." dots. */
@RunWith(RobolectricTestRunner.class)
public class BatterySaverLeaveWhileLoadingTest {

    @Test
    public void leavingWhileTheListLoadsStopsTheScanningDots() throws Exception {
        Device.runningApps(3);
        // Built directly rather than through Device.open, so it is destroyed here and needs no
        // tearDown.
        ActivityController<BatterySaveActivity> controller =
                Robolectric.buildActivity(BatterySaveActivity.class, new Intent(Device.app(), BatterySaveActivity.class)).create();
        BatterySaveActivity saver = controller.get();
        TextView advice = saver.findViewById(R.id.tv_advice);
        // the user leaves before the list is shown
        saver.finish();
        controller.destroy();
        Thread.sleep(100);
        Device.idle(10);
        // The text is read after a first run of the looper, so an update already queued at destroy
        // time is allowed; any change after that fails.
        String left = advice.getText().toString();
        for (int i = 0; i < 10; i++) {
            Thread.sleep(100);
            Device.idle(10);
        }
        assertEquals(0, ((ListView) saver.findViewById(R.id.battery_list)).getAdapter().getCount());
        assertEquals(left, advice.getText().toString());
    }
}
