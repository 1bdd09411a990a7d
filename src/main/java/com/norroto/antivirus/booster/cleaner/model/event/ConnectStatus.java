/*
 * Wraps one connection outcome; the constructor always replaces the FAIL default with its
 * argument.
 */
package com.norroto.antivirus.booster.cleaner.model.event;

public class ConnectStatus {

    public ConnectResult result = ConnectResult.FAIL;

    public ConnectStatus(ConnectResult result) {
        this.result = result;
    }

    public enum ConnectResult {
        SUCCCESS,
        FAIL,
        HANGON,
        UNCONNECTED
    }
}
