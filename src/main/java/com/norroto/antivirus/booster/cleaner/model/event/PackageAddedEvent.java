package com.norroto.antivirus.booster.cleaner.model.event;

/**
 * Posted by PackageChangeReceiver with the name of a newly installed package (null until set).
 */
public class PackageAddedEvent {
    public String packageName;
}
