package com.norroto.antivirus.booster.cleaner.model.event;

/**
 * Posted when the screen comes on again: traffic sampling gets its period back.
 */
public class RecoverSampleEvent {
}
