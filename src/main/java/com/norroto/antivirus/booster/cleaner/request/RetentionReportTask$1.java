package com.norroto.antivirus.booster.cleaner.request;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import com.norroto.antivirus.booster.cleaner.manager.Prefs;
import com.norroto.antivirus.booster.cleaner.util.DateUtil;

import java.io.IOException;

/**
 * The callback gets false on a network failure or another status, and true on an HTTP 200
 * response.
 */
class RetentionReportTask$1 implements Callback {
    final RetentionReportTask task;

    RetentionReportTask$1(final RetentionReportTask task) {
        this.task = task;
    }

    @Override
    public void onFailure(final Call e, final IOException ex) {
        if (task.callback != null) {
            task.callback.postFinish(false);
        }
    }

    @Override
    public void onResponse(final Call e, final Response response) throws IOException {
        // A non-200 response is closed and reported as a failure. Only a body of exactly "0"
        // records today's day as the retention day.
        if (200 == response.code()) {
            final String s = response.body().string();
            if (s.equals("0")) {
                Prefs.setInt("retention_day", DateUtil.getTodayDayInYear());
            }
            if (task.callback != null) {
                task.callback.postFinish(true);
            }
        } else {
            response.close();
            if (task.callback != null) {
                task.callback.postFinish(false);
            }
        }
    }
}
