/*
 * Turns the active network into a small type code. getNetWorkType maps the platform connection
 * type, and for cellular links getMobileType maps the radio subtype to a generation.
 * getNetWorkTypeName then turns a code into display text through NetworkTypeNames. No state is
 * kept between calls; the context only reaches the connectivity service and a string resource.
 */
package com.norroto.antivirus.booster.cleaner.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

import com.norroto.antivirus.booster.cleaner.R;

/**
 * Connection state and type. The type codes keep 1 for Wi-Fi, as ConnectivityManager.TYPE_WIFI.
 */
public class NetworkUtil {

    /**
     * TYPE_NONE has no entry in NetworkTypeNames, which is how getNetWorkTypeName falls back to
     * the disconnected text.
     */
    public static final int TYPE_NONE = 0;
    public static final int TYPE_WIFI = 1;
    public static final int TYPE_2G = 2;
    public static final int TYPE_3G = 3;
    public static final int TYPE_4G = 4;
    public static final int TYPE_5G = 5;
    public static final int TYPE_ETHERNET = 6;
    /** Any other connection (mobile of unknown generation, Bluetooth, VPN ...). */
    public static final int TYPE_MOBILE = 7;

    private static NetworkInfo activeNetwork(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing service gives null, which both callers treat as not connected.
        return cm == null ? null : cm.getActiveNetworkInfo();
    }

    public static boolean isConnected(Context context) {
        NetworkInfo info = activeNetwork(context);
        return info != null && info.isConnected();
    }

    public static boolean isConnectedWifi(Context context) {
        NetworkInfo info = activeNetwork(context);
        // Checks the platform type rather than getNetWorkType, so Ethernet or cellular never count
        // as Wi-Fi here.
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    /**
     * The type code of a network; TYPE_NONE for null or a network that is not connected.
     */
    public static int getNetWorkType(NetworkInfo info) {
        // Checked before the type, so a Wi-Fi network that is still connecting gives TYPE_NONE,
        // not TYPE_WIFI.
        if (info == null || !info.isConnected()) {
            return TYPE_NONE;
        }
        switch (info.getType()) {
            case ConnectivityManager.TYPE_WIFI:
                return TYPE_WIFI;
            case ConnectivityManager.TYPE_ETHERNET:
                return TYPE_ETHERNET;
            case ConnectivityManager.TYPE_MOBILE:
                // Cellular links are split by radio subtype; for example, subtype LTE gives
                // TYPE_4G.
                return getMobileType(info.getSubtype());
            default:
                return TYPE_MOBILE;
        }
    }

    private static int getMobileType(int subtype) {
        switch (subtype) {
            case TelephonyManager.NETWORK_TYPE_GPRS:
            case TelephonyManager.NETWORK_TYPE_EDGE:
            case TelephonyManager.NETWORK_TYPE_CDMA:
            case TelephonyManager.NETWORK_TYPE_1xRTT:
            case TelephonyManager.NETWORK_TYPE_IDEN:
            case TelephonyManager.NETWORK_TYPE_GSM:
                return TYPE_2G;
            case TelephonyManager.NETWORK_TYPE_UMTS:
            case TelephonyManager.NETWORK_TYPE_EVDO_0:
            case TelephonyManager.NETWORK_TYPE_EVDO_A:
            case TelephonyManager.NETWORK_TYPE_HSDPA:
            case TelephonyManager.NETWORK_TYPE_HSUPA:
            case TelephonyManager.NETWORK_TYPE_HSPA:
            case TelephonyManager.NETWORK_TYPE_EVDO_B:
            case TelephonyManager.NETWORK_TYPE_EHRPD:
            case TelephonyManager.NETWORK_TYPE_HSPAP:
            case TelephonyManager.NETWORK_TYPE_TD_SCDMA:
                return TYPE_3G;
            case TelephonyManager.NETWORK_TYPE_LTE:
            // IWLAN, data carried over Wi-Fi, is grouped with LTE as 4G.
            case TelephonyManager.NETWORK_TYPE_IWLAN:
                return TYPE_4G;
            case TelephonyManager.NETWORK_TYPE_NR:
                return TYPE_5G;
            // Unknown subtypes fall back to TYPE_MOBILE, which has a name, so they show as
            // "Mobile" rather than disconnected.
            default:
                return TYPE_MOBILE;
        }
    }

    /**
     * The display name of a type code; the "disconnected" text for TYPE_NONE or an unknown code.
     */
    public static CharSequence getNetWorkTypeName(Context context, int type) {
        // Any code without an entry, including TYPE_NONE, gives null here.
        String name = NetworkTypeNames.names.get(type);
        return name != null ? name : context.getString(R.string.network_disconnect);
    }
}
