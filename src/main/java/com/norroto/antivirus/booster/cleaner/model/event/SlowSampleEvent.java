package com.norroto.antivirus.booster.cleaner.model.event;

/**
 * Posted when the screen goes off: traffic sampling slows down.
 */
public class SlowSampleEvent {
}
