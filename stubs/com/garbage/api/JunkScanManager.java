// Stand-in for the junk-scan SDK (com.garbage), which no registry serves. It scans for real:
//  section 1 (cache):    <external storage>/Android/data/<pkg>/cache of installed packages;
//  section 2 (apk):      every *.apk file under external storage (name and package read from the
//                        archive when it can be parsed, else the file name);
//  section 3 (residual): <external storage>/Android/data|obb/<pkg> of packages not installed;
//  section 4 (ad):       the ad-cache folders named in AD_FOLDERS, at the top of external storage;
//  section 5 (memory):   exactly one row whose memoryJunkList lists the running apps
//                        (ActivityManager.getRunningAppProcesses: installed, not system, not this
//                        app), each with its PSS in bytes.
// Packages on JunkCleanApi's white list are skipped; rows that would free nothing are left out.
// Row sizes are sums of the bytes found, section and total sizes sums of the rows. The scan runs
// on its own thread; every listener call is posted to the main thread (order: see
// JunkScanManagerListener). Each scan gets a new version number, which rides on its callbacks.
// The result of a finished scan (or data put back with setSectionData) stays stored and is
// offered again (hasValidCache) for CACHE_VALID_MS.
// Mode is a bit set: 1 app caches, 4 APK files, 8 residual and ad folders, 16 running apps
// (2, system caches, needs root and is not served). The callers pass 29 = everything served.
package com.garbage.api;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Debug;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.util.SparseArray;

