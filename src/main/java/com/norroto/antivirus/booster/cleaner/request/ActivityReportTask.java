package com.norroto.antivirus.booster.cleaner.request;

public class ActivityReportTask extends BaseTask {


    @Override
    public void run() {

    }

    public interface ActivityFinishCallback {
        void postFinish(boolean isSuccess);
    }

    /**
     * Package-private so the response handler can report to it. It may be null.
     */
    ActivityFinishCallback callback;

    /**
     * Returns this so the call can be chained.
     */
    public ActivityReportTask setCallback(ActivityFinishCallback callback) {
        this.callback = callback;
        return this;
    }

}
