// Stand-in for the keep-alive daemon library's client, which no registry serves (plain stand-in):
// it keeps its configuration and starts no native watchdog.
package com.third.marsdaemon;

import android.content.Context;

public class DaemonClient {
    private final DaemonConfigurations configurations;
    private Context baseContext;

    public DaemonClient(DaemonConfigurations configurations) {
        this.configurations = configurations;
    }

    public void onAttachBaseContext(Context base) {
        this.baseContext = base;
    }

    public DaemonConfigurations getConfigurations() {
        return configurations;
    }
}
