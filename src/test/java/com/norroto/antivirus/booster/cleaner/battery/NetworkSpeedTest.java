/*
 * Checks the network page's per-app speeds and their sum, using traffic preset by Device.traffic()
 * through the UidTraffic shadow. Device.networkPage() supplies the opened page. Each row's title
 * and its down and up texts are compared through assertSpeed, which takes an expected number and
 * the displayed string. The header totals are the row sums: 150000 + 60000 = 210000 down and 20000
 * + 5000 = 25000 up.
 */
package com.norroto.antivirus.booster.cleaner.battery;

import android.view.View;
import android.widget.ListView;

import com.norroto.antivirus.booster.cleaner.R;
import com.norroto.antivirus.booster.cleaner.activity.NetworkStatusActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import static com.norroto.antivirus.booster.cleaner.battery.Device.assertSpeed;
import static com.norroto.antivirus.booster.cleaner.battery.Device.row;
import static com.norroto.antivirus.booster.cleaner.battery.Device.text;
import static org.junit.Assert.assertEquals;

/** The network page: each app's speeds, from two samples of its traffic, and their total. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Device.UidTraffic.class)
public class NetworkSpeedTest {

    @After
    public void tearDown() {
        Device.closeAll();
    }

    @Test
    public void networkPageListsEachAppsSpeedsAndTheirTotal() throws Exception {
        Device.traffic();
        NetworkStatusActivity page = Device.networkPage();
        ListView list = page.findViewById(R.id.block_list);
        View alpha = row(list, 0), beta = row(list, 1);
        assertEquals("alpha", text(alpha, R.id.id_netspeed_title));
        assertSpeed(150000, text(alpha, R.id.id_netspeed_down_speed));
        assertSpeed(20000, text(alpha, R.id.id_netspeed_up_speed));
        assertEquals("beta", text(beta, R.id.id_netspeed_title));
        assertSpeed(60000, text(beta, R.id.id_netspeed_down_speed));
        assertSpeed(5000, text(beta, R.id.id_netspeed_up_speed));
        // The totals sit outside the list, in the page's own layout, so they are looked up from
        // the decor view.
        View window = page.getWindow().getDecorView();
        // The number and its unit are separate views, so they are joined into one string before
        // assertSpeed compares them.
        assertSpeed(210000, text(window, R.id.tv_network_down) + text(window, R.id.tv_network_down_unit));
        assertSpeed(25000, text(window, R.id.tv_network_up) + text(window, R.id.tv_network_up_unit));
    }
}
