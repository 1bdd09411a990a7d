package com.norroto.antivirus.booster.cleaner.model.event;

/**
 * Holds one long timestamp, stored exactly as it was passed.
 */
public class TimestampHolder {
    public long timestamp;

    public TimestampHolder(long timestamp) {
        this.timestamp = timestamp;
    }
}
