/*
 * Holds feature switches read from a server JSON config: a rate-prompt language list and enable
 * flag, ad switches for several screens, a charging-page refresh flag and the refresh interval.
 * The constructor parses the stored config from ServerConfigDao or, when none is stored, asks the
 * server for one. requestConfigUpdate sends the request on a TaskScheduler thread only when the
 * interval since the last success has passed; on success it parses the data, records the time and
 * replaces the stored copy. Each successful parse posts ServerConfigUpdatedEvent, so readers can
 * fetch the new values.
 */
package com.norroto.antivirus.booster.cleaner.manager;

import com.norroto.antivirus.booster.cleaner.diagnostics.Logger;
import com.norroto.antivirus.booster.cleaner.model.dao.ServerConfigDao;
import com.norroto.antivirus.booster.cleaner.model.event.ServerConfigUpdatedEvent;
import com.norroto.antivirus.booster.cleaner.model.pojo.ServerConfigInfo;
import com.norroto.antivirus.booster.cleaner.async.TaskScheduler;
import com.norroto.antivirus.booster.cleaner.util.JsonUtils;
import com.norroto.antivirus.booster.cleaner.util.ServerConfigUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import de.greenrobot.event.EventBus;

public class ServerConfigManager {

    private static volatile ServerConfigManager instance = null;
    /**
     * Minimum gap between server requests, in ms; the default is 2 × 3,600 × 1,000 = 7,200,000.
     */
    private long updateInterval = 2 * 3600 * 1000; // 默认的配置更新时间为2小时

    /**
     * Cleared and refilled by parseConfig; readers get a copy through getGoogleRateLanguageList.
     */
    private ArrayList<String> googleRateLanguages = new ArrayList<>();

    /**
     * Each switch starts at the default that parseConfig uses for a missing key, so the values
     * before the first parse match those of an empty config.
     */
    private AtomicBoolean googleRateEnable = new AtomicBoolean(true);
    private AtomicBoolean chargingScreenOnRefresh = new AtomicBoolean(false);
    private AtomicBoolean splashAdEnable = new AtomicBoolean(true);
    private AtomicBoolean featureCardAdEnable = new AtomicBoolean(true);
    private AtomicBoolean mainCleanAdEnable = new AtomicBoolean(true);
    private AtomicBoolean mainBoostAdEnable = new AtomicBoolean(true);
    private AtomicBoolean mainSecurityAdEnable = new AtomicBoolean(true);

    /**
     * The stored-config read, and a possible request, run on the thread that first calls
     * getInstance.
     */
    private ServerConfigManager() {
        loadConfiguration();
    }

    public static ServerConfigManager getInstance() {
        if (instance == null) {
            synchronized (ServerConfigManager.class) {
                if (instance == null) {
                    instance = new ServerConfigManager();
                }
            }
        }

        return instance;
    }

    public List<String> getGoogleRateLanguageList() {
        // ArrayList.clone is a shallow copy, so callers can change the copy without affecting the
        // shared list.
        return (List<String>) googleRateLanguages.clone();
    }

    public boolean isGoogleRateEnable() {
        return googleRateEnable.get();
    }

    public boolean isFeatureCardAdEnable() {
        return featureCardAdEnable.get();
    }

    public boolean isSplashAdEnable() {
        return splashAdEnable.get();
    }

    public boolean isMainCleanAdEnable() {
        return mainCleanAdEnable.get();
    }

    public boolean isMainBoostAdEnable() {
        return mainBoostAdEnable.get();
    }

    public boolean isMainSecurityAdEnable() {
        return mainSecurityAdEnable.get();
    }

    public void tryRefreshServerConfig() {
        // Goes through the interval check, so a call within updateInterval of the last successful
        // update does nothing.
        requestConfigUpdate();
    }

