/*
 * Pairs a label with a Category; both fields are public and set by the constructor.
 */
package com.norroto.antivirus.booster.cleaner.model.event;

public class NotificationItem {
    public String label;
    public Category category;

    public NotificationItem(String label, Category category) {
        this.label = label;
        this.category = category;
    }

    public enum Category {
        IMPORTANT,
        SYS,
        OTHERS,
        NOTDECISION
    }
}
