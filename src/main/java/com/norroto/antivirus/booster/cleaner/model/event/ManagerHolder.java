/*
 * Holds the c_2 instance given to the constructor and returns that same reference from getManager.
 */
package com.norroto.antivirus.booster.cleaner.model.event;

public class ManagerHolder {
    private com.b.a.a.c_2 manager;

    public ManagerHolder(com.b.a.a.c_2 manager) {
        this.manager = manager;
    }

    public com.b.a.a.c_2 getManager() {
        return manager;
    }
}
