/*
 * Keeps two caches used by scans. One is the set of checked Wi-Fi networks keyed by BSSID, loaded
 * from WifiInfoDao in a background task; the other is a list of installed packages that expires
 * after 30 minutes. The singleton registers with the EventBus and the app close listener in its
 * constructor. Package added and removed events drop the package list so the next request reloads
 * it, and a removal also deletes that package's stored security problem. The Wi-Fi map is guarded
 * by its own monitor and the package list by the class lock.
 */
package com.norroto.antivirus.booster.cleaner.manager;

import android.content.pm.PackageInfo;

import com.norroto.antivirus.booster.cleaner.app.ApplicationEx;
import com.norroto.antivirus.booster.cleaner.async.TaskScheduler;
import com.norroto.antivirus.booster.cleaner.model.dao.SecurityProblemDao;
import com.norroto.antivirus.booster.cleaner.model.dao.WifiInfoDao;
import com.norroto.antivirus.booster.cleaner.model.event.PackageAddedEvent;
import com.norroto.antivirus.booster.cleaner.model.event.PackageRemovedEvent;
import com.norroto.antivirus.booster.cleaner.model.pojo.SecurityProblemInfo;
import com.norroto.antivirus.booster.cleaner.model.pojo.WifiInfo;
import com.norroto.antivirus.booster.cleaner.util.InstalledAppsUtil;
import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ScanDataCache implements ApplicationEx.AppCloseListener {

    private static ScanDataCache instance = null;

    //wifi list cache
    private Map<String, WifiInfo> checkedWifiMap = new HashMap<String, WifiInfo>();

    //package list to scan
    private ArrayList<PackageInfo> packageInfoList;
    private long packageListTimestamp;

    public static ScanDataCache getInstance() {
        if (instance == null) {
            synchronized (ScanDataCache.class) {
                if (instance == null) {
                    instance = new ScanDataCache();
                }
            }
        }
        return instance;
    }

    private ScanDataCache() {
        EventBus.getDefault().register(this);
        ApplicationEx.getInstance().addListener(this);
        //init checked wifi map
        TaskScheduler.run(new Runnable() {
            @Override
            public void run() {
                reloadCheckedWifi();
            }
        });
    }

    public void notifyWifiInfoChanged() {
        TaskScheduler.run(new Runnable() {
            @Override
            public void run() {
                reloadCheckedWifi();
            }
        });
    }

    /**
     * Checks key presence only; the stored WifiInfo values are not read.
     */
    public boolean isCheckedWifi(String bssid) {
        synchronized (checkedWifiMap) {
            return checkedWifiMap.containsKey(bssid);
        }
    }

    public ArrayList<PackageInfo> getPackageListToScan(boolean refresh) {
        synchronized (ScanDataCache.class) {
            // Reloads when there is no list, when refresh is true, or when the list is 1800000 ms
            // (30 minutes) old. Only refresh false with a fresh list reuses the cache.
            if (packageInfoList == null
                    || refresh
                    || System.currentTimeMillis() - packageListTimestamp >= 1800000L) {
                packageInfoList = (ArrayList<PackageInfo>) InstalledAppsUtil.getLocalAppsPkgInfo(ApplicationEx.getInstance());
                packageListTimestamp = System.currentTimeMillis();
                // A shallow copy is returned, so callers may add or remove entries without
                // touching the cached list, while the PackageInfo objects themselves are shared.
                return (ArrayList<PackageInfo>) packageInfoList.clone();
            } else {
                return (ArrayList<PackageInfo>) packageInfoList.clone();
            }
        }
    }

    private void clearPackageList() {
        // Uses the same class lock as getPackageListToScan, so a clear cannot land halfway through
        // a reload; the next call sees null and reloads.
        synchronized (ScanDataCache.class) {
            packageInfoList = null;
            packageListTimestamp = 0;
        }
    }

    private void removePackageProblem(String packageName) {
        SecurityProblemInfo problem = new SecurityProblemInfo();
        problem.packageName = packageName;
        SecurityProblemDao.removeProblemInfo(problem, false);
    }

    private void reloadCheckedWifi() {
        //init checked wifi map
        List<WifiInfo> checkedWifiList = WifiInfoDao.getCheckedWifiList();
        synchronized (checkedWifiMap) {
            checkedWifiMap.clear();
            for (WifiInfo info : checkedWifiList) {
                checkedWifiMap.put(info.bssid, info);
            }
        }
    }

    //package list change
    public void onEventAsync(PackageAddedEvent event) {
        // Any PackageAddedEvent drops the list, so the next call reloads it.
        clearPackageList();
    }

    /**
     * EventBus delivers onEventAsync methods on a background thread, so the DAO removal does not
     * run on the thread that posted the event.
     */
    public void onEventAsync(PackageRemovedEvent event) {
        clearPackageList();
        removePackageProblem(event.packageName);
    }

    @Override
    public void onAppClose() {
        // Only the EventBus registration is undone; both caches keep their data.
        EventBus.getDefault().unregister(this);
    }
}
