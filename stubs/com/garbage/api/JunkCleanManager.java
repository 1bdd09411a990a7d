// Stand-in for the junk-scan SDK (com.garbage), which no registry serves: cleans one row of a
// scan result on a worker thread (rows are cleaned in the order given). A file row deletes every
// path in its pathList (folders with their content; links are removed, not followed); the memory
// row stops its selected apps (ActivityManager.killBackgroundProcesses). Rows or apps of packages
// on JunkCleanApi's white list are left alone. The listener hears, on the main thread, each
// deleted path or stopped package (when reportPaths is set), then onJunkCleanItemEnd.
package com.garbage.api;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.garbage.pojo.ItemNode;
import com.garbage.pojo.JunkListModel;
import com.garbage.pojo.JunkRunningAppInfo;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

public class JunkCleanManager {
    private static JunkCleanManager instance;
    private final Context context;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final ExecutorService worker = Executors.newSingleThreadExecutor(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            Thread thread = new Thread(r, "junk-clean");
            thread.setDaemon(true);
            return thread;
        }
    });

    private JunkCleanManager(Context context) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    public static synchronized JunkCleanManager getInstance(Context context) {
        if (instance == null) {
            instance = new JunkCleanManager(context);
        }
        return instance;
    }

    public void doJunkClean(final ItemNode<JunkListModel> node, final int scanVersion, final boolean reportPaths,
                            final JunkCleanListener listener) {
        worker.execute(new Runnable() {
            @Override
            public void run() {
                JunkCleanApi api = JunkCleanApi.getInstance(context);
                JunkListModel model = node.getContent();
                List<String> stopped = new ArrayList<String>();
                try {
                    if (model.mJunkType == JunkListModel.TYPE_MEMORY) {
                        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
                        if (model.memoryJunkList != null) {
                            for (JunkRunningAppInfo info : model.memoryJunkList) {
                                if (!info.hasSelect || api.isWhiteListed(info.packageName)) {
                                    continue;
                                }
                                am.killBackgroundProcesses(info.packageName);
                                stopped.add(info.packageName);
                                report(info.packageName);
                            }
                        }
                    } else if (!api.isWhiteListed(model.packageName)) {
                        for (String path : model.pathList) {
                            if (delete(new File(path))) {
                                report(path);
                            }
                        }
                    }
                } catch (RuntimeException e) {
                    android.util.Log.e("JunkCleanManager", "clean failed", e);
                }
                JunkScanManager.getInstance(context).onNodeCleaned(node, stopped);
                if (listener != null) {
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onJunkCleanItemEnd(scanVersion);
                        }
                    });
                }
            }

            private void report(final String path) {
                if (listener != null && reportPaths) {
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onJunkDeletePath(scanVersion, path);
                        }
                    });
                }
            }
        });
    }

    /** Deletes a file or folder tree; true when nothing is left of it. */
    private static boolean delete(File file) {
        if (!Files.isSymbolicLink(file.toPath()) && file.isDirectory()) {
            File[] children = file.listFiles();
            if (children != null) {
                for (File child : children) {
                    delete(child);
                }
            }
        }
        return file.delete() || !file.exists();
    }
}
