package com.norroto.antivirus.booster.cleaner.model.event;

/**
 * Posted after an app has been added to the locked apps.
 */
public class LockerAppChangedEvent {
}
