// Stand-in for the app-protect SDK, which no registry serves (plain stand-in): it keeps the lists
// and the callback it is given at init and does nothing else.
package com.protect.sdk;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class ProtectManager {
    private static ProtectManager instance;

    private final Context context;
    private final List<String> whiteList = new ArrayList<String>();
    private final List<String> protectList = new ArrayList<String>();
    private ProtectCallback callback;

    private ProtectManager(Context context) {
        this.context = context;
    }

    public static synchronized ProtectManager getInstance(Context context) {
        if (instance == null) {
            instance = new ProtectManager(context.getApplicationContext() != null ? context.getApplicationContext() : context);
        }
        return instance;
    }

    public synchronized void init(Collection<String> whiteList, Collection<String> protectList, ProtectCallback callback) {
        this.whiteList.clear();
        if (whiteList != null) {
            this.whiteList.addAll(whiteList);
        }
        this.protectList.clear();
        if (protectList != null) {
            this.protectList.addAll(protectList);
        }
        this.callback = callback;
    }

    public synchronized List<String> getWhiteList() {
        return new ArrayList<String>(whiteList);
    }

    public synchronized List<String> getProtectList() {
        return new ArrayList<String>(protectList);
    }

    public synchronized ProtectCallback getCallback() {
        return callback;
    }
}
