/*
 * Uploads scan results for installed apps, one run at a time, guarded by the uploading flag.
 * initAndUpLoad sets the flag, empties the shared lists and starts LoadAppInfoTask on a
 * TaskScheduler thread. That task fills packageInfos and populatedPkgInfos, then calls
 * uploadPendingResults, which passes the populated list to pkgInfoPopulator.cacheCheck, keeps the
 * risky entries with a new md5, and posts them as JSON with UploadCallback. finishUpload, reached
 * from the callback, when nothing is sent or after an error, empties the lists and clears the
 * flag.
 */
package com.norroto.antivirus.booster.cleaner.manager;

import android.content.pm.PackageInfo;
import android.provider.Settings;

import com.c.a.a.a_2;
import com.c.a.b.f;
import com.norroto.antivirus.booster.cleaner.app.ApplicationEx;
import com.norroto.antivirus.booster.cleaner.async.TaskScheduler;
import com.norroto.antivirus.booster.cleaner.diagnostics.Logger;
import com.norroto.antivirus.booster.cleaner.model.dao.RiskAppHashDao;
import com.norroto.antivirus.booster.cleaner.model.event.PendingBatch;
import com.norroto.antivirus.booster.cleaner.util.ServerConfigUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import de.greenrobot.event.EventBus;

public class UploadScanResultManager {

    /**
     * Shared with LoadAppInfoTask; its monitor is the lock held while the lists are cleared,
     * filled and checked.
     */
    static List<PackageInfo> packageInfos = new ArrayList<>();
    static List<f> populatedPkgInfos = new ArrayList<>();
    /**
     * Built once in initState, unless a PendingBatch has already supplied one; any later
     * PendingBatch that carries a handler replaces it.
     */
    static a_2 pkgInfoPopulator;

    private static UploadScanResultManager instance;
    /**
     * Counts the PendingBatch events received since the process started and is sent as scan_count.
     */
    private static int scanCount;
    /**
     * Set by initAndUpLoad and cleared only by finishUpload; while it is true, further
     * initAndUpLoad calls return without doing any work.
     */
    private static boolean uploading = false;

    /**
     * Day string of the last successful upload; it holds the text "null" while the preference is
     * unset.
     */
    static String lastUploadDay = "null";
    private static ArrayList<JSONObject> jsonResults = new ArrayList<>();
    private static List<String> pendingPackages = new ArrayList<>();
    /**
     * md5 values of the results in the current upload; UploadCallback stores them after a
     * successful response.
     */
    static List<String> loadedApps = new ArrayList<>();

    private static void initState() {
        // Reloaded from preferences on every run, so it reflects the day that UploadCallback last
        // saved.
        lastUploadDay = Prefs.getString("day_of_virus_upload", "null");
        if (pkgInfoPopulator == null) {
            String androidId = Settings.Secure.getString(ApplicationEx.getInstance().getContentResolver(),
                    Settings.Secure.ANDROID_ID);
            pkgInfoPopulator = new a_2.a_3().setContext(ApplicationEx.getInstance())
                    .setRegion(com.c.a.b.g.INTL).setConnectionTimeout(3000).setSocketTimeout(5000)
                    .setToken("YOUR_CLOUD_SCAN_TOKEN").setDeviceId(androidId).setVerbose(1).build();
        }
    }

    /**
     * Loads and populates the installed apps in the background, then uploads the results of the
     * risky ones whose hash was not uploaded before. Does nothing while an upload is running.
     */
    public static synchronized void initAndUpLoad(){
        // The method is synchronized on the class, like finishUpload, so checking and setting the
        // flag can't interleave with its reset.
        initState();
        if (uploading) {
            Logger.d("UploadScanResultManager", "upload already running, last upload: " + lastUploadDay);
            return;
        }
        uploading = true;
        // Emptied before the task starts, so each run begins with no leftover apps or results.
        clearCache();
        TaskScheduler.run(new LoadAppInfoTask());
    }

