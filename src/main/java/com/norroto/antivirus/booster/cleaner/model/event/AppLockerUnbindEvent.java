package com.norroto.antivirus.booster.cleaner.model.event;

/**
 * Asks the foreground monitor to stop polling until the next AppLockerBindEvent.
 */
public class AppLockerUnbindEvent {
}
