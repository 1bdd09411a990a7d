package com.norroto.antivirus.booster.cleaner.model.event;

/**
 * The new foreground package and the one before it, stored as passed, with no checks.
 */
public class ForegroundAppChangedEvent {
    public String packageName;
    public String previousPackageName;
    public ForegroundAppChangedEvent(String packageName, String previousPackageName) {
        this.packageName = packageName;
        this.previousPackageName = previousPackageName;
    }
}
