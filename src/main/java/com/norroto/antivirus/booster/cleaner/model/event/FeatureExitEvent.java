package com.norroto.antivirus.booster.cleaner.model.event;

/**
 * Posted when a feature screen opened from a result page is left: cancelled is true for a back
 * press, false when the feature reached its own result. feature is the id of FeatureFillView.
 */
public class FeatureExitEvent {
    public boolean cancelled;
    public int feature;
    public FeatureExitEvent(boolean cancelled, int feature) {
        this.cancelled = cancelled;
        this.feature = feature;
    }
}
