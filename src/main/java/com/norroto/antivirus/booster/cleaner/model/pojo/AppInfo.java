package com.norroto.antivirus.booster.cleaner.model.pojo;

import android.graphics.drawable.Drawable;

/**
 * Plain holder; every field stays at its default until a caller sets it.
 */
public class AppInfo {
    public String label;
    public long installTime;
    public int uid;
    public Drawable icon;
    public int versionCode;
    public String packageName;
}
