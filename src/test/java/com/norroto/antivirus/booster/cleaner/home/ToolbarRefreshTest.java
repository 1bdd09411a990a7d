/*
 * Checks that ForegroundToolBarService's refresh task is taken off the TaskScheduler on screen
 * off, scheduled again on screen on, and dropped when the service is destroyed.
 * removeScheduledTask is the probe: it returns true only while the task is scheduled, and a true
 * result also removes it. That is why screen on is broadcast a second time before the destroy
 * check.
 */
package com.norroto.antivirus.booster.cleaner.home;

import android.content.Intent;

import com.norroto.antivirus.booster.cleaner.async.TaskScheduler;
import com.norroto.antivirus.booster.cleaner.service.ForegroundToolBarService;
import com.norroto.antivirus.booster.cleaner.task.worker.BackgroundWorker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

import de.greenrobot.event.EventBus;

import static com.norroto.antivirus.booster.cleaner.home.HomeTestSupport.app;
import static com.norroto.antivirus.booster.cleaner.home.HomeTestSupport.waitFor;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The toolbar stops refreshing while the screen is off (RefreshStopEvent/RefreshStartEvent), and once destroyed. */
@RunWith(RobolectricTestRunner.class)
public class ToolbarRefreshTest {

    @Test
    public void screenOffStopsAndScreenOnRestartsTheToolbarRefresh() throws Exception {
        ServiceController<ForegroundToolBarService> controller = Robolectric.buildService(ForegroundToolBarService.class).create();
        final ForegroundToolBarService service = controller.get();
        // Screen events reach the service through the bus, so both the worker and the service's
        // registration must be in place first.
        waitFor(() -> BackgroundWorker.isStarted() && EventBus.getDefault().isRegistered(service));
        // The service's own task object is read from its private field so the same instance can be
        // looked up in the scheduler.
        Runnable refresh = ReflectionHelpers.getField(service, "refreshTask");

        app().sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        HomeTestSupport.idle(100);
        // removing it again finds nothing: the refresh was stopped
        assertFalse(TaskScheduler.removeScheduledTask(refresh));

        app().sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        HomeTestSupport.idle(100);
        assertTrue(TaskScheduler.removeScheduledTask(refresh));

        // destroying the service stops its refresh too
        app().sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        HomeTestSupport.idle(100);
        // Destroying after a fresh screen on shows that teardown itself removes the rescheduled
        // task.
        controller.destroy();
        assertFalse(TaskScheduler.removeScheduledTask(refresh));
    }
}
