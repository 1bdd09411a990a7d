/*
 * Relays screen-on and screen-off broadcasts as ScreenOnEvent or ScreenOffEvent on the default
 * EventBus. Every receipt is logged, but other actions post nothing.
 */
package com.norroto.antivirus.booster.cleaner.broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.norroto.antivirus.booster.cleaner.diagnostics.Logger;
import com.norroto.antivirus.booster.cleaner.model.event.ScreenOffEvent;
import com.norroto.antivirus.booster.cleaner.model.event.ScreenOnEvent;

import de.greenrobot.event.EventBus;

public class ScreenStatusReceiver extends BroadcastReceiver {
    /**
     * The tag differs from the class name, so log filters must use this exact string.
     */
    private static final String TAG = "ScreenStatusChangeReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        Logger.d(TAG, "onreceive");
        String action = intent.getAction();
        if (Intent.ACTION_SCREEN_ON.equals(action)) {
            // 亮屏
            EventBus.getDefault().post(new ScreenOnEvent());
        } else if (Intent.ACTION_SCREEN_OFF.equals(action)) {
            // 灭屏
            EventBus.getDefault().post(new ScreenOffEvent());
        }

    }
}
