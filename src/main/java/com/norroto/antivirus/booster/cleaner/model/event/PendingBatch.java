/*
 * Groups a priority, a list of f items and an a_2 handler. The constructor replaces the default
 * empty list with the passed reference, so passing null leaves items null.
 */
package com.norroto.antivirus.booster.cleaner.model.event;

import java.util.ArrayList;
import java.util.List;

public class PendingBatch {

    public int priority;

    public List<com.c.a.b.f> items = new ArrayList<>();

    public com.c.a.a.a_2 handler;

    public PendingBatch(int priority, List<com.c.a.b.f> items,
                        com.c.a.a.a_2 handler) {
        this.priority = priority;
        this.items = items;
        this.handler = handler;
    }
}
