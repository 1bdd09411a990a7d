/*
 * Registers the app's broadcast receivers for screen, package, battery, connectivity and home-key
 * events against the application context when the singleton is first created. It unregisters all
 * of them when the application reports it is closing. Battery broadcasts become BatteryState
 * events on the EventBus; the other receivers are separate classes. The constructor both
 * subscribes to the app close callback and registers, so the first getInstance call is what starts
 * listening.
 */
package com.norroto.antivirus.booster.cleaner.manager;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.BatteryManager;

import com.norroto.antivirus.booster.cleaner.app.ApplicationEx;
import com.norroto.antivirus.booster.cleaner.broadcast.HomeWatcherReceiver;
import com.norroto.antivirus.booster.cleaner.broadcast.PackageChangeReceiver;
import com.norroto.antivirus.booster.cleaner.broadcast.ScreenStatusReceiver;
import com.norroto.antivirus.booster.cleaner.broadcast.WifiConnectionReceiver;
import com.norroto.antivirus.booster.cleaner.model.event.BatteryState;
import de.greenrobot.event.EventBus;

public class ReceiverManager implements ApplicationEx.AppCloseListener {

    private ScreenStatusReceiver screenReceiver;
    private PackageChangeReceiver packageReceiver;
    private BroadcastReceiver batteryReceiver;
    private WifiConnectionReceiver connectivityReceiver;
    private HomeWatcherReceiver homeWatcherReceiver;

    private static ReceiverManager instance = null;


    public static ReceiverManager getInstance() {
        if (instance == null) {
            synchronized (ReceiverManager.class) {
                if (instance == null) {
                    instance = new ReceiverManager();
                }
            }
        }
        return instance;
    }

    @Override
    public void onAppClose() {
        // Android throws IllegalArgumentException when unregistering a receiver that is not
        // registered, so this works only once for each run of registerReceivers.
        ApplicationEx.getInstance().unregisterReceiver(screenReceiver);
        ApplicationEx.getInstance().unregisterReceiver(packageReceiver);
        ApplicationEx.getInstance().unregisterReceiver(batteryReceiver);
        ApplicationEx.getInstance().unregisterReceiver(connectivityReceiver);
        ApplicationEx.getInstance().unregisterReceiver(homeWatcherReceiver);
    }

    private ReceiverManager() {
        ApplicationEx.getInstance().addListener(this);
        registerReceivers();
    }


    private void registerReceivers() {
        //register screen receiver
        screenReceiver = new ScreenStatusReceiver();
        IntentFilter screenActions = new IntentFilter();
        screenActions.setPriority(90000);
        // Screen on and off broadcasts reach only receivers registered in code like this one, not
        // receivers declared in the manifest.
        screenActions.addAction(Intent.ACTION_SCREEN_ON);
        screenActions.addAction(Intent.ACTION_SCREEN_OFF);
        ApplicationEx.getInstance().registerReceiver(screenReceiver, screenActions);


        //register package change receiver
        packageReceiver = new PackageChangeReceiver();
        IntentFilter packageActions = new IntentFilter();
        packageActions.addAction("android.intent.action.PACKAGE_ADDED");
        packageActions.addAction("android.intent.action.PACKAGE_REMOVED");
        // Package added and removed broadcasts carry a package: URI as data, so without this
        // scheme the filter would match none of them.
        packageActions.addDataScheme("package");
        ApplicationEx.getInstance().registerReceiver(packageReceiver, packageActions);

        batteryReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                int voltage = intent.getIntExtra(BatteryManager.EXTRA_VOLTAGE, 0);
                int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
                // Missing extras give level and voltage 0, and status, scale and plugged -1; a
                // status of -1 matches neither charging nor full, so isCharging is false. Example:
                // level 45, scale 100, status FULL posts a state of 45 with charging true.
                int status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
                int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
                boolean isCharging = status == BatteryManager.BATTERY_STATUS_CHARGING || status == BatteryManager.BATTERY_STATUS_FULL;
                int pluggedState = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);
                EventBus.getDefault().post(new BatteryState(level, isCharging, pluggedState).setVoltage(voltage).setScale(scale));
            }
        };
        // ACTION_BATTERY_CHANGED is sticky, so registering delivers the latest battery state at
        // once and the first BatteryState event follows right after registration.
        ApplicationEx.getInstance().registerReceiver(batteryReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));

        connectivityReceiver = new WifiConnectionReceiver();
        IntentFilter connectivityActions = new IntentFilter();
        connectivityActions.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        ApplicationEx.getInstance().registerReceiver(connectivityReceiver, connectivityActions);

        homeWatcherReceiver = new HomeWatcherReceiver();
        // The home receiver supplies its own filter rather than one built here.
        ApplicationEx.getInstance().registerReceiver(homeWatcherReceiver, HomeWatcherReceiver.getHomeWatcherFilter());
    }
}
