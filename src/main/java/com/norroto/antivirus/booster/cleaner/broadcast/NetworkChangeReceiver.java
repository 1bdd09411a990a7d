/*
 * Turns connectivity-change broadcasts into NetworkInfoHolder events on the default EventBus. The
 * active network type and the current Wi-Fi SSID are read for every broadcast, before the action
 * is checked. Only the CONNECTED state puts them into the event. CONNECTING, SCANNING and any
 * unlisted state post a state label with no name, NetworkUtil.TYPE_NONE and null info, while
 * OBTAINING_IPADDR posts nothing.
 */
package com.norroto.antivirus.booster.cleaner.broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;

import com.norroto.antivirus.booster.cleaner.activity.NetworkStatusActivity;
import com.norroto.antivirus.booster.cleaner.model.event.NetworkInfoHolder;
import com.norroto.antivirus.booster.cleaner.util.NetworkUtil;

import de.greenrobot.event.EventBus;

/**
 * 网络连接变化通知
 */
public class NetworkChangeReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent arg) {
        String action = arg.getAction();
        ConnectivityManager cm = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        // The type comes from the currently active network, which can differ from the network
        // described in the broadcast extra.
        int networkType = NetworkUtil.getNetWorkType(info);
        WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        // The SSID is read from the Wi-Fi connection even when Wi-Fi is not the active network,
        // then reformatted by NetworkStatusActivity.extractSSIDString.
        String wifiName = NetworkStatusActivity.extractSSIDString(wifiManager.getConnectionInfo().getSSID());

        if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
            // The state switched on comes from the broadcast's own NetworkInfo extra, not from the
            // active network queried above.
            NetworkInfo netInfo = arg.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
            NetworkInfo.DetailedState state = netInfo.getDetailedState();
            switch (state) {
                case CONNECTED:
                    EventBus.getDefault().post(new NetworkInfoHolder("connected", wifiName, networkType, netInfo));

                    break;
                case CONNECTING:
                    EventBus.getDefault().post(new NetworkInfoHolder("connecting", null, NetworkUtil.TYPE_NONE, null));

                    break;
                case SCANNING:
                    // Subscribers that compare this label must use the exact spelling "scaning".
                    EventBus.getDefault().post(new NetworkInfoHolder("scaning", null, NetworkUtil.TYPE_NONE, null));

                    break;
                // This intermediate state deliberately posts no event, so subscribers keep the
                // previous state.
                case OBTAINING_IPADDR:

                    break;
                default:
                    EventBus.getDefault().post(new NetworkInfoHolder("default", null, NetworkUtil.TYPE_NONE, null));

                    break;
            }

        }
    }
}
