package com.norroto.antivirus.booster.cleaner.model.pojo;

import android.graphics.drawable.Drawable;

/**
 * A running app's process: its memory in bytes, CPU share in percent and process id. Plain
 * holder; every field stays at its default until a caller sets it.
 */
public class AppInfo {
    public String processName;
    public long memorySize;
    public int cpuPercent;
    public Drawable icon;
    public int pid;
    public String appName;
}
