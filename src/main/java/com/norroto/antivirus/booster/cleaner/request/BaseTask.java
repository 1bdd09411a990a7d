package com.norroto.antivirus.booster.cleaner.request;

import com.norroto.antivirus.booster.cleaner.async.TaskScheduler;
import com.norroto.antivirus.booster.cleaner.diagnostics.Logger;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * A Runnable that is started through TaskScheduler. start() and startDelay() log an error and do
 * not run the task when checkValid() returns false.
 */
public abstract class BaseTask implements Runnable {
    // A step's run() claims it with getAndSet(true), so a second start of the same step does not
    // scan again.
    protected AtomicBoolean running = new AtomicBoolean(false);

    public final void start() {
        if (!checkValid()) {
            Logger.error(new Exception("Failed check for start environment"));
            return;
        }
        TaskScheduler.run(this);
    }

    public final void startDelay(long delayMillis) {
        if (!checkValid()) {
            Logger.error(new Exception("Failed check for start environment"));
            return;
        }
        TaskScheduler.schedule(delayMillis, this);
    }

    /**
     * Subclasses override this to refuse starting. By default every start is allowed.
     */
    protected boolean checkValid() {
        return true;
    }
}
