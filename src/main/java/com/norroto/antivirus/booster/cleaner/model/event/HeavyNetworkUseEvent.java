package com.norroto.antivirus.booster.cleaner.model.event;

import com.norroto.antivirus.booster.cleaner.model.pojo.ItemRecord;

/**
 * Holds a copy of the given record.
 */
public class HeavyNetworkUseEvent {
    public ItemRecord item;

    public HeavyNetworkUseEvent(ItemRecord item) {
        // Stores a new ItemRecord built from the argument, not the argument itself.
        this.item = new ItemRecord(item);
    }
}
