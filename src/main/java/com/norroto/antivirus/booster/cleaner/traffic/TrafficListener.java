package com.norroto.antivirus.booster.cleaner.traffic;

import com.norroto.antivirus.booster.cleaner.model.pojo.TrafficSummary;

/**
 * Told of every sample a TrafficSampler takes, on the sampler's own thread.
 */
public interface TrafficListener {
    void updateData(TrafficSummary summary);
}
