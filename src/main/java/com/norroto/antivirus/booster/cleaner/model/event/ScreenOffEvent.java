package com.norroto.antivirus.booster.cleaner.model.event;

/**
 * Posted by ScreenStatusReceiver when the screen turns off.
 */
public class ScreenOffEvent {
}
