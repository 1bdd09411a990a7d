/*
 * Starts the app's three services, identified by integer types 1 to 3, when the system does not
 * already list them as running. startServiceIfNeed looks through running services for one whose
 * class matches the type and whose process name equals the app's package name. Only if none
 * matches and start is true does it build an explicit intent, copy the string extras and start the
 * service. startAllServiceIfNeed does this for every registered type, without extras.
 */
package com.norroto.antivirus.booster.cleaner.manager;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.util.SparseArray;

import com.norroto.antivirus.booster.cleaner.service.ForegroundToolBarService;
import com.norroto.antivirus.booster.cleaner.service.LionWorkService;

import java.util.List;
import java.util.Map;

import thirdparty.daemon.RemoteService;

public class ServiceLauncher {
    private static SparseArray<String> serviceNames = new SparseArray<String>() {
        {
            put(1, LionWorkService.class.getName());
            put(2, ForegroundToolBarService.class.getName());
            put(3, RemoteService.class.getName());
        }
    };

    public static void startAllServiceIfNeed(Context context) {
        for (int i = 0; i < serviceNames.size(); i++) {
            startServiceIfNeed(context, serviceNames.keyAt(i), null);
        }
    }

    public static boolean startServiceIfNeed(Context context, int type, Map<String, String> extras) {
        return startServiceIfNeed(context, type, extras, true);
    }

    public static boolean startServiceIfNeed(Context context, int type, Map<String, String> extras, boolean start) {
        boolean started = false;
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningServiceInfo> services = am.getRunningServices(Integer.MAX_VALUE);
        // An unknown type yields an empty class name, which matches no service, and no switch case
        // then builds an intent, so nothing starts and false is returned.
        String className = serviceNames.get(type, "");
        for (ActivityManager.RunningServiceInfo info : services) {
            // A service of the same class running under a different process name does not count as
            // running here.
            if (info.process.equals(context.getPackageName()) && info.service.getClassName().equals(className)) {
                started = true;
                break;
            }
        }
        if (!started && start) {
            Intent serviceIntent = null;
            switch (type) {
                case 1: {
                    serviceIntent = new Intent(context, LionWorkService.class);
                    break;
                }
                case 2: {
                    serviceIntent = new Intent(context, ForegroundToolBarService.class);
                    break;
                }
                case 3: {
                    serviceIntent = new Intent(context, RemoteService.class);
                    break;
                }
            }
            if (serviceIntent != null) {
                if (extras != null) {
                    for (Map.Entry<String, String> entry : extras.entrySet()) {
                        serviceIntent.putExtra(entry.getKey(), entry.getValue());
                    }
                }
                context.startService(serviceIntent);
            }
        }
        // Returns whether the service was already running, not whether it was started now, so a
        // fresh start returns false; with start false the call only checks.
        return started;
    }
}
