/*
 * Checks that a row of the network page opens the app detail in its network form, and that the
 * detail shows that app's speeds. The UidTraffic shadow makes TrafficStats report per-uid byte
 * counts that grow at fixed rates.
 */
package com.norroto.antivirus.booster.cleaner.battery;

import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.norroto.antivirus.booster.cleaner.R;
import com.norroto.antivirus.booster.cleaner.activity.AppDetailActivity;
import com.norroto.antivirus.booster.cleaner.activity.NetworkStatusActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import static com.norroto.antivirus.booster.cleaner.battery.Device.assertSpeed;
import static org.junit.Assert.assertEquals;

/** App detail, network type, from a row of the network page. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Device.UidTraffic.class)
public class AppDetailNetworkTest {

    @After
    public void tearDown() {
        Device.closeAll();
    }

    @Test
    public void aRowOpensTheAppDetailWithItsSpeeds() throws Exception {
        Device.traffic();
        // networkPage returns once alpha and beta are listed. Gamma is idle and is left out, so
        // the faster alpha is the row 0 tapped below.
        NetworkStatusActivity page = Device.networkPage();
        ((ListView) page.findViewById(R.id.block_list)).getChildAt(0).performClick();
        Intent intent = Device.started(AppDetailActivity.class);
        assertEquals(2, intent.getIntExtra("detail_type", 0));
        assertEquals("com.example.alpha", intent.getStringExtra("package_name"));

        AppDetailActivity detail = Device.open(AppDetailActivity.class, intent);
        final TextView down = detail.findViewById(R.id.tv_speed_down);
        Device.waitFor(() -> down.getText().length() > 0);
        // 150000 B/s is about 146 KB/s in 1024-byte units, and assertSpeed accepts 5 % either way.
        assertSpeed(150000, down.getText());
        assertSpeed(20000, ((TextView) detail.findViewById(R.id.tv_speed_up)).getText());
    }
}
