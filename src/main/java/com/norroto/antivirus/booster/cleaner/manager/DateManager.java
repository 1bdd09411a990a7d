/*
 * Posts a NewDayEvent on EventBus when the day of the year changes, checking once an hour on a
 * scheduled task. The last day seen is kept in the last_date_check preference, so a change that
 * happened while the app was not running is reported at the first check after start. onAppClose
 * removes the task.
 */
package com.norroto.antivirus.booster.cleaner.manager;

import android.app.AlarmManager;

import com.norroto.antivirus.booster.cleaner.app.ApplicationEx;
import com.norroto.antivirus.booster.cleaner.diagnostics.Logger;
import com.norroto.antivirus.booster.cleaner.model.event.NewDayEvent;
import com.norroto.antivirus.booster.cleaner.util.DateUtil;
import com.norroto.antivirus.booster.cleaner.async.TaskScheduler;

import de.greenrobot.event.EventBus;

public class DateManager implements ApplicationEx.AppCloseListener {


    private static DateManager instance = null;

    /**
     * -100 marks a first run with no stored day. The constructor then stores today's day without
     * posting an event.
     */
    private int lastDayInYear = Prefs.getInt("last_date_check",-100);

    public static DateManager getInstance() {
        if (instance == null) {
            synchronized (DateManager.class) {
                if (instance == null) {
                    instance = new DateManager();
                }
            }
        }
        return instance;
    }

    private DateManager() {
        if (lastDayInYear == -100) {
            lastDayInYear = DateUtil.getTodayDayInYear();
            Prefs.setInt("last_date_check", lastDayInYear);
        }
        // The initial delay is 0, so the first check runs right away and catches a day change
        // since the last run.
        TaskScheduler.scheduleTaskAtFixedRateIncludingTaskRunningTime(0, AlarmManager.INTERVAL_HOUR, dayCheckTask);
    }

    private Runnable dayCheckTask = new Runnable() {
        @Override
        public void run() {
            int todayDayInYear = DateUtil.getTodayDayInYear();
            if (todayDayInYear != lastDayInYear) {
                EventBus.getDefault().post(new NewDayEvent());
                Prefs.setInt("last_date_check",todayDayInYear);
                lastDayInYear = todayDayInYear;
                Logger.debug("DateManager", "OnNewDayComing: " + lastDayInYear);
            }
        }
    };

    @Override
    public void onAppClose() {
        TaskScheduler.removeScheduledTask(dayCheckTask);
    }
}
