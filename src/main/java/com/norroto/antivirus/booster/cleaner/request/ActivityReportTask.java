/*
 * Sends a daily activity report to the server and tells an optional callback whether the request
 * succeeded. run() builds a JSON body from the device's ANDROID_ID, the type activity, today's
 * date string and the stored channel, sub_ch and referrer preferences. It then posts the body to
 * /report/activity with a ResponseHandler that holds this task. The handler writes preferences
 * only after a 200 response, and only when the body is exactly 0.
 */
package com.norroto.antivirus.booster.cleaner.request;

import android.provider.Settings;

import com.norroto.antivirus.booster.cleaner.app.ApplicationEx;
import com.norroto.antivirus.booster.cleaner.diagnostics.Logger;
import com.norroto.antivirus.booster.cleaner.manager.Prefs;
import com.norroto.antivirus.booster.cleaner.util.DateUtil;
import com.norroto.antivirus.booster.cleaner.util.ServerConfigUtil;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

public class ActivityReportTask extends BaseTask {


    @Override
    public void run() {
        JSONObject params = new JSONObject();
        // If a put fails, the fields added so far are posted anyway, because the post comes after
        // the catch.
        try {
            params.put("android_id", Settings.Secure.getString(ApplicationEx.getInstance().getContentResolver(),
                    Settings.Secure.ANDROID_ID));
            params.put("type", "activity");
            params.put("day", DateUtil.getDateStringForToday());
            params.put("channel", Prefs.getString("channel", ""));
            params.put("sub_ch", Prefs.getString("sub_ch", ""));
            // The install referrer stored by InstallRefererReceiver; a successful report clears it.
            params.put("referrer", Prefs.getString("referrer", ""));
        } catch (JSONException e) {
            Logger.error(e);
        }
        ServerConfigUtil.postJson("/report/activity", params, new ResponseHandler(this));
    }

    public interface ActivityFinishCallback {
        void postFinish(boolean isSuccess);
    }

    /**
     * Null means no one hears the outcome; setCallback returns the task, so the call can be
     * chained before start().
     */
    ActivityFinishCallback callback;

    public ActivityReportTask setCallback(ActivityFinishCallback callback) {
        this.callback = callback;
        return this;
    }

    /**
     * The callback gets false on a network failure or another status, and true on an HTTP 200
     * response.
     */
    static class ResponseHandler implements Callback {
        /**
         * The callback is read from the task only when the response or failure arrives, so a
         * callback set after the post is still the one that is told.
         */
        final ActivityReportTask task;

        ResponseHandler(final ActivityReportTask task) {
            this.task = task;
        }

        @Override
        public void onFailure(final Call call, final IOException e) {
            if (task.callback != null) {
                task.callback.postFinish(false);
            }
        }

        @Override
        public void onResponse(final Call call, final Response response) throws IOException {
            // A non-200 response is closed and reported as a failure. Only a body of exactly "0"
            // records today's day and clears the referrer.
            if (200 == response.code()) {
                // string() reads the whole body and closes it, so only the non-200 branch needs an
                // explicit close().
                final String s = response.body().string();
                if (s.equals("0")) {
                    Prefs.setInt("activity_day", DateUtil.getTodayDayInYear());
                    Prefs.setString("referrer", "");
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
}
