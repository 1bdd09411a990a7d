/*
 * Gives callers four ways to run a Runnable: a pool of minimum-priority threads, a scheduled pool
 * for delayed and repeating work, the Android main thread through a Handler, and a single
 * QueueThread, started in the constructor, that runs tasks in order. Every entry point ignores a
 * null Runnable. Repeating tasks are kept in futures under the Runnable's hashCode, guarded by
 * futuresLock, so removeScheduledTask can cancel them and the same task is not registered twice.
 */
package com.norroto.antivirus.booster.cleaner.async;

import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class TaskExecutor {
    private static final Long keepAliveSeconds = 60L;
    private ExecutorService pool;
    private ScheduledThreadPoolExecutor scheduledPool;
    private Handler uiHandler;
    private QueueThread queueThread;
    private Map<Integer, Object> futures = new HashMap<Integer, Object>();
    private Object futuresLock = new Object();

    public TaskExecutor(int corePoolSize, int maximumPoolSize, int maximumSchedulePool) {
        // Tasks beyond the running threads wait in an unbounded queue, and the threads come from
        // PoolThreadFactory at minimum priority.
        pool = new ThreadPoolExecutor(corePoolSize, maximumPoolSize, keepAliveSeconds, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>(), new PoolThreadFactory(Thread.MIN_PRIORITY));
        if (maximumSchedulePool > 0) {
            // This stays null when maximumSchedulePool is zero or less, so the scheduling methods
            // need a positive value here.
            scheduledPool = new ScheduledThreadPoolExecutor(maximumSchedulePool);
        }
        uiHandler = new Handler(Looper.getMainLooper());

        queueThread = new QueueThread(TaskScheduler.class.getName());
        queueThread.start();
    }

    public void executeTask(Runnable r) {
        if (null != r) {
            pool.execute(r);
        }
    }

    public void scheduleTask(long delayMillis, Runnable r) {
        if (null != r) {
            scheduledPool.schedule(r, delayMillis, TimeUnit.MILLISECONDS);
        }
    }

    public void scheduleTaskAtFixedRateIgnoringTaskRunningTime(long delayMillis, long periodMillis, Runnable r) {
        if (null != r) {
            synchronized (futuresLock) {
                // If the key is already present the task is skipped, so a second call neither
                // restarts nor reschedules it.
                if (!futures.containsKey(r.hashCode())) {
                    // Starts are counted from the first one: with delay 0 and period 1000, runs
                    // start at 0, 1000 and 2000 ms, and a run that overruns pushes the next start
                    // back rather than overlapping it.
                    ScheduledFuture<?> future =
                        scheduledPool.scheduleAtFixedRate(r, delayMillis, periodMillis, TimeUnit.MILLISECONDS);
                    futures.put(r.hashCode(), future);
                }
            }
        }
    }

    public void scheduleTaskAtFixedRateIncludingTaskRunningTime(long delayMillis, long periodMillis, Runnable r) {
        if (null != r) {
            synchronized (futuresLock) {
                if (!futures.containsKey(r.hashCode())) {
                    // The period is counted from the end of each run: a 300 ms run with a 1000 ms
                    // period starts again 1300 ms after the previous start.
                    ScheduledFuture<?> future =
                        scheduledPool.scheduleWithFixedDelay(r, delayMillis, periodMillis, TimeUnit.MILLISECONDS);
                    futures.put(r.hashCode(), future);
                }
            }
        }
    }

    /**
     * Cancels a task added by the two fixed-rate methods (true) and drops a pending UI-thread post
     * of it.
     */
    public boolean removeScheduledTask(Runnable r) {
        boolean result = false;
        if (null != r) {
            uiHandler.removeCallbacks(r);
            synchronized (futuresLock) {
                if (futures.containsKey(r.hashCode())) {
                    ScheduledFuture<?> future = (ScheduledFuture<?>) futures.get(r.hashCode());
                    // cancel(true) also interrupts a run in progress, and removing the key lets
                    // the same Runnable be scheduled again.
                    future.cancel(true);
                    futures.remove(r.hashCode());
                    result = true;
                }
            }
        }
        return result;
    }

    public void scheduleTaskOnUiThread(long delayMillis, Runnable r) {
        if (null != r) {
            uiHandler.postDelayed(r, delayMillis);
        }
    }

    public void runTaskOnUiThread(Runnable r) {
        if (null != r) {
            uiHandler.post(r);
        }
    }

    public void scheduleOnQueue(Runnable r) {
        if (null != r) {
            queueThread.scheduleTask(r);
        }
    }
}
