/*
 * Builds the list of running processes that can be cleaned, leaving out any process already in
 * Prefs.scanResultCache with the same pid. The list comes fresh from MemoryCleaner on each call
 * and is also kept in the cleanList field.
 */
package com.norroto.antivirus.booster.cleaner.manager;

import com.norroto.antivirus.booster.cleaner.app.ApplicationEx;
import com.norroto.antivirus.booster.cleaner.model.pojo.ConfigItem;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class CleanListManager implements ApplicationEx.AppCloseListener {
    private static CleanListManager instance = null;
    private ApplicationEx app;
    private List<ConfigItem> cleanList;

    public CleanListManager() {
        app = ApplicationEx.getInstance();
    }

    public static CleanListManager getInstance() {
        if (instance == null) {
            synchronized (CleanListManager.class) {
                if (instance == null) {
                    instance = new CleanListManager();
                }
            }
        }
        return instance;
    }

    public List<ConfigItem> getCleanList() {
        cleanList = MemoryCleaner.getInstance().getCanCleanList(true, true);
        // Walks backwards so a removal does not shift entries still to be checked. An entry is
        // dropped only when both its process name and its pid match the cache, so a process that
        // restarted with a new pid stays in the list.
        for (int i = cleanList.size() - 1; i >= 0; i--) {
            ConfigItem configItem = cleanList.get(i);
            if (Prefs.scanResultCache.containsKey(configItem.processName) &&
                    Prefs.scanResultCache.get(configItem.processName).pid == configItem.pid) {
                cleanList.remove(configItem);
            }
        }
        return cleanList;
    }

    @Override
    public void onAppClose() {

    }

    public static Set<ConfigItem> excludedApps = new HashSet<ConfigItem>();
}