    private static void clearCache() {
        synchronized (packageInfos) {
            packageInfos.clear();
            populatedPkgInfos.clear();
            jsonResults.clear();
            pendingPackages.clear();
            loadedApps.clear();
        }
    }

    /**
     * Called by UploadCallback once the upload has ended, and when there is nothing to upload.
     */
    static synchronized void finishUpload() {
        clearCache();
        uploading = false;
    }

    static boolean isValidResponse(String response) {
        return true;
    }

    static void uploadPendingResults() {
        try {
            // Hashes already uploaded in earlier runs, read once before the lock is taken.
            List<String> uploaded = RiskAppHashDao.getRiskAppHashcodeUploadedList();
            synchronized (packageInfos) {
                // The check runs under the packageInfos lock, so clearCache can't empty the lists
                // in the middle of the loop.
                com.c.a.a.f checked = pkgInfoPopulator.cacheCheck(populatedPkgInfos);
                for (int i = 0; i < checked.getList().size(); i++) {
                    com.c.a.b.b_2 appInfo = (com.c.a.b.b_2) checked.getList().get(i);
                    String md5 = appInfo.getMd5();
                    // Only risky apps (score 7 and up, as the virus scan counts them) go up: their
                    // hashes are what the riskapp_hashcode_uplaoded table keeps.
                    if (md5 == null || appInfo.getScore() < 7
                            || uploaded.contains(md5) || loadedApps.contains(md5)) {
                        continue;
                    }
                    // Each result carries the package, hash, score, cloud virus name and category;
                    // pendingPackages and loadedApps grow in step with jsonResults.
                    JSONObject result = new JSONObject();
                    result.put("package_name", appInfo.getPackageName());
                    result.put("md5", md5);
                    result.put("score", appInfo.getScore());
                    result.put("virus_name", appInfo.getVirusNameInCloud());
                    result.put("category", appInfo.getCategory());
                    jsonResults.add(result);
                    pendingPackages.add(appInfo.getPackageName());
                    loadedApps.add(md5);
                }
            }
            if (jsonResults.isEmpty()) {
                Logger.d("UploadScanResultManager", "nothing new to upload");
                // With nothing new, the run ends here and releases the flag, because no callback
                // will follow.
                finishUpload();
                return;
            }
            JSONObject body = new JSONObject();
            body.put("android_id", Settings.Secure.getString(ApplicationEx.getInstance().getContentResolver(),
                    Settings.Secure.ANDROID_ID));
            body.put("scan_count", scanCount);
            body.put("results", new JSONArray(jsonResults));
            Logger.d("UploadScanResultManager", "upload " + pendingPackages.size() + " results");
            // uploading stays true until UploadCallback calls finishUpload.
            ServerConfigUtil.postJson("/upload", body, new UploadCallback());
        } catch (Exception e) {
            // Any exception, whether from JSON or the database, ends the run, so the flag is not
            // left set.
            Logger.error(e);
            finishUpload();
        }
    }

    /**
     * Constructing the instance registers it on EventBus, so PendingBatch events reach this class
     * only after the first call.
     */
    public static UploadScanResultManager getInstance() {
        Logger.i("UploadScanResultManager", "getInstance.");
        if (instance == null) {
            synchronized (UploadScanResultManager.class) {
                if (instance == null) {
                    instance = new UploadScanResultManager();
                }
            }
        }
        return instance;
    }

    private UploadScanResultManager() {
        Logger.i("UploadScanResultManager", "UploadScanResultManager constructed.");

        EventBus.getDefault().register(this);
    }

    /**
     * A finished virus scan: its engine populates the apps for the upload.
     */
    public void onEventMainThread(PendingBatch pendingBatch) {
        // Runs on the main thread and counts the scan before the run starts, so the scan_count
        // sent includes this scan.
        scanCount++;
        if (pendingBatch.handler != null) {
            // A batch without a handler keeps the current populator.
            pkgInfoPopulator = pendingBatch.handler;
        }
        // If an upload is already running, this batch only raises scanCount and may swap the
        // populator.
        initAndUpLoad();
    }

}
