/*
 * Runs a background junk pre-scan only when no junk clean was recorded today, and shares the size
 * it finds with the rest of the app. tryPreScanJunk checks the stored clean timestamps and the
 * cached size. startPreScan then asks the junk scan library, on the UI thread, to preload with
 * this object as listener. The callbacks reset the cached size at scan start, clear the scanning
 * flag at end or interrupt, and at end store the size and post a JunkSizeHolder event. The
 * scanning flag keeps a second request from starting while one runs.
 */
package com.norroto.antivirus.booster.cleaner.manager;

import android.content.Context;

import com.garbage.api.JunkScanManager;
import com.garbage.api.JunkScanManagerListener;
import com.norroto.antivirus.booster.cleaner.activity.JunkCleanActivity;
import com.norroto.antivirus.booster.cleaner.app.ApplicationEx;
import com.norroto.antivirus.booster.cleaner.async.TaskScheduler;
import com.norroto.antivirus.booster.cleaner.diagnostics.Logger;
import com.norroto.antivirus.booster.cleaner.model.event.JunkSizeHolder;
import com.norroto.antivirus.booster.cleaner.util.DateUtil;
import com.norroto.antivirus.booster.cleaner.util.NumberFormatUtil;
import de.greenrobot.event.EventBus;

import java.util.concurrent.atomic.AtomicBoolean;

public class JunkPreScanManager implements JunkScanManagerListener {

    private static final String TAG = "JunkPreScanManager";
    private static JunkPreScanManager instance = null;
    /**
     * Set true before the UI-thread task runs, then replaced by startPreload's result; cleared
     * again by onScanEnd and onScanInterrupted.
     */
    private AtomicBoolean scanning = new AtomicBoolean(false);
    private Context context = ApplicationEx.getInstance();
    private long scanStartTime = 0;
    private long lastPreScanJunkSize = 0;

    private JunkPreScanManager() {
    }

    public static JunkPreScanManager getInstance() {
        if (instance == null) {
            synchronized (JunkPreScanManager.class) {
                if (instance == null) {
                    instance = new JunkPreScanManager();
                }
            }
        }
        return instance;
    }

    @Override
    public void onScanStart(int scanVersion) {
        lastPreScanJunkSize = 0;
    }

    @Override
    public void onSucScanOnePath(int scanVersion, String scanPath) {
    }

    @Override
    public void onJunkDataUpdate(int scanVersion, int section) {
    }

    @Override
    public void onScanSectionEnd(int scanVersion, int section) {

    }

    @Override
    public void onScanEnd(int scanVersion) {
        scanning.set(false);
        // The size is stored and posted only when the clean screen is not showing and no full
        // clean happened today; otherwise the result is dropped and lastPreScanJunkSize keeps the
        // zero set by onScanStart.
        if (!JunkCleanActivity.active && !DateUtil.isToday(Prefs.getLong("last_junk_clean", 0))) {
            lastPreScanJunkSize = JunkScanManager.getInstance(context).getTotalJunkSize();
            EventBus.getDefault().post(new JunkSizeHolder(JunkScanManager.getInstance(context).getTotalJunkSize()));
            Logger.debug(TAG, "pre scan finish: " + NumberFormatUtil.formatFileSize(context, JunkScanManager.getInstance(context).getTotalJunkSize(), true, new String[0]));
        }
    }

    @Override
    public void onScanInterrupted(int scanVersion) {
        scanning.set(false);
        Logger.debug(TAG, "pre scan interrupted");
    }

    public long getLastPreScanJunkSize() {
        return lastPreScanJunkSize;
    }

    public void setLastPreScanJunkSize(long lastPreScanJunkSize) {
        this.lastPreScanJunkSize = lastPreScanJunkSize;
    }

    //check if should pre scan
    public void tryPreScanJunk() {
        if (!DateUtil.isToday(Prefs.getLong("last_half_junk_clean", 0))
                && !DateUtil.isToday(Prefs.getLong("last_junk_clean", 0))) {
            // 18000000 ms is five hours, so a recent clean blocks the scan even across midnight.
            // Example: a clean at 23:00 checked at 02:00 the next day is not today, but only 3
            // hours have passed, so no scan starts.
            if (System.currentTimeMillis() - Prefs.getLong("last_junk_clean", 0) >= 18000000L) {
                // A stored size above zero blocks a new scan until onScanStart or
                // setLastPreScanJunkSize resets it.
                if (lastPreScanJunkSize <= 0) {
                    startPreScan();
                }
            }
        }
    }

    private void startPreScan() {
        if (scanning.get()) {
            return;
        }
        // If the library already holds a nonzero total, no scan starts, so existing results are
        // not recomputed.
        if (JunkScanManager.getInstance(context).getTotalJunkSize() <= 0) {
            scanning.set(true);
            scanStartTime = System.currentTimeMillis();
            TaskScheduler.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    scanning.set(JunkScanManager.getInstance(context).startPreload(29, JunkPreScanManager.this));
                }
            });
            // Logs the flag as it is at this moment, which may still be the true set above if the
            // UI-thread task has not yet replaced it.
            Logger.debug(TAG, "start pre scan: " + scanning.get());
        }
    }

}
