package com.norroto.antivirus.booster.cleaner.request;

public class RetentionReportTask extends BaseTask {

    @Override
    public void run() {

    }

    public interface RetentionFinishCallback {
        void postFinish(boolean isSuccess);
    }

    /**
     * Package-private so the response handler can report to it. It may be null.
     */
    RetentionFinishCallback callback;

    /**
     * Returns this so the call can be chained.
     */
    public RetentionReportTask setCallback(RetentionFinishCallback callback) {
        this.callback = callback;
        return this;
    }

}
