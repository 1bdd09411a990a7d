package com.norroto.antivirus.booster.cleaner.model.event;

import android.view.View;

/**
 * Asks the lock screen to send the password recovery mail; holds the view that was tapped.
 */
public class RecoveryMailEvent {
    public View view;

    /**
     * Stores the given view as passed. Null is not rejected.
     */
    public RecoveryMailEvent(View view) {
        this.view = view;
    }
}
