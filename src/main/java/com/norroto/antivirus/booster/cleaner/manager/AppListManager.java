package com.norroto.antivirus.booster.cleaner.manager;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.norroto.antivirus.booster.cleaner.app.ApplicationEx;
import com.norroto.antivirus.booster.cleaner.diagnostics.Logger;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The installed packages (system ones included, each with its applicationInfo), loaded once and
 * kept up to date by PackageChangeReceiver, plus a cache of their labels.
 */
public class AppListManager {

    private static final String TAG = "app_list";

    private static volatile AppListManager instance;

    /** package name -> PackageInfo; null until first loaded. */
    private Map<String, PackageInfo> installedApps;
    private final ConcurrentHashMap<String, String> nameCache = new ConcurrentHashMap<String, String>();

    private AppListManager() {
    }

    public static AppListManager getInstance() {
        if (instance == null) {
            synchronized (AppListManager.class) {
                if (instance == null) {
                    instance = new AppListManager();
                }
            }
        }
        return instance;
    }

    private static PackageManager packageManager() {
        return ApplicationEx.getInstance().getPackageManager();
    }

    private synchronized void load(boolean refresh) {
        if (installedApps != null && !refresh) {
            return;
        }
        Map<String, PackageInfo> apps = new LinkedHashMap<String, PackageInfo>();
        List<PackageInfo> packages = packageManager().getInstalledPackages(0);
        for (PackageInfo info : packages) {
            if (info.applicationInfo != null) {
                apps.put(info.packageName, info);
            }
        }
        installedApps = apps;
        Logger.d(TAG, "installed packages: " + apps.size());
    }

    /**
     * A copy of the installed packages by name; loads them on first use.
     */
    public synchronized Map<String, PackageInfo> getInstalledAppMap() {
        load(false);
        return new LinkedHashMap<String, PackageInfo>(installedApps);
    }

    /**
     * A copy of the installed packages, system ones included. refresh reloads them from the
     * package manager first.
     */
    public synchronized List<PackageInfo> getPackageInfoList(boolean refresh) {
        load(refresh);
        return new ArrayList<PackageInfo>(installedApps.values());
    }

    /**
     * The names of the installed packages. refresh reloads them from the package manager first.
     */
    public synchronized Set<String> getPkgNameOfInstalledApp(boolean refresh) {
        load(refresh);
        return new HashSet<String>(installedApps.keySet());
    }

    /**
     * The app's label, cached after the first lookup; null when the package is not installed.
     */
    public String getAppNameFromCache(String packageName) {
        if (packageName == null) {
            return null;
        }
        String name = nameCache.get(packageName);
        if (name != null) {
            return name;
        }
        PackageInfo info;
        synchronized (this) {
            load(false);
            info = installedApps.get(packageName);
        }
        ApplicationInfo appInfo = info != null ? info.applicationInfo : null;
        if (appInfo == null) {
            try {
                appInfo = packageManager().getApplicationInfo(packageName, 0);
            } catch (Exception e) {
                return null;
            }
        }
        CharSequence label = appInfo.loadLabel(packageManager());
        name = label != null ? label.toString() : packageName;
        nameCache.put(packageName, name);
        return name;
    }

    /**
     * Adds a newly installed package (or refreshes an updated one).
     */
    public void addPackageInfo(Context context, String packageName) {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(packageName, 0);
            nameCache.remove(packageName);
            synchronized (this) {
                load(false);
                if (info.applicationInfo != null) {
                    installedApps.put(packageName, info);
                }
            }
        } catch (Exception e) {
            Logger.e(TAG, "cannot add " + packageName + ": " + e);
        }
    }

    /**
     * Forgets an uninstalled package.
     */
    public void removePackageInfo(String packageName) {
        nameCache.remove(packageName);
        synchronized (this) {
            if (installedApps != null) {
                installedApps.remove(packageName);
            }
        }
    }
}
