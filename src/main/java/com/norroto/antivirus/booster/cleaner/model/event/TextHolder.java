package com.norroto.antivirus.booster.cleaner.model.event;

/**
 * Mutable holder for one string, null until a caller assigns it.
 */
public class TextHolder {
    public String text;
}
