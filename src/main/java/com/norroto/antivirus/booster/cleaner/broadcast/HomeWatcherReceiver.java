package com.norroto.antivirus.booster.cleaner.broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.norroto.antivirus.booster.cleaner.diagnostics.Logger;
import com.norroto.antivirus.booster.cleaner.model.event.LongPressFlag;

import de.greenrobot.event.EventBus;

/**
 * Watches the system's CLOSE_SYSTEM_DIALOGS broadcast (registered by ReceiverManager). A press of
 * the home key posts LongPressFlag(false), which closes the shortcut and quick-charging screens; a
 * long press (recent apps) posts LongPressFlag(true), which leaves them open.
 */
public class HomeWatcherReceiver extends BroadcastReceiver {
    private static final String TAG = "HomeWatcherReceiver";
    private static final String SYSTEM_DIALOG_REASON_KEY = "reason";
    private static final String SYSTEM_DIALOG_REASON_HOME_KEY = "homekey";
    private static final String SYSTEM_DIALOG_REASON_RECENT_APPS = "recentapps";

    public static IntentFilter getHomeWatcherFilter() {
        return new IntentFilter(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (!Intent.ACTION_CLOSE_SYSTEM_DIALOGS.equals(intent.getAction())) {
            return;
        }
        String reason = intent.getStringExtra(SYSTEM_DIALOG_REASON_KEY);
        Logger.d(TAG, "close system dialogs: " + reason);
        if (SYSTEM_DIALOG_REASON_HOME_KEY.equals(reason)) {
            EventBus.getDefault().post(new LongPressFlag().setLongPress(false));
        } else if (SYSTEM_DIALOG_REASON_RECENT_APPS.equals(reason)) {
            EventBus.getDefault().post(new LongPressFlag().setLongPress(true));
        }
    }
}
