/*
 * Checks that heavy per-uid traffic produces notification id 1024, and that the notice opens
 * NetworkStatusActivity with the heavy app marked. Two packages are installed under their own uids
 * and given rates through the UidTraffic shadow that the class config registers. alpha's first
 * rate, 600000, is above 500000, while beta's, 60000, is not. The test waits for the notice,
 * unwraps its PendingIntent, and opens the page with that Intent. After waiting for both rows, it
 * compares each row's action-button background with the drawable resource that background was
 * created from.
 */
package com.norroto.antivirus.booster.cleaner.battery;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.norroto.antivirus.booster.cleaner.R;
import com.norroto.antivirus.booster.cleaner.activity.NetworkStatusActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import static com.norroto.antivirus.booster.cleaner.battery.Device.app;
import static com.norroto.antivirus.booster.cleaner.battery.Device.row;
import static com.norroto.antivirus.booster.cleaner.battery.Device.text;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** The heavy-network notice: an app above 500 KB/s is reported and highlighted. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Device.UidTraffic.class)
public class HeavyNetworkNoticeTest {

    @After
    public void tearDown() {
        Device.closeAll();
    }

    @Test
    public void aHeavyUserIsNoticedAndItsNoticeOpensTheNetworkPageWithTheAppMarked() throws Exception {
        Device.install("com.example.alpha", 10071);
        Device.install("com.example.beta", 10072);
        // Rates are keyed by the uids given to install above, which ties each rate to its package.
        Device.UidTraffic.rate(10071, 600000, 20000);
        Device.UidTraffic.rate(10072, 60000, 5000);
        final NotificationManager nm = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        Device.waitFor(() -> shadowOf(nm).getNotification(1024) != null);
        Intent intent = shadowOf(shadowOf(nm).getNotification(1024).contentIntent).getSavedIntent();
        assertEquals(NetworkStatusActivity.class.getName(), intent.getComponent().getClassName());

        NetworkStatusActivity page = Device.open(NetworkStatusActivity.class, intent);
        final ListView list = page.findViewById(R.id.block_list);
        // The adapter is filled after the page is set up, so the count is polled until both apps
        // are listed before any row is read.
        Device.waitFor(() -> list.getAdapter().getCount() == 2);
        View alpha = row(list, 0), beta = row(list, 1);
        assertEquals("alpha", text(alpha, R.id.id_netspeed_title));
        // getCreatedFromResId names the drawable resource behind the background: the red one for
        // heavy alpha, the green one for beta.
        assertEquals(R.drawable.btn_red_selector_round4dp,
                shadowOf(alpha.findViewById(R.id.tv_action).getBackground()).getCreatedFromResId());
        assertEquals(R.drawable.btn_green_ff00c858_selector_round4dp,
                shadowOf(beta.findViewById(R.id.tv_action).getBackground()).getCreatedFromResId());
    }
}
