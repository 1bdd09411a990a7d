/*
 * Checks, in one test, that the application Robolectric starts is the app's singleton running in
 * the main process, that its start-up asks for three services, that the background worker creates
 * its long-lived managers and stores today's passive base time, and that the daily alarms 128 and
 * 256 are scheduled. The app does this work on its own threads while the test only advances the
 * main looper. So each stage is polled with waitFor, which idles 50 ms, sleeps 50 ms and gives up
 * after 600 rounds. The later checks rely on the earlier stages having finished.
 */
package com.norroto.antivirus.booster.cleaner.home;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;

import com.norroto.antivirus.booster.cleaner.app.ApplicationEx;
import com.norroto.antivirus.booster.cleaner.manager.ActiveNotificationScheduler;
import com.norroto.antivirus.booster.cleaner.manager.ChargeStateManager;
import com.norroto.antivirus.booster.cleaner.manager.DateManager;
import com.norroto.antivirus.booster.cleaner.manager.ForegroundAppMonitor;
import com.norroto.antivirus.booster.cleaner.manager.LockScreenManager;
import com.norroto.antivirus.booster.cleaner.manager.Prefs;
import com.norroto.antivirus.booster.cleaner.manager.SampleManager;
import com.norroto.antivirus.booster.cleaner.service.ForegroundToolBarService;
import com.norroto.antivirus.booster.cleaner.service.LionWorkService;
import com.norroto.antivirus.booster.cleaner.task.worker.BackgroundWorker;
import com.norroto.antivirus.booster.cleaner.util.DateUtil;
import com.norroto.antivirus.booster.cleaner.util.ProcessUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.util.ReflectionHelpers;

import java.util.HashSet;
import java.util.Set;

import de.greenrobot.event.EventBus;
import thirdparty.daemon.RemoteService;

import static com.norroto.antivirus.booster.cleaner.home.HomeTestSupport.app;
import static com.norroto.antivirus.booster.cleaner.home.HomeTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** App start: ApplicationEx in the main process, its services, and the worker's managers. */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void appStartsInTheMainProcessAndTheWorkerStartsItsManagers() throws Exception {
        // The application object Robolectric built must be the very object the app's own
        // getInstance hands out, not a second instance.
        assertSame(app(), ApplicationEx.getInstance());
        // A process name equal to the package name means the code runs as the main process rather
        // than a separate named one.
        assertEquals(app().getPackageName(), ProcessUtils.getCurrentProcessName(app()));

        // the start-up task asks for the three services
        Set<String> services = new HashSet<String>();
        // Started services are drained on every poll and gathered in a set, so a service asked for
        // twice counts once; the wait ends as soon as three distinct class names have been seen.
        waitFor(() -> {
            Intent started;
            while ((started = shadowOf(app()).getNextStartedService()) != null) {
                services.add(HomeTestSupport.className(started));
            }
            return services.size() == 3;
        });
        assertTrue(services.contains(LionWorkService.class.getName()));
        assertTrue(services.contains(ForegroundToolBarService.class.getName()));
        assertTrue(services.contains(RemoteService.class.getName()));

        // the worker creates the long-lived managers and posts the first routine check, which
        // the notice scheduler answers with today's base time
        waitFor(() -> DateUtil.isToday(Prefs.getLong("passive_base_time", 0)));
        assertTrue(BackgroundWorker.isStarted());
        // The scheduler singleton is read from its private static field because the bus check
        // needs that exact object, not a fresh one from a factory call.
        Object scheduler = ReflectionHelpers.getStaticField(ActiveNotificationScheduler.class, "instance");
        assertTrue(EventBus.getDefault().isRegistered(scheduler));
        assertNotNull(ReflectionHelpers.getStaticField(DateManager.class, "instance"));
        assertNotNull(ReflectionHelpers.getStaticField(LockScreenManager.class, "instance"));
        assertNotNull(ReflectionHelpers.getStaticField(ForegroundAppMonitor.class, "instance"));
        assertNotNull(ReflectionHelpers.getStaticField(ChargeStateManager.class, "instance"));
        // A startCount above zero shows the sampler was actually started at least once, not merely
        // created.
        Object sampler = ReflectionHelpers.getStaticField(SampleManager.class, "instance");
        assertTrue(((java.util.concurrent.atomic.AtomicInteger) ReflectionHelpers.getField(sampler, "startCount")).get() > 0);

        // the daily second round (128) and upload (256) alarms are set
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app().getSystemService(Context.ALARM_SERVICE));
        Set<Integer> types = new HashSet<Integer>();
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            // A scheduled alarm whose saved intent lacks alarm_type reads as 0, which matches
            // neither type checked below.
            types.add(shadowOf(alarm.operation).getSavedIntent().getIntExtra("alarm_type", 0));
        }
        // The collected set is the failure message, so a failing run shows which alarm types were
        // present.
        assertTrue(types.toString(), types.contains(128) && types.contains(256));
    }
}
