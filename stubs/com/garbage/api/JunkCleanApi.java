// Stand-in for the junk-scan SDK (com.garbage), which no registry serves: the SDK's set-up entry.
// It holds the white list (packages whose cache, leftovers and processes are never offered or
// touched) that JunkScanManager and JunkCleanManager read.
package com.garbage.api;

import android.content.Context;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class JunkCleanApi {
    private static JunkCleanApi instance;
    private final Context context;
    private volatile Set<String> whiteList = Collections.emptySet();

    private JunkCleanApi(Context context) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    public static synchronized JunkCleanApi getInstance(Context context) {
        if (instance == null) {
            instance = new JunkCleanApi(context);
        }
        return instance;
    }

    /** Loads what the scans need up front: the set of installed packages. */
    public void doInitWork() {
        JunkScanManager.getInstance(context).refreshInstalledPackages();
    }

    public void setWhiteList(Collection<String> packages) {
        whiteList = packages == null ? Collections.<String>emptySet() : new HashSet<String>(packages);
    }

    boolean isWhiteListed(String packageName) {
        return packageName != null && whiteList.contains(packageName);
    }

    /**
     * Called when a junk screen goes away. The SDK keeps no open handles between calls, so there
     * is nothing to release; the stored scan result and later calls stay usable.
     */
    public void close() {
    }
}
