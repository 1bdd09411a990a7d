package com.norroto.antivirus.booster.cleaner.task.worker;

import com.norroto.antivirus.booster.cleaner.app.ApplicationEx;
import com.norroto.antivirus.booster.cleaner.async.TaskScheduler;
import com.norroto.antivirus.booster.cleaner.diagnostics.Logger;
import com.norroto.antivirus.booster.cleaner.manager.ActiveNotificationScheduler;
import com.norroto.antivirus.booster.cleaner.manager.BatteryChangeManager;
import com.norroto.antivirus.booster.cleaner.manager.ChargeStateManager;
import com.norroto.antivirus.booster.cleaner.manager.DateManager;
import com.norroto.antivirus.booster.cleaner.manager.ForegroundAppMonitor;
import com.norroto.antivirus.booster.cleaner.manager.LockScreenManager;
import com.norroto.antivirus.booster.cleaner.manager.NotificationHelper;
import com.norroto.antivirus.booster.cleaner.manager.Prefs;
import com.norroto.antivirus.booster.cleaner.manager.SampleManager;
import com.norroto.antivirus.booster.cleaner.model.event.NewDayEvent;
import com.norroto.antivirus.booster.cleaner.model.event.RefreshStartEvent;
import com.norroto.antivirus.booster.cleaner.model.event.RefreshStopEvent;
import com.norroto.antivirus.booster.cleaner.model.event.RoutineCheckEvent;
import com.norroto.antivirus.booster.cleaner.model.event.ScreenOffEvent;
import com.norroto.antivirus.booster.cleaner.model.event.ScreenOnEvent;
import com.norroto.antivirus.booster.cleaner.util.DateUtil;
import com.norroto.antivirus.booster.cleaner.util.ServerConfigUtil;
import com.updater.lib.core.Updater;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import de.greenrobot.event.EventBus;

/**
 * The long-lived background host of the main process, started by ApplicationEx and by
 * LionWorkService. The first start creates the monitors that run for the life of the process
 * (app locker, network sampling, charge state, daily notices, day change) and posts the routine
 * check at once and then hourly; every later start does nothing. While started it also turns
 * screen on/off into the toolbar refresh start/stop, and a new day into an immediate routine
 * check. Once a day the routine check also asks the server for a newer version of the app: one
 * found is posted as the update notice and offered once by MainActivity's update dialog.
 */
public class BackgroundWorker extends Thread {
    private static final String TAG = "BackgroundWorker";
    /**
     * One hour, the period of the routine check (the hot dot is offered only between 13:00 and
     * 22:00, so a daily check alone could miss it).
     */
    private static final long ROUTINE_CHECK_PERIOD_MS = 60 * 60 * 1000L;

    private static final AtomicBoolean started = new AtomicBoolean(false);
    private static final AtomicReference<Updater> pendingUpdater = new AtomicReference<Updater>();

    private static final Runnable routineCheckTask = new Runnable() {
        @Override
        public void run() {
            EventBus.getDefault().post(new RoutineCheckEvent());
        }
    };

    public BackgroundWorker() {
        super("background-worker");
    }

    public static boolean isStarted() {
        return started.get();
    }

    /**
     * The updater of a newer version found since the last call, or null; each one is handed out
     * once (MainActivity shows it in the update dialog).
     */
    public static Updater takePendingUpdater() {
        return pendingUpdater.getAndSet(null);
    }

    @Override
    public void run() {
        if (!started.compareAndSet(false, true)) {
            return;
        }
        Logger.d(TAG, "start background work");
        ForegroundAppMonitor.getInstance();
        LockScreenManager.getInstance();
        SampleManager.instance().start();
        ChargeStateManager.getInstance();
        BatteryChangeManager.getInstance();
        // The scheduler must be on the bus before the first routine check is posted.
        ActiveNotificationScheduler.getInstance();
        DateManager.getInstance();
        EventBus.getDefault().register(this);
        ApplicationEx.getInstance().addListener(new ApplicationEx.AppCloseListener() {
            @Override
            public void onAppClose() {
                TaskScheduler.removeScheduledTask(routineCheckTask);
                SampleManager.instance().stop();
                EventBus.getDefault().unregister(BackgroundWorker.this);
            }
        });
        TaskScheduler.scheduleTaskAtFixedRateIgnoringTaskRunningTime(0, ROUTINE_CHECK_PERIOD_MS, routineCheckTask);
    }

    public void onEvent(ScreenOnEvent event) {
        EventBus.getDefault().post(new RefreshStartEvent());
    }

    public void onEvent(ScreenOffEvent event) {
        EventBus.getDefault().post(new RefreshStopEvent());
    }

    public void onEvent(NewDayEvent event) {
        EventBus.getDefault().post(new RoutineCheckEvent());
    }

    public void onEventAsync(RoutineCheckEvent event) {
        checkAppUpdate();
    }

    private void checkAppUpdate() {
        if (DateUtil.isToday(Prefs.getLong("last_update_check_time", 0))) {
            return;
        }
        Prefs.setLong("last_update_check_time", System.currentTimeMillis());
        Updater updater = new Updater(ApplicationEx.getInstance(), ServerConfigUtil.getServerUrl() + "/update");
        try {
            if (updater.checkUpdate()) {
                pendingUpdater.set(updater);
                NotificationHelper.getInstance().sendAppUpdateNotification(updater.getUpdateInfo());
            }
        } catch (IOException e) {
            Logger.d(TAG, "update check failed: " + e.getMessage());
        }
    }
}
