package com.norroto.antivirus.booster.cleaner.model.event;

/**
 * Asks the foreground monitor to resume polling if an AppLockerUnbindEvent stopped it.
 */
public class AppLockerBindEvent {
}
