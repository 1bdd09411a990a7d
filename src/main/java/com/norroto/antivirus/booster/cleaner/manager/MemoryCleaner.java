/*
 * Picks the running apps that may be cleaned, then stops them off the caller's thread while
 * reporting progress to a CleanListener. getCanCleanList reads the running app list, trims each
 * process name to its package, and drops whitelisted and duplicate entries, plus, on request,
 * entries without an icon or name. doMemoryClean takes such a list, calls
 * ActivityManager.restartPackage for each entry on a TaskScheduler thread, and schedules the
 * listener callbacks on the UI thread, spaced by a fixed interval.
 */
package com.norroto.antivirus.booster.cleaner.manager;

import android.app.ActivityManager;
import android.content.Context;

import com.norroto.antivirus.booster.cleaner.app.ApplicationEx;
import com.norroto.antivirus.booster.cleaner.filter.config.AppConfig;
import com.norroto.antivirus.booster.cleaner.model.pojo.ConfigItem;
import com.norroto.antivirus.booster.cleaner.async.TaskScheduler;
import com.norroto.antivirus.booster.cleaner.util.PackageUtils;
import com.norroto.antivirus.booster.cleaner.util.ProcessUtils;
import com.norroto.antivirus.booster.cleaner.util.StringUtil;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * 内存清理辅助工具
 * */

public class MemoryCleaner implements ApplicationEx.AppCloseListener {

    /**
     * 清理监听器
     * */
    public interface CleanListener {
        /**
         * Called on the UI thread as the cleaning task begins.
         */
        void onCleanStart();
        /**
         * Called once per item, with its package and memorySize, at interval times the item's
         * position in the list.
         */
        void onClean(String packageName, long size);
        /**
         * Called last, one interval after the final onClean.
         */
        void onCleanFinish();
    }

    private static MemoryCleaner instance = null;
    private ApplicationEx appInstance = null;

    private MemoryCleaner() {
        appInstance = ApplicationEx.getInstance();
    }

    public static MemoryCleaner getInstance() {
        if (instance == null) {
            synchronized (MemoryCleaner.class) {
                if (instance == null) {
                    instance = new MemoryCleaner();
                }
            }
        }

        return instance;
    }

    /**
     * 检查app是否有完整的图标与名称
     * */
    private boolean hasIconAndName(String packageName) {
        // Both lookups pass false; an app counts as complete only with a non-null icon and a
        // non-empty name.
        return PackageUtils.getPackageIcon(packageName, false) != null
                && !StringUtil.isEmpty(PackageUtils.getNameByPackage(packageName, false));
    }

    /**
     * 获取可被清理的应用列表
     * */
    public ArrayList<ConfigItem> getCanCleanList(boolean littleExclude, boolean checkFullInfo) {
        ArrayList<ConfigItem> runningList = ProcessUtils.getRunningAppList(true);
        // With littleExclude false the whitelist is empty, so nothing is excluded by it.
        List<String> whiteList = littleExclude ? AppConfig.memoryWhiteList : new ArrayList<String>();

        HashSet<String> repeatSet = new HashSet<>();

        // The loop walks backwards so remove(i) never shifts entries still to be visited. Because
        // the set fills from the end, the last occurrence of a package is kept and earlier
        // duplicates are removed.
        for (int i = runningList.size() - 1; i >= 0; --i) {
            ConfigItem item = runningList.get(i);
            String key = item.processName;

            // A name such as "com.example.app:remote" becomes "com.example.app" and is written
            // back into the item, so restartPackage and the listener later receive the package
            // name.
            if (key.contains(":")) {
                key = key.split(":")[0];
                item.processName = key;
            }

            // && binds tighter than ||, so the icon and name check runs only when checkFullInfo is
            // true.
            if (whiteList.contains(key) || repeatSet.contains(key) ||
                    checkFullInfo && !hasIconAndName(key)) {
                runningList.remove(i);

                continue;
            }

            repeatSet.add(key);
        }

        return runningList;
    }

    /**
     * 执行内存清理工作
     * */
    public void doMemoryClean(final CleanListener listener, ArrayList<ConfigItem> list, long
            interval) {
        // All of the work runs on a TaskScheduler thread, and the caller returns at once.
        TaskScheduler.run(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    TaskScheduler.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            listener.onCleanStart();
                        }
                    });
                }

                // count gives each callback its slot. With interval 200 and three items, onClean
                // fires at 0, 200 and 400 ms and onCleanFinish at 600 ms, counted from scheduling,
                // while the restartPackage calls themselves run without delay.
                AtomicInteger count = new AtomicInteger(0);
                ActivityManager mgr = (ActivityManager) (appInstance.getSystemService(Context.ACTIVITY_SERVICE));

                for (final ConfigItem item : list) {
                    mgr.restartPackage(item.processName);

                    if (listener != null) {
                        TaskScheduler.scheduleTaskOnUiThread(interval * count.
                                getAndIncrement(), new Runnable() {

                            @Override
                            public void run() {
                                listener.onClean(item.processName, item.memorySize);
                            }
                        });
                    }
                }

                if (listener != null) {
                    TaskScheduler.scheduleTaskOnUiThread(interval * count.
                            getAndIncrement(), new Runnable() {

                        @Override
                        public void run() {
                            listener.onCleanFinish();
                        }
                    });
                }
            }
        });
    }

    @Override
    public void onAppClose() {

    }
}
