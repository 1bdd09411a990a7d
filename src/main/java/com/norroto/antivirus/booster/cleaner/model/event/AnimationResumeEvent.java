package com.norroto.antivirus.booster.cleaner.model.event;

/**
 * Posted when the screen comes on again: paused page animations resume.
 */
public class AnimationResumeEvent {
}
