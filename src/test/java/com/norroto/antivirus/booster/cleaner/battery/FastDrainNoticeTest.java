/*
 * Drives the fast-drain path under Robolectric: usage history is set so one app dominates recent
 * foreground time, the home page is opened, and the test waits for notification id 512. The
 * notification's PendingIntent is unwrapped to its saved Intent, which must target
 * BatteryInstantActivity. That same Intent then opens the page, so the page gets what a tap would
 * deliver. The page must show the fast-drain status and a tag on its first row only.
 */
package com.norroto.antivirus.booster.cleaner.battery;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.norroto.antivirus.booster.cleaner.R;
import com.norroto.antivirus.booster.cleaner.activity.BatteryInstantActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static com.norroto.antivirus.booster.cleaner.battery.Device.app;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** The fast-drain notice, posted while the boost page is shown. */
@RunWith(RobolectricTestRunner.class)
public class FastDrainNoticeTest {

    @After
    public void tearDown() {
        Device.closeAll();
    }

    @Test
    public void fastDrainPostsItsNoticeWhichOpensTheInstantPage() throws Exception {
        Device.threeApps();
        // alpha in front 40 of the last 50 minutes (80 %); the boost page watches the drain
        Device.inForeground("com.example.alpha", 50, 10);
        // beta fills only the last 10 minutes, so alpha's 40 minutes outweigh it and alpha is
        // expected to head the list.
        Device.inForeground("com.example.beta", 10, 0);
        Device.home();
        final NotificationManager nm = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        // The test polls rather than checking once, since the notice may be posted after home()
        // returns.
        Device.waitFor(() -> shadowOf(nm).getNotification(512) != null);
        // getSavedIntent reads the Intent wrapped in the PendingIntent, which is the Intent a tap
        // on the notice would launch.
        Intent intent = shadowOf(shadowOf(nm).getNotification(512).contentIntent).getSavedIntent();
        assertEquals(BatteryInstantActivity.class.getName(), intent.getComponent().getClassName());

        BatteryInstantActivity page = Device.open(BatteryInstantActivity.class, intent);
        assertEquals("Battery is draining fast", ((TextView) page.findViewById(R.id.tv_status)).getText().toString());
        ListView list = page.findViewById(R.id.battery_power_list);
        View first = list.getAdapter().getView(0, null, list);
        assertEquals("alpha", ((TextView) first.findViewById(R.id.id_battery_usage_title)).getText().toString());
        // The tag must be shown on the first row and hidden on the second; each row is built
        // separately with no convertView to reuse.
        assertEquals(View.VISIBLE, first.findViewById(R.id.layout_tag).getVisibility());
        assertEquals(View.GONE, list.getAdapter().getView(1, null, list).findViewById(R.id.layout_tag).getVisibility());
    }
}
