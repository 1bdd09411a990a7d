package com.norroto.antivirus.booster.cleaner.model.event;

/**
 * Posted when usage access was withdrawn in the system settings while the foreground monitor ran.
 */
public class UsagePermissionRevokedEvent {
}