    private void loadConfiguration() {
        List<ServerConfigInfo> infoList = ServerConfigDao.getConfiguration();

        // An empty store falls back to a network request; until the request succeeds, the fields
        // keep their defaults.
        if (infoList == null || infoList.size() == 0) {
            requestConfigUpdate();
        } else {
            // Only the first stored entry is parsed.
            ServerConfigInfo configInfo = infoList.get(0);
            parseConfig(configInfo.dataJson);
        }
    }

    private void requestConfigUpdate() {
        long now = System.currentTimeMillis();
        // A missing timestamp reads as 0, so the first check always passes. The time is recorded
        // only on success, so a failed request is retried on the next call, while a success at
        // 10:00 with a 2 h interval blocks requests until 12:00.
        long last = Prefs.getLong("config_update_last_time", 0);
        if (now - last >= updateInterval) {
            TaskScheduler.run(new Runnable() {
                @Override
                public void run() {
                    ServerConfigUtil.sendUpdateRequestPost(new ServerConfigUtil.DataUpdateCallback() {
                        @Override
                        public void onDataUpdated(boolean success, String data) {
                            if (!success) {
                                Logger.d("ServerConfigManager", "getConfigFromServer fail");
                            } else {
                                Logger.d("ServerConfigManager", "getConfigFromServer Suc");

                                // Parsing comes before the timestamp and the store are updated; a
                                // body that fails to parse is still saved and still counts as a
                                // success for the interval.
                                parseConfig(data);
                                Prefs.setLong("config_update_last_time", System
                                        .currentTimeMillis());

                                // Deletes the previous stored config, then saves this response for
                                // loadConfiguration on the next start.
                                ServerConfigDao.removeConfigurationInfo();
                                ServerConfigDao.saveConfiguration(data);
                            }
                        }
                    });
                }
            });
        }
    }

    /**
     * 解析服务器配置
     */
    private void parseConfig(String data) {
        try {
            // Everything is read from the nested data object. A missing data key throws
            // JSONException, which is logged, leaves every field unchanged and posts no event.
            JSONObject object = new JSONObject(data);
            object = object.getJSONObject("data");

            // Without a rate object, the language list and the enable flag keep their previous
            // values.
            JSONObject rateObject = JsonUtils.getJSONObject(object, "google_play_rate", null);
            if (rateObject != null) {
                JSONArray langs = JsonUtils.getJSONArray(rateObject, "lang", new JSONArray());

                // The list is cleared before it is refilled, so a missing lang array, read as an
                // empty default, empties it.
                googleRateLanguages.clear();
                for (int index = 0; index < langs.length(); ++index) {
                    googleRateLanguages.add(langs.getString(index));
                }

                googleRateEnable.set(JsonUtils.getInt(rateObject, "enable", 1) == 1);
            }

            // The value is in hours. For example, 6 gives 6 × 3,600 × 1,000 = 21,600,000 ms, while
            // 0 or a negative value keeps the previous interval.
            long interval = (long) JsonUtils.getInt(object, "update_interval", 2);
            if (interval > 0) {
                updateInterval = interval * 3600 * 1000;
            }

            // Each flag is on only when its key equals 1; any other number turns it off.
            chargingScreenOnRefresh.set(JsonUtils.getInt(object,
                    "charging_page_screen_on_refresh", 0) == 1);
            splashAdEnable.set(JsonUtils.getInt(object, "splash_page_advertisement", 1) == 1);
            featureCardAdEnable.set(JsonUtils.getInt(object, "feature_card_ad", 1) == 1);
            mainCleanAdEnable.set(JsonUtils.getInt(object, "main_clean_ad", 1) == 1);
            mainBoostAdEnable.set(JsonUtils.getInt(object, "main_boost_ad", 1) == 1);
            mainSecurityAdEnable.set(JsonUtils.getInt(object, "main_security_ad", 1) == 1);

            // Posted from the thread that parsed: either the constructor's caller or the thread
            // that delivered the server data.
            EventBus.getDefault().post(new ServerConfigUpdatedEvent());
        } catch (JSONException e) {
            Logger.error(e);
        }
    }
}
