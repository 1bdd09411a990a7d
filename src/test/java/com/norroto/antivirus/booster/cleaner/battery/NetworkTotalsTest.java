/*
 * Checks that the boost page's card and the toolbar's foreground notification show the same totals
 * as the network page: 210000 down and 25000 up from Device.traffic(). The test first waits until
 * NetworkSpeed's singleton lists both apps, so the totals exist before either view is read. The
 * toolbar service is then built and started directly. The RemoteViews of its last foreground
 * notification are inflated so their texts can be read like ordinary views.
 */
package com.norroto.antivirus.booster.cleaner.battery;

import android.view.View;
import android.widget.FrameLayout;

import com.norroto.antivirus.booster.cleaner.R;
import com.norroto.antivirus.booster.cleaner.manager.NetworkSpeed;
import com.norroto.antivirus.booster.cleaner.service.ForegroundToolBarService;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;

import static com.norroto.antivirus.booster.cleaner.battery.Device.app;
import static com.norroto.antivirus.booster.cleaner.battery.Device.assertSpeed;
import static com.norroto.antivirus.booster.cleaner.battery.Device.text;
import static org.robolectric.Shadows.shadowOf;

/** The boost page and the toolbar show the network page's totals. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Device.UidTraffic.class)
public class NetworkTotalsTest {

    @After
    public void tearDown() {
        Device.closeAll();
    }

    @Test
    public void boostPageAndToolbarShowTheSameTotals() throws Exception {
        Device.traffic();
        Device.waitFor(() -> NetworkSpeed.instance().getShowList().size() == 2);
        View card = Device.home().getWindow().getDecorView();
        assertSpeed(210000, text(card, R.id.down_network_speed_txt));
        assertSpeed(25000, text(card, R.id.up_network_speed_txt));

        final ServiceController<ForegroundToolBarService> toolbar =
                Robolectric.buildService(ForegroundToolBarService.class).create().startCommand(0, 1);
        // The foreground notification may be posted after startCommand returns, so it is polled.
        Device.waitFor(() -> shadowOf(toolbar.get()).getLastForegroundNotification() != null);
        // apply() inflates the RemoteViews into real views; the new FrameLayout serves only as
        // their parent.
        View bar = shadowOf(toolbar.get()).getLastForegroundNotification().contentView.apply(app(), new FrameLayout(app()));
        assertSpeed(210000, text(bar, R.id.tv_toolbar_down_speed));
        assertSpeed(25000, text(bar, R.id.tv_toolbar_up_speed));
        // This controller is created by the test, so the test destroys the service itself.
        toolbar.destroy();
    }
}
