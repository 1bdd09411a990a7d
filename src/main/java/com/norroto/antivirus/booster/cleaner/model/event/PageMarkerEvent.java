package com.norroto.antivirus.booster.cleaner.model.event;

/**
 * Never posted: gives every BasePage an onEvent method, which EventBus needs to register it.
 */
public class PageMarkerEvent {
}
