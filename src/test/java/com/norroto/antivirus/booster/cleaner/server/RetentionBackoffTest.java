package com.norroto.antivirus.booster.cleaner.server;

import com.norroto.antivirus.booster.cleaner.async.TaskScheduler;
import com.norroto.antivirus.booster.cleaner.manager.Prefs;
import com.norroto.antivirus.booster.cleaner.util.DateUtil;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.concurrent.RunnableScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class RetentionBackoffTest {
    @BeforeClass
    public static void startServer() throws Exception {
        FakeServer.failReports = true;
        FakeServer.start();
    }

    @AfterClass
    public static void stopServer() throws Exception {
        FakeServer.stop();
    }

    /**
     * The retention report of the app's start meets a dropped connection: the retry waits 5
     * minutes (the first step of the n x 5 min back-off), and when it runs against a working
     * server the day is recorded.
     */
    @Test
    public void networkFailureRetriesAfterFiveMinutes() throws Exception {
        FakeServer.await("the retry", () -> retry() != null);
        RunnableScheduledFuture<?> retry = retry();
        assertEquals(0, Prefs.getInt("retention_day", 0));

        FakeServer.failReports = false;
        retry.run();
        FakeServer.await("retention_day", () -> Prefs.getInt("retention_day", 0) == DateUtil.getTodayDayInYear());
    }

    /** The one-shot task of the app's scheduled pool that is due in 4 to 5 minutes. */
    private static RunnableScheduledFuture<?> retry() {
        try {
            Field executor = TaskScheduler.class.getDeclaredField("executor");
            executor.setAccessible(true);
            Object taskExecutor = executor.get(null);
            Field pool = taskExecutor.getClass().getDeclaredField("scheduledPool");
            pool.setAccessible(true);
            for (Runnable r : ((ScheduledThreadPoolExecutor) pool.get(taskExecutor)).getQueue()) {
                RunnableScheduledFuture<?> f = (RunnableScheduledFuture<?>) r;
                long delay = f.getDelay(TimeUnit.SECONDS);
                if (!f.isPeriodic() && delay > 4 * 60 && delay <= 5 * 60) {
                    return f;
                }
            }
            return null;
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
