package com.norroto.antivirus.booster.cleaner.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.TrafficStats;

import com.norroto.antivirus.booster.cleaner.app.ApplicationEx;
import com.norroto.antivirus.booster.cleaner.diagnostics.Logger;
import com.norroto.antivirus.booster.cleaner.model.pojo.TrafficRecord;
import com.norroto.antivirus.booster.cleaner.model.pojo.TrafficSummary;
import com.norroto.antivirus.booster.cleaner.traffic.TrafficListener;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Samples the traffic of every installed app, by uid, once per period on its own thread. Each sample
 * after the first gives the listeners a TrafficSummary of the bytes moved since the previous one:
 * one TrafficRecord per app that moved any, with its received and sent bytes, the totals, and the
 * elapsed ms as duration.
 * Apps that share a uid are counted once, under the first package of that uid.
 */
public class TrafficSampler {
    private final String name;
    private final CopyOnWriteArrayList<TrafficListener> listeners = new CopyOnWriteArrayList<TrafficListener>();
    private final Object lock = new Object();
    private volatile long samplePeriod = 3000;
    private Thread thread;
    private volatile boolean running;

    /** Last counts per uid: {rx, tx}. */
    private Map<Integer, long[]> lastCounts;
    private long lastSampleTime;

    public TrafficSampler(String name) {
        this.name = name;
    }

    public void addListener(TrafficListener listener) {
        if (listener != null && !listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removeListener(TrafficListener listener) {
        listeners.remove(listener);
    }

    public long getSamplePeriod() {
        return samplePeriod;
    }

    /** Takes effect at once: a sampler waiting out a longer period samples on the new one. */
    public void setSamplePeriod(long period) {
        samplePeriod = period;
        synchronized (lock) {
            lock.notifyAll();
        }
    }

    public void start() {
        synchronized (lock) {
            if (running) {
                return;
            }
            running = true;
            lastCounts = null;
            thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    loop();
                }
            }, name);
            thread.setDaemon(true);
            thread.start();
        }
    }

    public void stop() {
        synchronized (lock) {
            running = false;
            lock.notifyAll();
        }
    }

    public boolean isRunning() {
        return running;
    }

    private void loop() {
        Thread me = Thread.currentThread();
        while (running && thread == me) {
            try {
                sample();
            } catch (Exception e) {
                Logger.e("traffic-sampler", "sample failed: " + e);
            }
            synchronized (lock) {
                long wakeAt = System.currentTimeMillis() + samplePeriod;
                long left;
                while (running && thread == me && (left = wakeAt - System.currentTimeMillis()) > 0) {
                    long period = samplePeriod;
                    try {
                        lock.wait(left);
                    } catch (InterruptedException e) {
                        return;
                    }
                    if (period != samplePeriod) {
                        // a new period counts from the previous sample
                        wakeAt = lastSampleTime + samplePeriod;
                    }
                }
            }
        }
    }

    /** Takes one sample now and, from the second on, tells the listeners. */
    public void sample() {
        long now = System.currentTimeMillis();
        Map<Integer, long[]> counts = new HashMap<Integer, long[]>();
        Map<Integer, String> packages = new HashMap<Integer, String>();
        readCounts(counts, packages);

        Map<Integer, long[]> previous = lastCounts;
        long duration = now - lastSampleTime;
        lastCounts = counts;
        lastSampleTime = now;
        if (previous == null) {
            return;
        }

        TrafficSummary summary = new TrafficSummary();
        long totalRx = 0, totalTx = 0;
        for (Map.Entry<Integer, long[]> e : counts.entrySet()) {
            long[] before = previous.get(e.getKey());
            if (before == null) {
                continue;
            }
            long rx = Math.max(0, e.getValue()[0] - before[0]);
            long tx = Math.max(0, e.getValue()[1] - before[1]);
            if (rx > 0 || tx > 0) {
                summary.add(new TrafficRecord(packages.get(e.getKey()), rx, tx));
                totalRx += rx;
                totalTx += tx;
            }
        }
        summary.setTotalBytes(totalRx, totalTx);
        summary.setDuration(Math.max(1, duration));
        for (TrafficListener listener : listeners) {
            listener.updateData(summary);
        }
    }

    private void readCounts(Map<Integer, long[]> counts, Map<Integer, String> packages) {
        Context context = ApplicationEx.getInstance();
        List<ApplicationInfo> apps = context.getPackageManager().getInstalledApplications(PackageManager.GET_META_DATA);
        for (ApplicationInfo app : apps) {
            if (packages.containsKey(app.uid)) {
                continue;
            }
            // TrafficStats.UNSUPPORTED (-1) when the device has no figure for the uid
            long rx = TrafficStats.getUidRxBytes(app.uid);
            long tx = TrafficStats.getUidTxBytes(app.uid);
            if (rx < 0 && tx < 0) {
                continue;
            }
            packages.put(app.uid, app.packageName);
            counts.put(app.uid, new long[]{Math.max(0, rx), Math.max(0, tx)});
        }
    }
}
