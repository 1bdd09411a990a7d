/*
 * Runs queued tasks one at a time on a single background thread, in the order they were added.
 * scheduleTask appends to an unbounded queue, and run() blocks on take() until work arrives.
 */
package com.norroto.antivirus.booster.cleaner.async;

import com.norroto.antivirus.booster.cleaner.diagnostics.Logger;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

public class QueueThread extends Thread {

    private BlockingQueue<Object> tasks;

    public QueueThread() {
        super();
        tasks = new LinkedBlockingQueue<Object>();
    }

    public QueueThread(String name) {
        this();
        setName(name);
    }

    public void scheduleTask(Runnable r) {
        tasks.add(r);
    }

    @Override
    public void run() {
        while (true) {
            try {
                Object task = tasks.take();
                // Any element that is not a Runnable ends the loop, and with it the thread.
                if (task instanceof Runnable) {
                    ((Runnable) task).run();
                } else {
                    return;
                }
            } catch (InterruptedException e) {
                // An interrupt during take() is logged, and the loop then waits again instead of
                // stopping.
                Logger.debug("error", e.getStackTrace().toString());
            }
        }
    }
}
