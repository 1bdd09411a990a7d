/*
 * Parses the install referrer delivered by the Play Store broadcast and stores selected parameters
 * in Prefs. The "referrer" extra is URL-decoded, split on "&" into pairs and each pair on "=" into
 * key and value. A "channel" key stores its value plus the whole decoded referrer, a "sub_ch" key
 * stores its value, and "utm_source" is only logged. Any exception ends processing silently.
 */
package com.norroto.antivirus.booster.cleaner.broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.norroto.antivirus.booster.cleaner.diagnostics.Logger;
import com.norroto.antivirus.booster.cleaner.manager.Prefs;

import java.net.URLDecoder;

public class InstallRefererReceiver extends BroadcastReceiver {

    private static final String TAG = "InstallRefererReceiver";

    private static final String APP_INSTALL_REFERRER = "com.android.vending.INSTALL_REFERRER";

    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            if (!intent.getAction().equals(APP_INSTALL_REFERRER)) {
                return;
            }

            if (intent.hasExtra("referrer")) {
                Logger.d(TAG, "Install:" + intent.getStringExtra("referrer"));
                // Decoding happens before splitting, so encoded separators become real ones; for
                // example "channel%3Dx%26sub_ch%3Dy" yields the two pairs channel=x and sub_ch=y.
                String referral = URLDecoder.decode(intent.getStringExtra("referrer"), "UTF-8");

                String[] params = referral.split("&");

                String utmSource = "";
                String subCh = "";
                String googleChannel = "";

                for (String param : params) {
                    String[] paramPair = param.split("=");
                    // Pairs with no value such as "foo" or "foo=" are skipped, because
                    // String.split drops trailing empty strings. A value containing "=" keeps only
                    // its first piece, so "a=b=c" stores "b".
                    if (paramPair.length < 2) {
                        continue;
                    }

                    if (paramPair[0].equals("utm_source")) {
                        utmSource = paramPair[1];
                    } else if (paramPair[0].equals("channel")) {
                        googleChannel = paramPair[1];
                        // Writes happen inside the loop, so a repeated key overwrites the earlier
                        // value and the last one wins.
                        Prefs.setString("channel", googleChannel);
                        Prefs.setString("referrer", referral);
                    } else if (paramPair[0].equals("sub_ch")) {
                        subCh = paramPair[1];
                        Prefs.setString("sub_ch", subCh);
                    }
                }

                Logger.d(TAG, String.format("Install(%s)", utmSource));
            }
        } catch (Exception e) {
            // do nothing
        }
    }

}
