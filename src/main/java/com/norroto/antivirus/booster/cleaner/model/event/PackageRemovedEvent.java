package com.norroto.antivirus.booster.cleaner.model.event;

/**
 * Posted by PackageChangeReceiver with the name of a removed package (null until set).
 */
public class PackageRemovedEvent {
    public String packageName;
}
