package com.norroto.antivirus.booster.cleaner.model.event;

/**
 * Posted after the locked-app list changed.
 */
public class LockerAppChangedEvent {
}
