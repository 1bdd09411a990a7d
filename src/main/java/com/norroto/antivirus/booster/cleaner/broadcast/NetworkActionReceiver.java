/*
 * Opens NetworkStatusActivity in a new task when the toolbar network broadcast arrives, flagged to
 * go back to the main screen and tagged with a toolbar source label, then calls
 * SystemUtils.dismissSystemBar. No tap time is stored in Prefs.
 */
package com.norroto.antivirus.booster.cleaner.broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.norroto.antivirus.booster.cleaner.activity.NetworkStatusActivity;
import com.norroto.antivirus.booster.cleaner.util.SystemUtils;
import com.norroto.antivirus.booster.cleaner.util.IntentUtil;

public class NetworkActionReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Intent i = IntentUtil.createActivityStartIntent(context, NetworkStatusActivity.class);
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        i.putExtra("back_to_main", true);
        i.putExtra("parent_type", "实时网速页面" + "-工具栏");

        context.startActivity(i);
        SystemUtils.dismissSystemBar();
    }
}
