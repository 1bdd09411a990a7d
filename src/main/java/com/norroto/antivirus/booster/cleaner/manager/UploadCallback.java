/*
 * Handles the HTTP result of the scan-result upload that
 * UploadScanResultManager.uploadPendingResults sends. On a successful status, it records today as
 * the last upload day, both in UploadScanResultManager and in preferences, and passes each
 * uploaded hash to RiskAppHashDao. Both callbacks end by calling finishUpload, which clears the
 * shared lists and lets the next run start.
 */
package com.norroto.antivirus.booster.cleaner.manager;

import android.util.Log;

import com.norroto.antivirus.booster.cleaner.diagnostics.Logger;
import com.norroto.antivirus.booster.cleaner.model.dao.RiskAppHashDao;
import com.norroto.antivirus.booster.cleaner.util.DateUtil;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Headers;
import okhttp3.Response;

final class UploadCallback implements Callback {

    @Override
    public void onFailure(Call call, IOException e) {
        Logger.e("UploadScanResultManager", "send fail." + e.getMessage());
        UploadScanResultManager.finishUpload();
    }

    @Override
    public void onResponse(Call call, Response response) throws IOException {
        // The body is read once, as a string, before the status is checked, because string()
        // consumes it.
        String body = response.body().string();
        Log.d("UploadScanResultManager", "response is: " + body);
        UploadScanResultManager.isValidResponse(body);
        if (response.isSuccessful()) {
            UploadScanResultManager.lastUploadDay = DateUtil.getDateStringForToday();
            Prefs.setString("day_of_virus_upload", UploadScanResultManager.lastUploadDay);
            Log.d("UploadScanResultManager", "send request successfully.");
            Headers headers = response.headers();
            for (int i = 0; i < headers.size(); i++) {
                Log.d("UploadScanResultManager", headers.name(i) + ": " + headers.value(i));
            }

            // loadedApps holds the md5 of each result sent in this upload.
            for (String str : UploadScanResultManager.loadedApps) {
                RiskAppHashDao.addLoadedApp(str);
            }

        } else {
            Log.d("UploadScanResultManager", "fail from onResponse.");
        }
        UploadScanResultManager.finishUpload();
    }
}
