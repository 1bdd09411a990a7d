package com.norroto.antivirus.booster.cleaner.model.event;

/**
 * Holds the total junk size in bytes, stored exactly as it was passed.
 */
public class JunkSizeHolder {
    public long junkSize;

    public JunkSizeHolder(long junkSize) {
        this.junkSize = junkSize;
    }
}
