/*
 * Stores the update URL from the broadcast in Prefs. When "isGooglePlay" is true, it also opens
 * that URL with a browsable VIEW intent in a new task. The URL is read back from Prefs rather than
 * taken from the local variable.
 */
package com.norroto.antivirus.booster.cleaner.broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.norroto.antivirus.booster.cleaner.manager.Prefs;

public class UpdateActionReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        String updateUrl = intent.getStringExtra("updateUrl");
        boolean isGooglePlay = intent.getBooleanExtra("isGooglePlay", false);

        Prefs.setString("notification_update_url", updateUrl);
        if (isGooglePlay) {
            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(Prefs.getString("notification_update_url", "")));
            i.addCategory(Intent.CATEGORY_BROWSABLE);
            // With component and selector cleared, the target is resolved from the URI, action and
            // browsable category alone.
            i.setComponent(null);
            i.setSelector(null);
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            context.startActivity(i);
        }
    }
}
