/*
 * Opens JunkCleanActivity when the toolbar clean broadcast arrives, with a fixed toolbar source
 * label and the back-to-main flag. The tap time is stored under "toolbar_clean_action_time" before
 * the activity starts, and SystemUtils.dismissSystemBar then runs.
 */
package com.norroto.antivirus.booster.cleaner.broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.norroto.antivirus.booster.cleaner.activity.JunkCleanActivity;
import com.norroto.antivirus.booster.cleaner.manager.Prefs;
import com.norroto.antivirus.booster.cleaner.util.SystemUtils;
import com.norroto.antivirus.booster.cleaner.util.IntentUtil;

public class CleanActionReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Intent i = IntentUtil.createActivityStartIntent(context, JunkCleanActivity.class);
        // NEW_TASK is required because a receiver's Context is not an Activity.
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        i.putExtra("parent_type", "垃圾清理" + "-工具栏");

        Prefs.setLong("toolbar_clean_action_time", System.currentTimeMillis());
        i.putExtra("back_to_main", true);

        context.startActivity(i);
        SystemUtils.dismissSystemBar();
    }

}
