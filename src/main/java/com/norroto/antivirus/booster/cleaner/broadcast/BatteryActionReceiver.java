/*
 * Opens BatterySaveActivity when the toolbar battery broadcast arrives. The activity is marked to
 * go back to the main screen and tagged with a fixed toolbar source label. The tap time is stored
 * under "toolbar_battery_action_time" before the activity starts, and SystemUtils.dismissSystemBar
 * then closes the system bar.
 */
package com.norroto.antivirus.booster.cleaner.broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.norroto.antivirus.booster.cleaner.activity.BatterySaveActivity;
import com.norroto.antivirus.booster.cleaner.manager.Prefs;
import com.norroto.antivirus.booster.cleaner.util.SystemUtils;
import com.norroto.antivirus.booster.cleaner.util.IntentUtil;

public class BatteryActionReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Intent i = IntentUtil.createActivityStartIntent(context, BatterySaveActivity.class);
        // NEW_TASK is required because a receiver's Context is not an Activity.
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        i.putExtra("back_to_main", true);
        i.putExtra("parent_type", "省电页面" + "-工具栏");

        Prefs.setLong("toolbar_battery_action_time", System.currentTimeMillis());

        context.startActivity(i);
        SystemUtils.dismissSystemBar();
    }
}
