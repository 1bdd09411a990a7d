/*
 * Opens BoostResultActivity when the toolbar boost broadcast arrives, with a fixed toolbar source
 * label and the back-to-main flag. The tap time is stored under "toolbar_boost_action_time" before
 * the activity starts, and SystemUtils.dismissSystemBar then runs.
 */
package com.norroto.antivirus.booster.cleaner.broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.norroto.antivirus.booster.cleaner.activity.BoostResultActivity;
import com.norroto.antivirus.booster.cleaner.manager.Prefs;
import com.norroto.antivirus.booster.cleaner.util.SystemUtils;
import com.norroto.antivirus.booster.cleaner.util.IntentUtil;

public class BoostActionReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Intent i = IntentUtil.createActivityStartIntent(context, BoostResultActivity.class);
        // Starting an activity from a receiver Context needs NEW_TASK.
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        i.putExtra("parent_type", "加速页面" + "-工具栏");

        i.putExtra("back_to_main", true);

        Prefs.setLong("toolbar_boost_action_time", System.currentTimeMillis());

        context.startActivity(i);
        SystemUtils.dismissSystemBar();
    }
}
