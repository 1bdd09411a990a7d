package com.norroto.antivirus.booster.cleaner.model.event;

/**
 * Posted by the background worker at start and hourly: the daily check (ActiveNotificationScheduler).
 */
public class RoutineCheckEvent {
}
