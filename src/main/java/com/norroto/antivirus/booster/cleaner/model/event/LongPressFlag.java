package com.norroto.antivirus.booster.cleaner.model.event;

/**
 * sets longpressflag to be true or false
 */
public class LongPressFlag {

    public boolean longPress = false;

    /**
     * Returns this so the flag can be set inline when posting.
     */
    public LongPressFlag setLongPress(boolean longPress) {
        this.longPress = longPress;
        return this;
    }
}
