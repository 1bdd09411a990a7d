package com.norroto.antivirus.booster.cleaner.model.event;

/**
 * Pairs a flag with a count, and both fields stay mutable.
 */
public class FlagCountHolder {
    public boolean enabled;
    public int count;
    public FlagCountHolder(boolean enabled, int count) {
        this.enabled = enabled;
        this.count = count;
    }
}
