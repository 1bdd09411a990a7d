package com.norroto.antivirus.booster.cleaner.model.event;

/**
 * Posted when the screen goes off: running page animations pause.
 */
public class AnimationPauseEvent {
}
