/*
 * Base for one scan step that reports to a listener on the UI thread through a state machine: -1
 * not started, 1 started, 2 updated, 3 finished, 4 error. Each response method acts only from the
 * states allowed before it, so repeated or late calls are ignored. Each one builds its result from
 * the subclass's getResponseResult(), stamped with the new state. A start arms timeoutTask, which
 * turns the step into an error unless a finish comes first, and a finish is held back until
 * minDuration has passed since the start.
 */
package com.norroto.antivirus.booster.cleaner.request;

import android.content.Context;

import com.norroto.antivirus.booster.cleaner.app.ApplicationEx;
import com.norroto.antivirus.booster.cleaner.async.TaskScheduler;
import com.norroto.antivirus.booster.cleaner.model.pojo.ScanResult;

public abstract class ScanTask extends BaseTask {

    protected Context context;
    protected long minDuration; // min time interval in milliseconds
    protected ScanTaskType actionType;
    private long startTime;
    protected int responseState = -1;

    protected long timeout = 10000; //time that wait for result in milli
    /**
     * Fires timeout ms after onScanActionStart has run; responseError() ignores it once the step
     * has finished or failed.
     */
    Runnable timeoutTask = new Runnable() {
        @Override
        public void run() {
            responseError();
        }
    };

    {
        // The instance initializer runs before each constructor body, so subclass constructors can
        // override these defaults.
        context = ApplicationEx.getInstance();
        actionType = ScanTaskType.ACTION_NONE;
    }

    public void setCallback(ScanTaskListener scanTaskListener) {
        this.scanTaskListener = scanTaskListener;
    }

    public ScanTask(ScanTaskListener scanTaskListener) {
        this.scanTaskListener = scanTaskListener;
    }

    private ScanTaskListener scanTaskListener;

    public interface ScanTaskListener {
        void onScanActionStart(ScanResult result);

        void onScanActionUpdated(ScanResult result);

        void onScanActionFinish(ScanResult result);

        void onError(ScanResult result);
    }

    public enum ScanTaskType {

        /**
         * typeCode is not the ordinal: WIFI_ENCRYPT is 4 while SSL_SAFE and ARP_SAFE are 2 and 3,
         * so compare getType() values, not enum order.
         */
        ACTION_NONE(-1), ACTION_DNS_SAFE(1), ACTION_WIFI_ENCRYPT(4), ACTION_SSL_SAFE(2), ACTION_ARP_SAFE(3), ACTION_ROOT_SAFE(5), ACTION_SPITE_APP(6), ACTION_VIRUS(7);

        private int typeCode;

        ScanTaskType(int type) {
            typeCode = type;
        }

        public int getType() {
            return typeCode;
        }
    }

    protected void responseStart() {
        // Only the first call acts, and startTime marks the point that minDuration is measured
        // from.
        if (responseState == -1) {
            responseState = 1;
            startTime = System.currentTimeMillis();
            // Every callback result carries the responseState, the minDuration and the step's
            // actionType.
            final ScanResult result = getResponseResult();
            result.responseState = responseState;
            result.minDuration = minDuration;
            result.actionType = actionType;
            TaskScheduler.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (scanTaskListener != null) {
                        scanTaskListener.onScanActionStart(result);
                        // The timeout is armed only if a listener is present when this posted
                        // start callback runs.
                        TaskScheduler.scheduleTaskOnUiThread(timeout, timeoutTask);
                    }
                }
            });
        }
    }

    protected void responseUpdated() {
        // Acts only right after a start, so a second update, or one after a finish or error, is
        // ignored.
        if (responseState == 1) {
            responseState = 2;
            final ScanResult result = getResponseResult();
            result.responseState = responseState;
            result.minDuration = minDuration;
            result.actionType = actionType;
            TaskScheduler.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (scanTaskListener != null) {
                        scanTaskListener.onScanActionUpdated(result);
                    }
                }
            });
        }
    }

    protected void responseFinish() {
        if (responseState == 2 || responseState == 1) {
            responseState = 3;
            final ScanResult result = getResponseResult();
            result.responseState = responseState;
            result.minDuration = minDuration;
            result.actionType = actionType;
            long currTime = System.currentTimeMillis() - startTime;
            // This holds the finish back to fill out minDuration: with minDuration 15000 and 4000
            // ms elapsed, onScanActionFinish runs 11000 ms later, while a slower step finishes at
            // once.
            long delay = currTime < minDuration ? minDuration - currTime : 0;
            // Drops the pending timeoutTask so the timer does not fire after the step has
            // finished.
            TaskScheduler.removeScheduledTask(timeoutTask);
            TaskScheduler.scheduleTaskOnUiThread(delay, new Runnable() {
                @Override
                public void run() {
                    if (scanTaskListener != null) {
                        scanTaskListener.onScanActionFinish(result);
                    }
                }
            });


        }
    }

    public void responseError() {
        if (responseState == 2 || responseState == 1) {
            // The state changes even without a listener, so a later finish is ignored. After
            // onError the listener is dropped and gets no further callbacks. A listener removed
            // before the posted call runs gets none.
            responseState = 4;
            if (scanTaskListener != null) {
                final ScanResult result = getResponseResult();
                result.responseState = responseState;
                result.minDuration = minDuration;
                result.actionType = actionType;
                TaskScheduler.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (scanTaskListener != null) {
                            scanTaskListener.onError(result);
                        }
                        scanTaskListener = null;
                    }
                });
            }
        }
    }

    protected abstract ScanResult getResponseResult();
}
