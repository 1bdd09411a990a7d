/*
 * Sends a retention report and an activity report, each only when its stored day differs from
 * today's day of year, and never more than one task of a kind at a time. Each kind has its own
 * static task, in-flight flag and failure counter. A failed run reschedules the same task, with
 * the delay growing by five minutes per failure. reportRetention also makes a one-time flag update
 * the first time it runs.
 */
package com.norroto.antivirus.booster.cleaner.diagnostics;

import com.norroto.antivirus.booster.cleaner.request.ActivityReportTask;
import com.norroto.antivirus.booster.cleaner.request.BaseTask;
import com.norroto.antivirus.booster.cleaner.request.RetentionReportTask;
import com.norroto.antivirus.booster.cleaner.manager.Prefs;
import com.norroto.antivirus.booster.cleaner.util.DateUtil;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

public class RetentionReporter {
    private static BaseTask retentionRequest;
    private static BaseTask activityRequest;
    /**
     * Set when a task starts and cleared only on success, so while retries are pending, new report
     * calls start nothing.
     */
    private static AtomicBoolean retentionInFlight = new AtomicBoolean(false);
    private static AtomicBoolean activityInFlight = new AtomicBoolean(false);
    /**
     * Counts consecutive failures. The retry delay is this count times 300000 ms, so 0 starts at
     * once, 1 waits five minutes and 2 waits ten.
     */
    private static AtomicInteger retentionFailures = new AtomicInteger(0);
    private static AtomicInteger activityFailures = new AtomicInteger(0);

    public static void reportRetention() {
        int lastReportDay = Prefs.getInt("retention_day", 0);
        // Runs once. If a retention day was already stored (nonzero), quick_charging_enable is
        // turned on. judged_charging_enable is then set, so later calls skip this block.
        if (!Prefs.getBoolean("judged_charging_enable", false)) {
            if (lastReportDay != 0) {
                Prefs.setBoolean("quick_charging_enable", true);
            }
            Prefs.setBoolean("judged_charging_enable", true);
        }
        if (lastReportDay != DateUtil.getTodayDayInYear()) {
            sendRetentionRequest();
        }
    }

    public static void reportActivity() {
        int lastReportDay = Prefs.getInt("activity_day", 0);
        if (lastReportDay != DateUtil.getTodayDayInYear()) {
            sendActivityRequest();
        }
    }

    private static void sendRetentionRequest() {
        if (!retentionInFlight.get()) {
            retentionInFlight.set(true);
            retentionRequest = (new RetentionReportTask()).setCallback(new RetentionReportTask.RetentionFinishCallback() {
                @Override
                public void postFinish(boolean success) {
                    Logger.d("RemoteLog", "sendRetentionRequest:" + success);
                    if (success) {
                        retentionInFlight.set(false);
                        retentionFailures.set(0);
                        retentionRequest = null;
                    } else {
                        // The count goes up before the delay is computed, so the first retry waits
                        // 5 minutes rather than 0.
                        retentionFailures.getAndIncrement();
                        retentionRequest.startDelay(retentionFailures.get() * 5 * 60 * 1000L);
                    }
                }
            });
            retentionRequest.startDelay(retentionFailures.get() * 5 * 60 * 1000L);
        }
    }

    private static void sendActivityRequest() {
        if (!activityInFlight.get()) {
            activityInFlight.set(true);
            activityRequest = (new ActivityReportTask()).setCallback(new ActivityReportTask.ActivityFinishCallback() {
                @Override
                public void postFinish(boolean success) {
                    Logger.d("RemoteLog", "sendActivityRequest:" + success);
                    if (success) {
                        activityInFlight.set(false);
                        activityFailures.set(0);
                        activityRequest = null;
                    } else {
                        // Same backoff as the retention task: retries wait 5, 10, 15 minutes and
                        // so on.
                        activityFailures.getAndIncrement();
                        activityRequest.startDelay(activityFailures.get() * 5 * 60 * 1000L);
                    }
                }
            });
            activityRequest.startDelay(activityFailures.get() * 5 * 60 * 1000L);
        }
    }
}