import com.garbage.pojo.ItemNode;
import com.garbage.pojo.JunkListModel;
import com.garbage.pojo.JunkRunningAppInfo;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public class JunkScanManager {
    public static final int MODE_CACHE = 1;
    public static final int MODE_APK = 4;
    public static final int MODE_FILES = 8;
    public static final int MODE_MEMORY = 16;

    public static final int SECTION_CACHE = 1;
    public static final int SECTION_APK = 2;
    public static final int SECTION_RESIDUAL = 3;
    public static final int SECTION_AD = 4;
    public static final int SECTION_MEMORY = 5;

    /** How long a stored scan result is offered again instead of a new scan. */
    public static final long CACHE_VALID_MS = 10 * 60 * 1000L;

    /** Folder names, relative to the top of external storage, that hold downloaded ad material. */
    static final String[] AD_FOLDERS = {
            ".adcache", "adcache", "ad_cache", ".ads", "ads_cache", ".admob", ".mobads", "mobads",
            ".adnetwork", "splash_ad"
    };

    private static final int MAX_DEPTH = 8;
    private static JunkScanManager instance;

    private final Context context;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final Object lock = new Object();
    private final SparseArray<List<ItemNode<JunkListModel>>> sectionData = new SparseArray<List<ItemNode<JunkListModel>>>();
    private volatile int scanVersion = 0;
    private volatile Set<String> installedPackages = Collections.emptySet();
    private ScanJob currentJob;
    /** When the stored data was completed; 0 while there is none. */
    private long dataTime = 0;

    private JunkScanManager(Context context) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    public static synchronized JunkScanManager getInstance(Context context) {
        if (instance == null) {
            instance = new JunkScanManager(context);
        }
        return instance;
    }

    public int getScanVersion() {
        return scanVersion;
    }

    /** Starts a new scan, stopping one that runs (its listener gets onScanInterrupted). */
    public void startScan(int mode, JunkScanManagerListener listener) {
        synchronized (lock) {
            if (currentJob != null) {
                currentJob.cancelled = true;
            }
            scanVersion++;
            sectionData.clear();
            dataTime = 0;
            currentJob = new ScanJob(scanVersion, mode, listener);
            Thread thread = new Thread(currentJob, "junk-scan-" + scanVersion);
            thread.setDaemon(true);
            thread.start();
        }
    }

    /**
     * Starts a background scan unless one is running or a fresh result is stored (a screen may be
     * showing it); answers whether it started.
     */
    public boolean startPreload(int mode, JunkScanManagerListener listener) {
        synchronized (lock) {
            if ((currentJob != null && !currentJob.done) || hasValidCache()) {
                return false;
            }
            startScan(mode, listener);
            return true;
        }
    }

    /** Stops the running scan; its listener then gets onScanInterrupted (and no onScanEnd). */
    public void stopAllJob() {
        synchronized (lock) {
            if (currentJob != null) {
                currentJob.cancelled = true;
            }
        }
    }

    public boolean hasValidCache() {
        synchronized (lock) {
            // complete data only: a stopped scan leaves no memory row
            List<ItemNode<JunkListModel>> memory = sectionData.get(SECTION_MEMORY);
            return (currentJob == null || currentJob.done) && dataTime != 0
                    && System.currentTimeMillis() - dataTime < CACHE_VALID_MS && totalSizeLocked() > 0
                    && memory != null && !memory.isEmpty();
        }
    }

    /** A copy of the section's rows (the rows themselves are shared). */
    public List<ItemNode<JunkListModel>> getSectionJunkData(int section) {
        synchronized (lock) {
            List<ItemNode<JunkListModel>> list = sectionData.get(section);
            return list == null ? new ArrayList<ItemNode<JunkListModel>>() : new ArrayList<ItemNode<JunkListModel>>(list);
        }
    }

    public long getSectionJunkSize(int section) {
        synchronized (lock) {
            return sectionSizeLocked(section);
        }
    }

    public long getTotalJunkSize() {
        synchronized (lock) {
            return totalSizeLocked();
        }
    }

    /** Drops the stored result. */
    public void clearJunkCacheInfo() {
        synchronized (lock) {
            sectionData.clear();
            dataTime = 0;
        }
    }

    /** Stores rows for a section (e.g. what was left after a clean); the result counts as fresh. */
    public void setSectionData(int section, List<ItemNode<JunkListModel>> items) {
        synchronized (lock) {
            sectionData.put(section, items == null ? new ArrayList<ItemNode<JunkListModel>>() : new ArrayList<ItemNode<JunkListModel>>(items));
            dataTime = System.currentTimeMillis();
        }
    }

    void refreshInstalledPackages() {
        Set<String> set = new HashSet<String>();
        try {
            for (PackageInfo info : context.getPackageManager().getInstalledPackages(0)) {
                set.add(info.packageName);
            }
        } catch (RuntimeException e) {
            // keep the set empty: nothing is then treated as installed or as left over
            return;
        }
        installedPackages = set;
    }

    /** After a clean: drops a cleaned row, or the stopped apps from the memory row. */
    void onNodeCleaned(ItemNode<JunkListModel> node, List<String> stoppedPackages) {
        synchronized (lock) {
            JunkListModel model = node.getContent();
            if (model.mJunkType == JunkListModel.TYPE_MEMORY) {
                List<JunkRunningAppInfo> remaining = new ArrayList<JunkRunningAppInfo>();
                long size = 0;
                for (JunkRunningAppInfo info : model.memoryJunkList) {
                    if (!stoppedPackages.contains(info.packageName)) {
                        remaining.add(info);
                        size += info.memorySize;
                    }
                }
                model.memoryJunkList = remaining;
                model.size = size;
                return;
            }
            for (int i = 0; i < sectionData.size(); i++) {
                sectionData.valueAt(i).remove(node);
            }
        }
    }

    private long sectionSizeLocked(int section) {
        long size = 0;
        List<ItemNode<JunkListModel>> list = sectionData.get(section);
        if (list != null) {
            for (ItemNode<JunkListModel> node : list) {
                size += node.getContent().size;
            }
        }
        return size;
    }

    private long totalSizeLocked() {
        long size = 0;
        for (int i = 0; i < sectionData.size(); i++) {
            size += sectionSizeLocked(sectionData.keyAt(i));
        }
        return size;
    }

    private boolean isWhiteListed(String packageName) {
        return JunkCleanApi.getInstance(context).isWhiteListed(packageName);
    }

    private String labelOf(String packageName) {
        try {
            PackageManager pm = context.getPackageManager();
            CharSequence label = pm.getApplicationLabel(pm.getApplicationInfo(packageName, 0));
            return label != null && label.length() > 0 ? label.toString() : packageName;
        } catch (Exception e) {
            return packageName;
        }
    }

    private boolean isSystemApp(String packageName) {
        try {
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(packageName, 0);
            return (info.flags & ApplicationInfo.FLAG_SYSTEM) != 0;
        } catch (Exception e) {
            return false;
        }
    }

    private static JunkListModel model(int type, String appName, String packageName, File path, long size) {
        JunkListModel model = new JunkListModel();
        model.mJunkType = type;
        model.appName = appName;
        model.packageName = packageName;
        model.size = size;
        model.pathList.add(path.getAbsolutePath());
        return model;
    }

    private class ScanJob implements Runnable {
        final int version;
        final int mode;
        final JunkScanManagerListener listener;
        volatile boolean cancelled;
        volatile boolean done;

        ScanJob(int version, int mode, JunkScanManagerListener listener) {
            this.version = version;
            this.mode = mode;
            this.listener = listener;
        }

        @Override
        public void run() {
            try {
                post(new Call() {
                    public void to(JunkScanManagerListener l) {
                        l.onScanStart(version);
                    }
                });
                refreshInstalledPackages();
                File root = Environment.getExternalStorageDirectory();
                boolean rootReadable = root != null && root.isDirectory() && root.canRead();
                if ((mode & MODE_CACHE) != 0 && section(SECTION_CACHE) && rootReadable) {
                    scanCaches(root);
                }
                endSection(SECTION_CACHE, MODE_CACHE);
                if ((mode & MODE_APK) != 0 && section(SECTION_APK) && rootReadable) {
                    scanApks(root, 0);
                }
                endSection(SECTION_APK, MODE_APK);
                if ((mode & MODE_FILES) != 0 && section(SECTION_RESIDUAL) && rootReadable) {
                    scanResiduals(root);
                }
                endSection(SECTION_RESIDUAL, MODE_FILES);
                if ((mode & MODE_FILES) != 0 && section(SECTION_AD) && rootReadable) {
                    scanAdFolders(root);
                }
                endSection(SECTION_AD, MODE_FILES);
                if ((mode & MODE_MEMORY) != 0 && section(SECTION_MEMORY)) {
                    scanMemory();
                }
                endSection(SECTION_MEMORY, MODE_MEMORY);
            } catch (RuntimeException e) {
                android.util.Log.e("JunkScanManager", "scan failed", e);
            }
            final boolean stopped;
            synchronized (lock) {
                stopped = cancelled;
                if (!cancelled && version == scanVersion) {
                    dataTime = System.currentTimeMillis();
                }
            }
            // The scan counts as running until its listener has heard how it ended: a preload
            // asked for in between must not start a new version and so outdate that last call.
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    synchronized (lock) {
                        done = true;
                    }
                    if (listener == null) {
                        return;
                    }
                    if (stopped) {
                        listener.onScanInterrupted(version);
                    } else {
                        listener.onScanEnd(version);
                    }
                }
            });
        }

        /** Opens the section's (empty) row list; false once the scan is stopped. */
        private boolean section(int section) {
            synchronized (lock) {
                if (cancelled || version != scanVersion) {
                    return false;
                }
                sectionData.put(section, new ArrayList<ItemNode<JunkListModel>>());
                return true;
            }
        }

        private void endSection(final int section, int modeBit) {
            if (cancelled || (mode & modeBit) == 0) {
                return;
            }
            post(new Call() {
                public void to(JunkScanManagerListener l) {
                    l.onScanSectionEnd(version, section);
                }
            });
        }

        private void add(final int section, JunkListModel model) {
            synchronized (lock) {
                if (cancelled || version != scanVersion) {
                    return;
                }
                sectionData.get(section).add(new ItemNode<JunkListModel>(model));
            }
            post(new Call() {
                public void to(JunkScanManagerListener l) {
                    l.onJunkDataUpdate(version, section);
                }
            });
        }

        private void scanned(final String path) {
            post(new Call() {
                public void to(JunkScanManagerListener l) {
                    l.onSucScanOnePath(version, path);
                }
            });
        }

        private void scanCaches(File root) {
            File[] packages = new File(root, "Android/data").listFiles();
            if (packages == null) {
                return;
            }
            for (File dir : packages) {
                if (cancelled) {
                    return;
                }
                String pkg = dir.getName();
                scanned(dir.getAbsolutePath());
                if (!dir.isDirectory() || !installedPackages.contains(pkg) || isWhiteListed(pkg)) {
                    continue;
                }
                File cache = new File(dir, "cache");
                long size = sizeOf(cache);
                if (size > 0) {
                    add(SECTION_CACHE, model(JunkListModel.TYPE_CACHE, labelOf(pkg), pkg, cache, size));
                }
            }
        }

        private void scanApks(File dir, int depth) {
            if (cancelled || depth > MAX_DEPTH) {
                return;
            }
            File[] files = dir.listFiles();
            if (files == null) {
                return;
            }
            scanned(dir.getAbsolutePath());
            for (File file : files) {
                if (cancelled) {
                    return;
                }
                if (Files.isSymbolicLink(file.toPath())) {
                    continue;
                }
                if (file.isDirectory()) {
                    scanApks(file, depth + 1);
                } else if (file.getName().toLowerCase(Locale.US).endsWith(".apk") && file.length() > 0) {
                    String pkg = null;
                    String name = file.getName();
                    try {
                        PackageManager pm = context.getPackageManager();
                        PackageInfo info = pm.getPackageArchiveInfo(file.getAbsolutePath(), 0);
                        if (info != null) {
                            pkg = info.packageName;
                            if (info.applicationInfo != null) {
                                info.applicationInfo.sourceDir = file.getAbsolutePath();
                                info.applicationInfo.publicSourceDir = file.getAbsolutePath();
                                CharSequence label = info.applicationInfo.loadLabel(pm);
                                if (label != null && label.length() > 0) {
                                    name = label.toString();
                                }
                            }
                        }
                    } catch (RuntimeException e) {
                        // not a readable archive: listed under its file name
                    }
                    if (pkg != null && isWhiteListed(pkg)) {
                        continue;
                    }
                    add(SECTION_APK, model(JunkListModel.TYPE_APK, name, pkg, file, file.length()));
                }
            }
        }

        private void scanResiduals(File root) {
            for (String base : new String[]{"Android/data", "Android/obb"}) {
                File[] packages = new File(root, base).listFiles();
                if (packages == null) {
                    continue;
                }
                for (File dir : packages) {
                    if (cancelled) {
                        return;
                    }
                    String pkg = dir.getName();
                    scanned(dir.getAbsolutePath());
                    // folder names that are package names ("a.b"), of packages no longer installed
                    if (!dir.isDirectory() || !pkg.contains(".") || pkg.startsWith(".")
                            || installedPackages.contains(pkg) || isWhiteListed(pkg)) {
                        continue;
                    }
                    long size = sizeOf(dir);
                    if (size > 0) {
                        add(SECTION_RESIDUAL, model(JunkListModel.TYPE_RESIDUAL, pkg, pkg, dir, size));
                    }
                }
            }
        }

        private void scanAdFolders(File root) {
            for (String name : AD_FOLDERS) {
                if (cancelled) {
                    return;
                }
                File dir = new File(root, name);
                scanned(dir.getAbsolutePath());
                if (!dir.isDirectory()) {
                    continue;
                }
                long size = sizeOf(dir);
                if (size > 0) {
                    add(SECTION_AD, model(JunkListModel.TYPE_AD, name, null, dir, size));
                }
            }
        }

        private void scanMemory() {
            ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            Map<String, Long> perPackage = new LinkedHashMap<String, Long>();
            List<ActivityManager.RunningAppProcessInfo> processes = null;
            try {
                processes = am == null ? null : am.getRunningAppProcesses();
            } catch (RuntimeException e) {
                processes = null;
            }
            if (processes != null) {
                for (ActivityManager.RunningAppProcessInfo process : processes) {
                    String pkg = process.pkgList != null && process.pkgList.length > 0
                            ? process.pkgList[0] : process.processName.split(":")[0];
                    if (pkg.equals(context.getPackageName()) || !installedPackages.contains(pkg)
                            || isWhiteListed(pkg) || isSystemApp(pkg)) {
                        continue;
                    }
                    Long sum = perPackage.get(pkg);
                    perPackage.put(pkg, (sum == null ? 0 : sum) + pssOf(am, process.pid));
                }
            }
            JunkListModel model = new JunkListModel();
            model.mJunkType = JunkListModel.TYPE_MEMORY;
            model.memoryJunkList = new ArrayList<JunkRunningAppInfo>();
            for (Map.Entry<String, Long> entry : perPackage.entrySet()) {
                model.memoryJunkList.add(new JunkRunningAppInfo(entry.getKey(), entry.getValue()));
                model.size += entry.getValue();
            }
            add(SECTION_MEMORY, model);
        }

        private long pssOf(ActivityManager am, int pid) {
            try {
                Debug.MemoryInfo[] info = am.getProcessMemoryInfo(new int[]{pid});
                return info != null && info.length > 0 && info[0] != null ? info[0].getTotalPss() * 1024L : 0;
            } catch (Throwable e) {
                return 0;
            }
        }

        private long sizeOf(File file) {
            if (cancelled || !file.exists() || Files.isSymbolicLink(file.toPath())) {
                return 0;
            }
            if (!file.isDirectory()) {
                return file.length();
            }
            long size = 0;
            File[] children = file.listFiles();
            if (children != null) {
                for (File child : children) {
                    size += sizeOf(child);
                }
            }
            return size;
        }

        private void post(final Call call) {
            if (listener == null) {
                return;
            }
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    call.to(listener);
                }
            });
        }
    }

    private interface Call {
        void to(JunkScanManagerListener listener);
    }
}
