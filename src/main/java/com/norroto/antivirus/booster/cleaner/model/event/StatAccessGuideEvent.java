package com.norroto.antivirus.booster.cleaner.model.event;

/**
 * Posted shortly after the usage access settings were opened, to show the guide to granting access.
 */
public class StatAccessGuideEvent {
}
