package com.norroto.antivirus.booster.cleaner.manager;

import android.content.pm.PackageInfo;

import com.c.a.a.a_2;
import com.c.a.b.f;
import com.norroto.antivirus.booster.cleaner.log.Logger;
import com.norroto.antivirus.booster.cleaner.model.event.PendingBatch;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

import de.greenrobot.event.EventBus;

/**
 * Its static state is shared with UploadCallback and LoadAppInfoTask in this package.
 */
public class UploadScanResultManager {

    /**
     * LoadAppInfoTask holds this list's lock while filling it and populatedPkgInfos.
     */
    static List<PackageInfo> packageInfos = new ArrayList<>();
    static List<f> populatedPkgInfos = new ArrayList<>();
    static a_2 pkgInfoPopulator;

    private static UploadScanResultManager instance;
    private static int scanCount;
    private static boolean uploading = false;

    /**
     * Set to today's date string after a successful upload and saved under "day_of_virus_upload".
     */
    static String lastUploadDay = "null";
    private static ArrayList<JSONObject> jsonResults = new ArrayList<>();
    private static List<String> pendingPackages = new ArrayList<>();
    /**
     * After a successful upload, UploadCallback stores each entry through RiskAppHashDao.
     */
    static List<String> loadedApps = new ArrayList<>();

    private static void initState() {
    }

    public static void initAndUpLoad(){
    }

    private static void clearCache() {

    }

    static boolean isValidResponse(String response) {
        // Every response is accepted.
        return true;
    }

    static void uploadPendingResults() {
    }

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

    public void onEventMainThread(PendingBatch pendingBatch) {
    }

}
