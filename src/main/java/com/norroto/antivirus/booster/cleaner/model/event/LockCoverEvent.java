package com.norroto.antivirus.booster.cleaner.model.event;

/**
 * Event for the app lock cover.
 */
public class LockCoverEvent {
}
