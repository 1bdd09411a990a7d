/*
 * Holds a list of paths and an enabled flag; the one-argument constructor sets enabled to true.
 */
package com.norroto.antivirus.booster.cleaner.model.event;

import java.util.ArrayList;

public class StringListHolder {
    public ArrayList<String> paths;
    public boolean enabled;

    public StringListHolder(ArrayList<String> paths) {
        this.paths = paths;
        this.enabled = true;
    }

    public StringListHolder(ArrayList<String> paths, boolean enabled) {
        this.paths = paths;
        this.enabled = enabled;
    }
}
