package com.norroto.antivirus.booster.cleaner.model.event;

/**
 * Posted when the quick-charging screen is opened for a new charge or screen-off.
 */
public class ChargingScreenEvent {
}
