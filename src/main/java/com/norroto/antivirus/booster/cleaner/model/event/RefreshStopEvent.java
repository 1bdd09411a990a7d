package com.norroto.antivirus.booster.cleaner.model.event;

/**
 * Asks the toolbar service to pause its periodic refresh (screen off).
 */
public class RefreshStopEvent {
}
