/*
 * Static analytics entry points for sessions, plain events, events with arguments and timed
 * events; every body is empty, so each call returns at once with no effect.
 */
package com.norroto.antivirus.booster.cleaner.util;

import android.content.Context;

import java.util.Map;

public class Analytics {


    public static void initStatisticSys() {

    }

    public static void logEvent(String event) {

    }


    public static void logEvent(String event, Map args) {

    }


    public static void logEvent(String event, boolean timed) {

    }


    public static void endTimedEvent(String event) {

    }


    public static void onStartSession(Context context) {

    }


    public static void onEndSession(Context context) {

    }
}
