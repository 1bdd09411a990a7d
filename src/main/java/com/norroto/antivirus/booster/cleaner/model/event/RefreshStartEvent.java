package com.norroto.antivirus.booster.cleaner.model.event;

/**
 * Asks the toolbar service to resume its periodic refresh (screen on).
 */
public class RefreshStartEvent {
}
