/*
 * Checks that a boot broadcast starts the app's three services, and that ForegroundToolBarService
 * posts an ongoing foreground notification whose content opens MainActivity. Each toolbar button
 * in that notification opens its screen with back_to_main set. startToolbar builds and starts the
 * service, waits for the notification and inflates its RemoteViews into a real View so buttons can
 * be read and clicked. The CPU test writes a process row with 80 in its fifth field and a recent
 * high-CPU notice time before starting the toolbar.
 */
package com.norroto.antivirus.booster.cleaner.home;

import android.app.Notification;
import android.content.Intent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.norroto.antivirus.booster.cleaner.R;
import com.norroto.antivirus.booster.cleaner.activity.BatterySaveActivity;
import com.norroto.antivirus.booster.cleaner.activity.BoostResultActivity;
import com.norroto.antivirus.booster.cleaner.activity.CpuUsageListActivity;
import com.norroto.antivirus.booster.cleaner.activity.JunkCleanActivity;
import com.norroto.antivirus.booster.cleaner.activity.MainActivity;
import com.norroto.antivirus.booster.cleaner.activity.NetworkStatusActivity;
import com.norroto.antivirus.booster.cleaner.activity.SecurityScanActivity;
import com.norroto.antivirus.booster.cleaner.boost.DeviceActivityManagerShadow;
import com.norroto.antivirus.booster.cleaner.manager.Prefs;
import com.norroto.antivirus.booster.cleaner.service.ForegroundToolBarService;
import com.norroto.antivirus.booster.cleaner.service.LionWorkService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import java.util.ArrayList;
import java.util.List;

import thirdparty.daemon.RemoteService;

import static com.norroto.antivirus.booster.cleaner.home.HomeTestSupport.app;
import static com.norroto.antivirus.booster.cleaner.home.HomeTestSupport.className;
import static com.norroto.antivirus.booster.cleaner.home.HomeTestSupport.nextStartedActivity;
import static com.norroto.antivirus.booster.cleaner.home.HomeTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Boot and the toolbar notification. */
@RunWith(RobolectricTestRunner.class)
public class ToolbarTest {

    @Test
    public void bootCompletedStartsTheServices() throws Exception {
        // Services from the app's own start are drained first, so the list below holds only starts
        // caused by the boot broadcast.
        while (shadowOf(app()).getNextStartedService() != null) {
            // drop the services of the app's own start
        }
        app().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        HomeTestSupport.idle(100);
        List<String> started = new ArrayList<String>();
        Intent service;
        while ((service = shadowOf(app()).getNextStartedService()) != null) {
            started.add(className(service));
        }
        // Only presence is checked, so extra or repeated starts do not fail; the list is the
        // failure message.
        assertTrue(started.toString(), started.contains(LionWorkService.class.getName())
                && started.contains(ForegroundToolBarService.class.getName())
                && started.contains(RemoteService.class.getName()));
    }

    /** Starts the toolbar service as the system would and returns its ongoing notification's content. */
    private static View startToolbar() throws Exception {
        // create followed by startCommand with flags 0 and start id 1, as a system start would
        // deliver.
        final ServiceController<ForegroundToolBarService> controller =
                Robolectric.buildService(ForegroundToolBarService.class).create().startCommand(0, 1);
        waitFor(() -> shadowOf(controller.get()).getLastForegroundNotification() != null);
        Notification notification = shadowOf(controller.get()).getLastForegroundNotification();
        // The foreground notification must carry FLAG_ONGOING_EVENT.
        assertTrue((notification.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        assertEquals(MainActivity.class.getName(),
                className(shadowOf(notification.contentIntent).getSavedIntent()));
        // apply inflates the RemoteViews with the FrameLayout as parent, giving views whose clicks
        // fire what the notification attached to them.
        return notification.contentView.apply(app(), new FrameLayout(app()));
    }

    @Test
    public void toolbarIsPostedAndEachButtonOpensItsScreen() throws Exception {
        View toolbar = startToolbar();
        // With the default language the percent unit reads a plain "%".
        assertEquals("%", ((TextView) toolbar.findViewById(R.id.tv_precent_unit_language_others)).getText().toString());
        int[] buttons = {R.id.layout_boost, R.id.layout_cpu, R.id.layout_clean, R.id.layout_security,
                R.id.layout_battery, R.id.layout_network};
        Class<?>[] screens = {BoostResultActivity.class, CpuUsageListActivity.class, JunkCleanActivity.class,
                SecurityScanActivity.class, BatterySaveActivity.class, NetworkStatusActivity.class};
        // Buttons and screens pair by index; each click is idled for 100 ms so its start is queued
        // before it is read.
        for (int i = 0; i < buttons.length; i++) {
            toolbar.findViewById(buttons[i]).performClick();
            HomeTestSupport.idle(100);
            Intent opened = nextStartedActivity();
            assertEquals(screens[i].getName(), className(opened));
            assertTrue(opened.getBooleanExtra("back_to_main", false));
        }
    }

    /** A CPU warning waits half an hour after the last high-CPU notice (the mended ms-vs-70 test). */
    @Test
    public void cpuWarningWaitsHalfAnHourAfterTheLastHighCpuNotice() throws Exception {
        // pid 3001 now has 80 in its fifth field, which the toolbar shows as its CPU percent.
        DeviceActivityManagerShadow.writeProcessTable("u0_a60 3001 300 40960 80 com.example.busy");
        // The last high-CPU notice was 10 * 60 * 1000 = 600000 ms ago, under the half hour, so no
        // warning may be shown yet.
        Prefs.setLong("last_cpu_much_usage_time", System.currentTimeMillis() - 10 * 60 * 1000);
        View toolbar = startToolbar();
        assertEquals("80", ((TextView) toolbar.findViewById(R.id.tv_cpu_percent)).getText().toString());
        // A warning icon without a drawable means no warning is shown even at 80 percent.
        assertNull(((ImageView) toolbar.findViewById(R.id.iv_toolbar_cpu_warn)).getDrawable());
    }
}
