package com.norroto.antivirus.booster.cleaner.model.event;

/**
 * Mutable holder for one name, null until a caller assigns it.
 */
public class NameHolder {
    public String name;
}
