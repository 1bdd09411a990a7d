package com.norroto.antivirus.booster.cleaner.model.pojo;

import java.io.Serializable;

public class ConfigItem implements Serializable {
    public String key;
    public int type;
    public long updateTime;
    /**
     * New items are enabled unless a caller sets enabled to false.
     */
    public boolean enabled = true;
}
