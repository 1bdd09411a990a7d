package com.norroto.antivirus.booster.cleaner.model.event;

/**
 * Posted by ServerConfigManager after a new server config was parsed and stored.
 */
public class ServerConfigUpdatedEvent {
}
