package com.norroto.antivirus.booster.cleaner.model.event;

/**
 * Posted after the locker password, pattern or lock type has been saved.
 */
public class LockerConfigChangedEvent {
}
