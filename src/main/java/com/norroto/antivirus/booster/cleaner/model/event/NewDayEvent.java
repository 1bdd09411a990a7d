package com.norroto.antivirus.booster.cleaner.model.event;

/**
 * Posted by DateManager when the day of the year has changed.
 */
public class NewDayEvent {
}
