package com.norroto.antivirus.booster.cleaner.model.event;

/**
 * Posted by ScreenStatusReceiver when the screen turns on.
 */
public class ScreenOnEvent {
}
