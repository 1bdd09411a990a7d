package com.norroto.antivirus.booster.cleaner.model.event;

import android.view.View;

/**
 * Holds a reference to a view.
 */
public class ViewHolder {
    public View view;

    /**
     * Stores the given view as passed. Null is not rejected.
     */
    public ViewHolder(View view) {
        this.view = view;
    }
}
