/*
 * Keeps two lists for callers: running processes that can be cleaned for a boost, and installed
 * launchable packages suggested for locking. Both lists reach callers through
 * ResultListener.onResult as an untyped clone, so callers cast to ArrayList<ConfigItem> or
 * ArrayList<String>. The boost list is rebuilt through MemoryCleaner on a background task and
 * reused for up to 30 minutes. The locker list is rebuilt only on request. Results from background
 * rebuilds are posted to the UI thread, while cached results are delivered on the caller's thread.
 */
package com.norroto.antivirus.booster.cleaner.manager;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;

import com.norroto.antivirus.booster.cleaner.app.ApplicationEx;
import com.norroto.antivirus.booster.cleaner.model.dao.LockerAppDao;
import com.norroto.antivirus.booster.cleaner.model.pojo.ConfigItem;
import com.norroto.antivirus.booster.cleaner.util.LayoutSizes;
import com.norroto.antivirus.booster.cleaner.async.TaskScheduler;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class BoostAppListManager {

    private static BoostAppListManager instance = null;
    /**
     * Application context, used for the package manager and for this app's own package name.
     */
    private Context context = ApplicationEx.getInstance();
    /**
     * A forced locker refresh replaces this whole list instead of editing it, and getLockerApps
     * returns the current reference.
     */
    private ArrayList<String> lockerApps = new ArrayList<>();
    /**
     * Guarded by its own monitor for clear, addAll and clone. This field is never reassigned, so
     * locking on it stays consistent.
     */
    private ArrayList<ConfigItem> boostApps = new ArrayList<ConfigItem>();
    /**
     * Wall-clock time in ms of the last boost rebuild. At 0 the age check fails, so the first call
     * always rebuilds.
     */
    private long lastUpdateTime;
    private int boostAppCount = 0;

    public static BoostAppListManager getInstance() {
        if (instance == null) {
            synchronized (BoostAppListManager.class) {
                if (instance == null) {
                    instance = new BoostAppListManager();
                }
            }
        }
        return instance;
    }

    public void getShouldBoostAppList(final boolean forceRefresh, final ResultListener listener) {
        // A cache hit needs no force flag, a non-empty list and an age of at most 1,800,000 ms (30
        // min). A list built 20 minutes ago is reused, but one built 31 minutes ago is rebuilt. An
        // empty result is never served from cache, so it is fetched again on every call.
        if (!forceRefresh && boostApps.size() != 0 && System.currentTimeMillis() - lastUpdateTime <= 30 * 60 * 1000) {
            if (listener != null) {
                synchronized (boostApps) {
                    // On a cache hit the listener runs synchronously on the caller's thread and
                    // inside the lock, unlike the refresh path.
                    listener.onResult(boostApps.clone());
                }
            }
        } else {
            TaskScheduler.run(new Runnable() {
                @Override
                public void run() {
                    // The scan runs before the lock is taken, so cache readers wait only for the
                    // short clear-and-add.
                    final ArrayList<ConfigItem> canCleanList = MemoryCleaner.getInstance().getCanCleanList(true, true);
                    synchronized (boostApps) {
                        boostApps.clear();
                        boostApps.addAll(canCleanList);
                        // Set under the same lock as the list contents, so a reader never sees a
                        // new time paired with old contents.
                        lastUpdateTime = System.currentTimeMillis();
					    if(listener!=null) {
					    	// Cloned under the lock, so the UI thread gets this refresh's list.
					    	final Object result = boostApps.clone();
					    	TaskScheduler.runOnUiThread(new Runnable() {
					    		@Override
					    		public void run() {
					    			listener.onResult(result);
					    			
					    		}
					    	});
						}
                    }
                }
            });
        }
    }

    /**
     * Without forceRefresh, the result of the last forced refresh is returned. lockerApps stays
     * empty until one has run.
     */
    public void getShouldAppLockerList(final boolean forceRefresh, final ResultListener listener) {
        if (forceRefresh) {
            TaskScheduler.run(new Runnable() {
                @Override
                public void run() {
                    // Swapped in only when complete, so readers keep the last result until then.
                    final ArrayList<String> apps = new ArrayList<>();
                    final List<String> configList = new ArrayList<>();
                    Set<String> installAppList = new HashSet<>();
                    List<PackageInfo> installedPackages = AppListManager.getInstance().getPackageInfoList(false);
                    List<String> lockerAppList = LockerAppDao.getLockerAppList();
                    for (int i = 0; i < installedPackages.size(); i++) {
                        PackageInfo packageInfo = installedPackages.get(i);
                        String packageName = packageInfo.packageName;
                        Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage(packageInfo.packageName);
                        if (launchIntent != null && !packageInfo.packageName.equals(context.getPackageName())
                                && !lockerAppList.contains(packageName) && !packageName.equals("com.android.systemui")
                                && !packageName.equals("com.android.dialer") && !packageName.equals("com.android.settings")
                                && !packageName.equals("com.android.packageinstaller") && !installAppList.contains(packageName)) {
                            if (LayoutSizes.suggestedLockPackages.contains(packageName)) {
                                configList.add(packageName);
                            }
                            installAppList.add(packageName);
                        }
                    }
                    apps.addAll(configList);
                    lockerApps = apps;
                    if (listener != null) {
                        TaskScheduler.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                listener.onResult(apps.clone());
                            }
                        });
                    }
                }
            });
        } else {
            if (listener != null) {
                listener.onResult(lockerApps.clone());
            }
        }
    }

    public List<String> getLockerApps() {
        return lockerApps;
    }

    public interface ResultListener {
        void onResult(Object list);
    }
}
