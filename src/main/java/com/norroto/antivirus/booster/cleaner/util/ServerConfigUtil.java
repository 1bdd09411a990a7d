/*
 * Fetches configuration from the app's server. sendUpdateRequestPost raises the shared loading
 * flag, builds a JSON body of device and app details, and posts it asynchronously to "/config"
 * through one lazily created OkHttp client. ResponseHandler receives the outcome on an OkHttp
 * worker thread and reports it to the caller's DataUpdateCallback, with success only for HTTP 200.
 * It then clears the flag and logs.
 */
package com.norroto.antivirus.booster.cleaner.util;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;

import com.norroto.antivirus.booster.cleaner.R;
import com.norroto.antivirus.booster.cleaner.app.ApplicationEx;
import com.norroto.antivirus.booster.cleaner.diagnostics.Logger;

import java.io.IOException;
import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicBoolean;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class ServerConfigUtil {

    /**
     * True while a config request is in flight: set just before sending, and reset by
     * ResponseHandler after the callback has run on either path.
     */
    static AtomicBoolean loading = new AtomicBoolean(false);

    /**
     * A null callback is ignored; success passes the server's answer as data.
     */
    static void notifySuccess(DataUpdateCallback callback, String data) {
        if (callback != null) {
            callback.onDataUpdated(true, data);
        }
    }

    /**
     * Failure passes either the network error message, which can be null, or the body of a non-200
     * response.
     */
    static void notifyFailure(DataUpdateCallback callback, String msg) {
        if (callback != null) {
            callback.onDataUpdated(false, msg);
        }
    }

    private static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");

    private static OkHttpClient httpClient;

    /**
     * The server's address, from the string resource server_url (no trailing slash).
     */
    public static String getServerUrl() {
        return ApplicationEx.getInstance().getString(R.string.server_url);
    }

    /**
     * One client for every request the app sends to its server.
     */
    public static synchronized OkHttpClient getHttpClient() {
        // The method is synchronized, so concurrent first calls still create only one client.
        if (httpClient == null) {
            httpClient = new OkHttpClient();
        }
        return httpClient;
    }

    /**
     * Posts the JSON body to the server path and hands the response to the callback.
     */
    public static void postJson(String path, JSONObject body, okhttp3.Callback callback) {
        // The path is appended directly to the base URL, so it must start with "/", as in
        // server_url + "/config".
        Request request = new Request.Builder().url(getServerUrl() + path)
                .post(RequestBody.create(JSON, body.toString())).build();
        // enqueue returns at once, and the callback later runs on OkHttp's background thread, not
        // the main thread.
        getHttpClient().newCall(request).enqueue(callback);
    }

    public static void sendUpdateRequestPost(DataUpdateCallback callback) {
        loading.set(true);
        postJson("/config", buildRequestParams(), new ResponseHandler(callback));
    }

    private static JSONObject buildRequestParams() {
        JSONObject object = new JSONObject();
        try {
            // ANDROID_ID is the platform's per-device identifier string.
            String android_id = Settings.Secure.getString(ApplicationEx.getInstance().getContentResolver(),
                    Settings.Secure.ANDROID_ID);
            String timeZoneId = getTimeZoneId();
            String appVersion = getAppVersion(ApplicationEx.getInstance());
            object.put("android_id", android_id);
            object.put("userId", "1");
            object.put("ch", "test_ch");
            object.put("sub_ch", "test_sub_ch");
            object.put("client_version", appVersion);
            object.put("os_version", "1.1.1");
            object.put("api_level", Build.VERSION.SDK_INT);
            object.put("timezone", timeZoneId);
            object.put("type", "update_controller");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return object;
    }


    private static String getTimeZoneId() {
        TimeZone tz = TimeZone.getDefault();
        return tz.getID();
    }

    private static String getAppVersion(Context context) {
        PackageManager pm = context.getPackageManager();
        String appVersionName = null;
        try {
            // versionCode is turned into a string, so 42 becomes "42". If the package is not
            // found, the method returns null, and org.json's put then leaves client_version out of
            // the body.
            appVersionName = pm.getPackageInfo(context.getPackageName(), 0).versionCode + "";
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return appVersionName;
    }

    public interface DataUpdateCallback {
        void onDataUpdated(boolean success, String data);
    }

    static final class ResponseHandler implements Callback {
        final ServerConfigUtil.DataUpdateCallback callback;

        ResponseHandler(ServerConfigUtil.DataUpdateCallback callback) {
            this.callback = callback;
        }

        @Override
        public void onFailure(Call call, IOException e) {
            ServerConfigUtil.notifyFailure(callback, e.getMessage());
            ServerConfigUtil.loading.set(false);
            Logger.debug("ServerConfigUtil", "load server config network fail");
        }

        @Override
        public void onResponse(Call call, Response response) throws IOException {
            // string() reads the whole body once and closes it, so the body is read here and
            // reused for the callback and the log.
            String body = response.body().string();
            // Only exactly 200 counts as success, so 201 or 204 are reported as failures with
            // their body.
            if (200 == response.code())
                ServerConfigUtil.notifySuccess(callback, body);
            else
                ServerConfigUtil.notifyFailure(callback, body);
            // The flag is cleared after the callback, so code in the callback still sees loading
            // as true.
            ServerConfigUtil.loading.set(false);
            Logger.debug("ServerConfigUtil",
                    "load server config suc-" + response.code() + "\n" + body);
        }
    }
}
