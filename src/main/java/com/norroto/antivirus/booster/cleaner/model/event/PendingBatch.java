package com.norroto.antivirus.booster.cleaner.model.event;

import java.util.ArrayList;
import java.util.List;

public class PendingBatch {

    public int priority;

    // shared by all instances; each new batch replaces it
    public static List<com.c.a.b.f> items = new ArrayList<>();

    public com.c.a.a.a_2 handler;

    public PendingBatch(int priority, List<com.c.a.b.f> items,
                        com.c.a.a.a_2 handler) {
        this.priority = priority;
        // Assigns the static list, so every earlier instance now sees these items.
        PendingBatch.items = items;
        this.handler = handler;
    }
}
