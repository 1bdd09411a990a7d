/*
 * Sums download and upload speeds over a snapshot of the list taken at construction. Later adds or
 * removals in the caller's list leave items and the totals unchanged.
 */
package com.norroto.antivirus.booster.cleaner.model.event;

import com.norroto.antivirus.booster.cleaner.model.pojo.ItemRecord;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

/**
 * Holds a copy of the given records and the sums over them.
 */
public class SpeedSummary {
    public long totalDownSpeed, totalUpSpeed;
    public ArrayList<ItemRecord> items = new ArrayList<>();

    public SpeedSummary(ArrayList<ItemRecord> records) {
        if (records != null && !records.isEmpty()) {
            // Collections.copy needs a destination at least as long as the source, so it is first
            // filled with that many nulls. A null or empty input keeps the empty default and zero
            // totals.
            ArrayList<ItemRecord> copy = new ArrayList<>(Arrays.asList(new ItemRecord[records.size()]));
            Collections.copy(copy, records);
            items = copy;
        }

        totalUpSpeed = 0;
        totalDownSpeed = 0;

        for (ItemRecord i : items) {
            totalDownSpeed += i.downSpeed;
            totalUpSpeed += i.upSpeed;
        }
    }
}
