/*
 * Serializable row holding a name, download and upload speeds, and a selection flag.
 */
package com.norroto.antivirus.booster.cleaner.model.pojo;

import java.io.Serializable;

public class ItemRecord implements Serializable {

    public ItemRecord(String name, long downSpeed, long upSpeed) {

        this.name = name;
        this.downSpeed = downSpeed;
        this.upSpeed = upSpeed;
        this.selected = false;
    }

    /**
     * Copies all four fields, the selection state included, while the other constructor always
     * starts unselected.
     */
    public ItemRecord(ItemRecord o) {
        this.name = o.name;
        this.downSpeed = o.downSpeed;
        this.upSpeed = o.upSpeed;
        this.selected = o.selected;
    }

    public String name;
    public long downSpeed;
    public long upSpeed;
    public boolean selected;
}
