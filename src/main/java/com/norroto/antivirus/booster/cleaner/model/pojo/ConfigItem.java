/*
 * Serializable holder for a process's name, id and memory size; enabled defaults to true.
 */
package com.norroto.antivirus.booster.cleaner.model.pojo;

import java.io.Serializable;

public class ConfigItem implements Serializable {
    public String processName;
    public int pid;
    public long memorySize;
    public boolean enabled = true;
}
