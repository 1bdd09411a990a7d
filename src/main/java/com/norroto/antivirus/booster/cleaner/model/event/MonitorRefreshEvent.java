package com.norroto.antivirus.booster.cleaner.model.event;

/**
 * Asks the foreground monitor to check again whether it should poll (password, usage access, locked apps).
 */
public class MonitorRefreshEvent {
}
