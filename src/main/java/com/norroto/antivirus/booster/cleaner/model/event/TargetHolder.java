package com.norroto.antivirus.booster.cleaner.model.event;

/**
 * Holds one target reference, stored exactly as it was passed.
 */
public class TargetHolder {
    public com.a.g.c_2 target;

    public TargetHolder(com.a.g.c_2 target) {
        this.target = target;
    }
}
