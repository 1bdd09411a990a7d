/*
 * Checks the notices the app posts in answer to its alarms and to heavy network use, with one
 * installed user app whose pid appears in the device process table. setUp clears the notice
 * helper's cached instance and zeroes the stored last-notice times. It also installs
 * com.example.busy and writes its process row, which DeviceActivityManagerShadow reads when the
 * app asks for process memory. The alarm test sends alarm 128 so the others get scheduled, fires
 * each scheduled alarm and follows its notice to the screen it opens. The network test posts its
 * events straight on the EventBus.
 */
package com.norroto.antivirus.booster.cleaner.home;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;

import com.norroto.antivirus.booster.cleaner.activity.BatterySaveActivity;
import com.norroto.antivirus.booster.cleaner.activity.BoostResultActivity;
import com.norroto.antivirus.booster.cleaner.activity.CpuUsageListActivity;
import com.norroto.antivirus.booster.cleaner.boost.DeviceActivityManagerShadow;
import com.norroto.antivirus.booster.cleaner.manager.ActiveNotificationScheduler;
import com.norroto.antivirus.booster.cleaner.manager.NotificationHelper;
import com.norroto.antivirus.booster.cleaner.manager.Prefs;
import com.norroto.antivirus.booster.cleaner.model.event.HeavyNetworkUseEvent;
import com.norroto.antivirus.booster.cleaner.model.pojo.ItemRecord;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.util.ReflectionHelpers;

import de.greenrobot.event.EventBus;

import static com.norroto.antivirus.booster.cleaner.home.HomeTestSupport.app;
import static com.norroto.antivirus.booster.cleaner.home.HomeTestSupport.className;
import static com.norroto.antivirus.booster.cleaner.home.HomeTestSupport.nextStartedActivity;
import static com.norroto.antivirus.booster.cleaner.home.HomeTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The alarms 16/32/64/128 and the notices they post, with one busy user app. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = DeviceActivityManagerShadow.class)
public class NoticeAlarmTest {
    /**
     * Action of the broadcast the test sends with an alarm_type extra to reach the app's alarm
     * handling.
     */
    private static final String ALARM = "com.norroto.antivirus.booster.cleaner.action.alarm";

    @Before
    public void setUp() throws Exception {
        // the notice helper keeps the application of its first use
        ReflectionHelpers.setStaticField(NotificationHelper.class, "instance", null);
        // All four times go to 0 so a recent time left by another test cannot hold a notice back;
        // ToolbarTest, for one, sets a recent high-CPU time.
        for (String key : new String[]{"last_boost_time", "last_battery_save", "last_cpu_much_usage_time",
                "last_notification_network_high_time"}) {
            Prefs.setLong(key, 0);
        }
        install("com.example.busy");
        // Row for pid 3001 of com.example.busy: the shadow splits on whitespace, needs six fields,
        // matches the second to the pid and reports the fourth, 40960, as that pid's dalvikPss.
        DeviceActivityManagerShadow.writeProcessTable("u0_a60 3001 300 40960 5 com.example.busy");
    }

    /**
     * Puts a package labelled Busy into the shadow package manager so the busy package resolves to
     * an app with a name.
     */
    private static void install(String pkg) {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        info.applicationInfo.nonLocalizedLabel = "Busy";
        shadowOf(app().getPackageManager()).installPackage(info);
    }

    private static ShadowNotificationManager notices() {
        return shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE));
    }

    /**
     * Returns the first scheduled alarm whose saved intent has the given alarm_type; if none
     * matches it throws, naming the type.
     */
    private static PendingIntent alarm(int type) {
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app().getSystemService(Context.ALARM_SERVICE));
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            if (shadowOf(alarm.operation).getSavedIntent().getIntExtra("alarm_type", 0) == type) {
                return alarm.operation;
            }
        }
        throw new AssertionError("no alarm " + type);
    }

    @Test
    public void eachAlarmPostsItsNoticeThatOpensItsScreen() throws Exception {
        // the afternoon's second round (128) sets the boost, battery and CPU alarms
        app().sendBroadcast(new Intent(ALARM).putExtra("alarm_type", 128));
        // Lets the 128 broadcast be handled so the 16, 32 and 64 alarms are scheduled before
        // alarm() looks for them.
        HomeTestSupport.idle(100);
        int[] types = {16, 32, 64};
        // Notification ids pair with types and screens by index, so type 64 is expected under id
        // 16384.
        int[] ids = {16, 32, 16384};
        Class<?>[] screens = {BoostResultActivity.class, BatterySaveActivity.class, CpuUsageListActivity.class};
        for (int i = 0; i < types.length; i++) {
            // Sending the alarm's PendingIntent delivers its broadcast; the notice may show up
            // only after later looper ticks, so the test polls for it.
            alarm(types[i]).send();
            final int id = ids[i];
            waitFor(() -> notices().getNotification(id) != null);
            Notification notice = notices().getNotification(id);
            assertNotNull(notice.contentView);
            // Firing the notice's content intent must start the matching screen with back_to_main
            // true.
            notice.contentIntent.send();
            HomeTestSupport.idle(100);
            Intent opened = nextStartedActivity();
            assertEquals(screens[i].getName(), className(opened));
            assertTrue(opened.getBooleanExtra("back_to_main", false));
        }
    }

    /** The heavy-network notice is left out for a name that is no app (the mended null view). */
    @Test
    public void networkNoticeNeedsAnAppName() throws Exception {
        // Creates the scheduler before the events are posted; its return value is not needed.
        ActiveNotificationScheduler.getInstance();
        EventBus.getDefault().post(new HeavyNetworkUseEvent(new ItemRecord("com.example.busy", 900000, 0)));
        // The installed package yields notice 1024, which is then cancelled so the next check
        // starts from none.
        waitFor(() -> notices().getNotification(1024) != null);
        ((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE)).cancel(1024);

        EventBus.getDefault().post(new HeavyNetworkUseEvent(new ItemRecord("media.codec", 900000, 0)));
        // The stored package name shows the second event was handled; the two-second sleep then
        // leaves time for a notice that must not appear.
        waitFor(() -> "media.codec".equals(Prefs.getString("network_high_use_package_name", "")));
        Thread.sleep(2000);
        assertNull(notices().getNotification(1024));
    }
}
