/*
 * Checks the two ways the charging screen closes: an upward swipe on its scroll layout, and an
 * ACTION_CLOSE_SYSTEM_DIALOGS broadcast whose reason is homekey. The swipe helper sends one down
 * event, ten moves and one up event. After the swipe, Device.playAnimation lets the view's
 * animation run before the test waits for the page to finish. Between the two cases the charger is
 * unplugged, and a new charging screen is opened for the second case.
 */
package com.norroto.antivirus.booster.cleaner.battery;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.norroto.antivirus.booster.cleaner.R;
import com.norroto.antivirus.booster.cleaner.activity.QuickChargingActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static com.norroto.antivirus.booster.cleaner.battery.Device.app;
import static org.junit.Assert.assertFalse;

/** The charging screen closes on an upward swipe from the bottom, or on the home key. */
@RunWith(RobolectricTestRunner.class)
public class QuickChargingCloseTest {

    @After
    public void tearDown() {
        Device.closeAll();
    }

    private static void swipeUp(View view) {
        long t = SystemClock.uptimeMillis();
        // The swipe starts 5 px above the bottom edge, so the touch falls inside the view.
        float x = view.getWidth() / 2f, bottom = view.getHeight() - 5, y = bottom;
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 10; i++) {
            // Each step moves up a twentieth of the height, so ten steps end half the height above
            // the start; on a 1000 px view, y goes from 995 to 495.
            y = bottom - i * view.getHeight() / 20f;
            // Event times advance 20 ms per move, and the up event comes at 220 ms, which gives
            // the gesture a steady speed.
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 20, MotionEvent.ACTION_MOVE, x, y, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 220, MotionEvent.ACTION_UP, x, y, 0));
    }

    @Test
    public void swipeUpOrTheHomeKeyClosesTheChargingScreen() throws Exception {
        final QuickChargingActivity page = Device.chargingScreen(50);
        // The page idles first, so the check shows it does not close on its own.
        Device.idle(500);
        assertFalse(page.isFinishing());
        View scroll = page.findViewById(R.id.layout_scroll);
        swipeUp(scroll);
        Device.playAnimation(scroll);
        Device.waitFor(page::isFinishing);

        // The charger is unplugged before the second chargingScreen call, so the second page comes
        // from a new plug-in.
        Device.unplugged(50);
        final QuickChargingActivity again = Device.chargingScreen(50);
        app().sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS).putExtra("reason", "homekey"));
        Device.waitFor(again::isFinishing);
    }
}
