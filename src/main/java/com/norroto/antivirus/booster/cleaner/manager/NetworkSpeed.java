package com.norroto.antivirus.booster.cleaner.manager;

import com.norroto.antivirus.booster.cleaner.diagnostics.Logger;
import com.norroto.antivirus.booster.cleaner.model.event.HeavyNetworkUseEvent;
import com.norroto.antivirus.booster.cleaner.model.event.TrafficSampleEvent;
import com.norroto.antivirus.booster.cleaner.model.event.SpeedSummary;
import com.norroto.antivirus.booster.cleaner.model.pojo.ItemRecord;
import com.norroto.antivirus.booster.cleaner.model.pojo.TrafficRecord;
import com.norroto.antivirus.booster.cleaner.model.pojo.TrafficSummary;
import com.norroto.antivirus.booster.cleaner.util.SpeedUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import de.greenrobot.event.EventBus;

/**
 * Turns the traffic samples that SampleManager posts (TrafficSampleEvent) into per-app speeds. Each ItemRecord
 * holds the package in name and its download and upload speeds (B/s). Every sample posts a
 * SpeedSummary of the apps that moved data, fastest first;
 * an app whose speed reaches HEAVY_USE_SPEED posts a HeavyNetworkUseEvent (the heavy-network notice), at most
 * once per HEAVY_USE_QUIET_MS.
 */
public class NetworkSpeed {
    /** Download plus upload, B/s, from which an app counts as a heavy network user. */
    public static long HEAVY_USE_SPEED = 500 * 1024;
    public static final long HEAVY_USE_QUIET_MS = 30 * 60 * 1000;

    private static NetworkSpeed instance;

    private ArrayList<ItemRecord> showList = new ArrayList<ItemRecord>();
    private long totalDownSpeed;
    private long totalUpSpeed;
    private long lastHeavyUseTime;

    private NetworkSpeed() {
        EventBus.getDefault().register(this);
    }

    public static NetworkSpeed instance() {
        if (instance == null) {
            synchronized (NetworkSpeed.class) {
                if (instance == null) {
                    instance = new NetworkSpeed();
                }
            }
        }
        return instance;
    }

    /**
     * A copy of the latest per-app speeds, fastest first; empty before the second sample.
     */
    public synchronized ArrayList<ItemRecord> getShowList() {
        ArrayList<ItemRecord> copy = new ArrayList<ItemRecord>();
        for (ItemRecord record : showList) {
            copy.add(new ItemRecord(record));
        }
        return copy;
    }

    /**
     * {download, upload} of all apps together, e.g. {"12.5KB/s", "1.2KB/s"}.
     */
    public synchronized String[] getTotalNetworkSpeedString() {
        return new String[]{SpeedUtils.speedToString(totalDownSpeed), SpeedUtils.speedToString(totalUpSpeed)};
    }

    public void onEventBackgroundThread(TrafficSampleEvent holder) {
        TrafficSummary summary = holder.item;
        if (summary == null) {
            return;
        }
        ArrayList<ItemRecord> list = new ArrayList<ItemRecord>();
        long down = 0, up = 0;
        for (TrafficRecord record : summary.records) {
            long downSpeed = SpeedUtils.bytesPerSecondSpeed(record.receivedBytes, summary.durationMs);
            long upSpeed = SpeedUtils.bytesPerSecondSpeed(record.sentBytes, summary.durationMs);
            if (record.name == null || downSpeed + upSpeed == 0) {
                continue;
            }
            list.add(new ItemRecord(record.name, downSpeed, upSpeed));
            down += downSpeed;
            up += upSpeed;
        }
        Collections.sort(list, new Comparator<ItemRecord>() {
            @Override
            public int compare(ItemRecord a, ItemRecord b) {
                return Long.compare(b.downSpeed + b.upSpeed, a.downSpeed + a.upSpeed);
            }
        });
        synchronized (this) {
            showList = list;
            totalDownSpeed = down;
            totalUpSpeed = up;
        }
        EventBus.getDefault().post(new SpeedSummary(list));

        if (!list.isEmpty()) {
            ItemRecord top = list.get(0);
            long now = System.currentTimeMillis();
            if (top.downSpeed + top.upSpeed >= HEAVY_USE_SPEED && now - lastHeavyUseTime >= HEAVY_USE_QUIET_MS) {
                lastHeavyUseTime = now;
                Logger.d("network-speed", "heavy use: " + top.name);
                EventBus.getDefault().post(new HeavyNetworkUseEvent(top));
            }
        }
    }
}
