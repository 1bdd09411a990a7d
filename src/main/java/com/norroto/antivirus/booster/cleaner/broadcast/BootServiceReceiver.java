/*
 * Asks ServiceLauncher to start the app's services where needed, for every broadcast this receiver
 * gets; the action is not checked.
 */
package com.norroto.antivirus.booster.cleaner.broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.norroto.antivirus.booster.cleaner.manager.ServiceLauncher;

public class BootServiceReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        ServiceLauncher.startAllServiceIfNeed(context);
    }

}
