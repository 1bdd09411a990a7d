package com.norroto.antivirus.booster.cleaner.model.event;

/**
 * Two public mutable strings, stored as passed, with no checks.
 */
public class StringPair {
    public String first;
    public String second;
    public StringPair(String first, String second) {
        this.first = first;
        this.second = second;
    }
}
