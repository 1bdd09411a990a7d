package com.norroto.antivirus.booster.cleaner.model.event;

/**
 * Posted after the last installed package of the app locker list has been parsed.
 */
public class AppParseFinishedEvent {
}
