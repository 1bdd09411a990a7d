package com.norroto.antivirus.booster.cleaner;

import android.os.Looper;

import com.norroto.antivirus.booster.cleaner.async.TaskScheduler;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AsyncTest {
    /** ScanTask posts its timeout with scheduleTaskOnUiThread and cancels it with removeScheduledTask. */
    @Test
    public void removeScheduledTaskCancelsPendingUiPost() {
        final AtomicInteger runs = new AtomicInteger();
        Runnable task = runs::incrementAndGet;
        TaskScheduler.scheduleTaskOnUiThread(1000, task);
        TaskScheduler.removeScheduledTask(task);
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2));
        assertEquals(0, runs.get());
    }
}
