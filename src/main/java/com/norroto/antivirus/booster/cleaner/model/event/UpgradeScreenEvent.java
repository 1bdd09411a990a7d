/*
 * Empty marker; handlers respond to the type only.
 */
package com.norroto.antivirus.booster.cleaner.model.event;

public class UpgradeScreenEvent {
}
