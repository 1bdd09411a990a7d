// Stand-in for the updater library (not served by any registry here): asks the server's update
// check (the stand-in server's /update) for the newest version over okhttp, compares it with the
// installed versionCode, and opens the new version's address.
package com.updater.lib.core;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

import com.appupdate.core.model.UpdateInfo;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class Updater {
    private final Context context;
    private final String checkUrl;
    private final OkHttpClient client = new OkHttpClient();
    private volatile UpdateInfo updateInfo;

    /**
     * @param checkUrl full address of the update check, e.g. the server address + "/update"
     */
    public Updater(Context context, String checkUrl) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        this.checkUrl = checkUrl;
    }

    /**
     * Blocking: asks the server for the newest version. Returns true, and keeps it for
     * getUpdateInfo(), when its versionCode is above the installed one.
     */
    public boolean checkUpdate() throws IOException {
        int installed;
        try {
            installed = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            throw new IOException(e);
        }
        Request request = new Request.Builder().url(checkUrl + "?version_code=" + installed).get().build();
        try (Response response = client.newCall(request).execute()) {
            if (!response.isSuccessful()) {
                throw new IOException("update check failed: HTTP " + response.code());
            }
            JSONObject json = new JSONObject(response.body().string());
            UpdateInfo newest = new UpdateInfo(json.getInt("versionCode"), json.optString("versionName", null),
                    json.optString("title", null), json.optString("description", null),
                    json.getString("url"), json.optBoolean("googlePlay", false));
            if (newest.getVersionCode() > installed) {
                updateInfo = newest;
                return true;
            }
            updateInfo = null;
            return false;
        } catch (JSONException e) {
            throw new IOException("bad update answer", e);
        }
    }

    /** The newer version found by the last checkUpdate(), or null. */
    public UpdateInfo getUpdateInfo() {
        return updateInfo;
    }

    /** Opens the new version's address (store page or download). */
    public void update() {
        UpdateInfo info = updateInfo;
        if (info == null || info.getUrl() == null) {
            return;
        }
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(info.getUrl()));
        intent.addCategory(Intent.CATEGORY_BROWSABLE);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
