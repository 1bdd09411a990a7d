package com.norroto.antivirus.booster.cleaner.model.pojo;

import java.io.Serializable;

public class ItemRecord implements Serializable {

    public ItemRecord(String name, long size, long time) {

        this.name = name;
        this.size = size;
        this.time = time;
        // A new record always starts unselected.
        this.selected = false;
    }

    /**
     * The copy keeps the selection state of the source record.
     */
    public ItemRecord(ItemRecord o) {
        this.name = o.name;
        this.size = o.size;
        this.time = o.time;
        this.selected = o.selected;
    }

    public String name;
    public long size;
    public long time;
    public boolean selected;
}
