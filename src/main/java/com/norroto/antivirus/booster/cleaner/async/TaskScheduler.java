/*
 * Forwards each static call to one TaskExecutor, created once when the class loads, so all callers
 * share the same background threads, delayed tasks and UI-thread posting. Only isMainThread works
 * without the executor.
 */
package com.norroto.antivirus.booster.cleaner.async;

import android.os.Looper;

/**
 * Static entry to the one TaskExecutor of the process.
 */
public class TaskScheduler {
    /**
     * The three arguments go straight to the TaskExecutor constructor. Every method below depends
     * on this single instance.
     */
    private static final TaskExecutor executor = new TaskExecutor(4, 16, 4);

    public static void run(Runnable r) {
        executor.executeTask(r);
    }

    public static void schedule(long delayMillis, Runnable r) {
        executor.scheduleTask(delayMillis, r);
    }

    public static void scheduleTaskAtFixedRateIgnoringTaskRunningTime(long delayMillis, long periodMillis, Runnable r) {
        executor.scheduleTaskAtFixedRateIgnoringTaskRunningTime(delayMillis, periodMillis, r);
    }

    public static void scheduleTaskAtFixedRateIncludingTaskRunningTime(long delayMillis, long periodMillis, Runnable r) {
        executor.scheduleTaskAtFixedRateIncludingTaskRunningTime(delayMillis, periodMillis, r);
    }

    public static boolean removeScheduledTask(Runnable r) {
        return executor.removeScheduledTask(r);
    }

    public static void scheduleTaskOnUiThread(long delayMillis, Runnable r) {
        executor.scheduleTaskOnUiThread(delayMillis, r);
    }

    public static void runOnUiThread(Runnable r) {
        executor.runTaskOnUiThread(r);
    }

    public static void scheduleInQueue(Runnable r) {
        executor.scheduleOnQueue(r);
    }

    /**
     * The result is true only on the thread whose Looper is the main Looper. A background thread
     * without a Looper gets null from myLooper and so false.
     */
    public static boolean isMainThread() {
        return Looper.myLooper() == Looper.getMainLooper();
    }
}
