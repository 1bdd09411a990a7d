/*
 * Handles connectivity broadcasts. When the broadcast's network is connected and the active
 * network is Wi-Fi, it asks ScanDataCache whether the access point's BSSID has already been
 * checked. If it has not, it posts a Wi-Fi security check notification naming the SSID. Every
 * other state posts nothing.
 */
package com.norroto.antivirus.booster.cleaner.broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;

import com.norroto.antivirus.booster.cleaner.diagnostics.Logger;
import com.norroto.antivirus.booster.cleaner.manager.NotificationHelper;
import com.norroto.antivirus.booster.cleaner.manager.ScanDataCache;
import com.norroto.antivirus.booster.cleaner.util.NetworkUtil;

public class WifiConnectionReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent arg) {
        String action = arg.getAction();
        ConnectivityManager cm = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        // The type is taken from the active network, not from the broadcast extra.
        int networkType = NetworkUtil.getNetWorkType(info);
        WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);

        if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
            //get status change
            NetworkInfo netInfo = arg.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
            // All three conditions must hold: state CONNECTED, isConnected, and the active network
            // type being Wi-Fi per NetworkUtil. A connection over mobile data therefore triggers
            // no notice.
            if (netInfo.getDetailedState() == android.net.NetworkInfo.DetailedState.CONNECTED
                    && netInfo.isConnected()
                    && networkType == NetworkUtil.TYPE_WIFI) {

                // The BSSID identifies the access point, so two networks that share an SSID are
                // looked up separately.
                String bssid = wifiManager.getConnectionInfo().getBSSID();
                Logger.d("wifi", "bssid: " + bssid);
                // A network not checked before gets the Wi-Fi security check notice.
                if (!ScanDataCache.getInstance().isCheckedWifi(bssid)) {
                    // The SSID is fetched again from getConnectionInfo. This receiver only reads
                    // the checked state and does not record the BSSID itself.
                    NotificationHelper.getInstance().sendWifiSecurityCheckNotification(wifiManager.getConnectionInfo().getSSID());
                }
            }
        }
    }

}
