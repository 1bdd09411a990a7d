package com.norroto.antivirus.booster.cleaner.config.memory;

/**
 * Memory usage limits.
 */
public class MemoryThreshold {

    /** Used RAM from this percent up shows in the warning colour. */
    public static int usageWarningPercent = 80;
}
