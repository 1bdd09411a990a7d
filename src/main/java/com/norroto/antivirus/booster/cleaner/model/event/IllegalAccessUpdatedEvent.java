package com.norroto.antivirus.booster.cleaner.model.event;

/**
 * Posted by IllegalAccessDao after a new illegal-access row is saved.
 */
public class IllegalAccessUpdatedEvent {
}
