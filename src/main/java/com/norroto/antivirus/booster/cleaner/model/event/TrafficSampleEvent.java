/*
 * Carries one TrafficSummary, kept as the same reference passed in.
 */
package com.norroto.antivirus.booster.cleaner.model.event;

import com.norroto.antivirus.booster.cleaner.model.pojo.TrafficSummary;

public class TrafficSampleEvent {
    public TrafficSummary item;

    public TrafficSampleEvent(TrafficSummary item) {
        this.item = item;
    }
}
