package com.norroto.antivirus.booster.cleaner.request;

import android.provider.Settings;

import com.norroto.antivirus.booster.cleaner.app.ApplicationEx;
import com.norroto.antivirus.booster.cleaner.diagnostics.Logger;
import com.norroto.antivirus.booster.cleaner.manager.Prefs;
import com.norroto.antivirus.booster.cleaner.util.DateUtil;
import com.norroto.antivirus.booster.cleaner.util.ServerConfigUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class RetentionReportTask extends BaseTask {

    @Override
    public void run() {
        JSONObject params = new JSONObject();
        try {
            params.put("android_id", Settings.Secure.getString(ApplicationEx.getInstance().getContentResolver(),
                    Settings.Secure.ANDROID_ID));
            params.put("type", "retention");
            params.put("day", DateUtil.getDateStringForToday());
            params.put("channel", Prefs.getString("channel", ""));
            params.put("sub_ch", Prefs.getString("sub_ch", ""));
        } catch (JSONException e) {
            Logger.error(e);
        }
        ServerConfigUtil.postJson("/report/retention", params, new RetentionReportTask$1(this));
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
