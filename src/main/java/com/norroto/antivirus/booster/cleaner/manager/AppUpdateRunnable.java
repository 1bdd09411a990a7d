/*
 * Builds and posts the notice that an app update is available. It runs as a task that
 * NotificationHelper.sendAppUpdateNotification queues. It reads the helper's shared context and
 * notification manager and stores the time of this notice in Prefs. A tap on the notice sends a
 * broadcast that carries the update URL and the store flag from UpdateInfo; it does not open an
 * activity.
 */
package com.norroto.antivirus.booster.cleaner.manager;

import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.widget.RemoteViews;

import com.appupdate.core.model.UpdateInfo;
import com.norroto.antivirus.booster.cleaner.R;
import com.norroto.antivirus.booster.cleaner.app.ApplicationEx;
import com.norroto.antivirus.booster.cleaner.util.Analytics;
import com.norroto.antivirus.booster.cleaner.util.ResourceUtil;

/**
 * run reads helper.context and helper.notificationManager, so the helper passed in must have both
 * fields set.
 */
class AppUpdateRunnable implements Runnable {
    final NotificationHelper helper;
    final UpdateInfo updateInfo;

    AppUpdateRunnable(NotificationHelper helper, UpdateInfo updateInfo) {
        this.helper = helper;
        this.updateInfo = updateInfo;
    }

    @Override
    public void run() {
        // The check time is written before anything is built, so it is stored even if a later step
        // throws.
        Prefs.setLong("last_check_notify_time", System.currentTimeMillis());
        Intent intent = new Intent("com.norroto.antivirus.booster.cleaner.action.update");

        String url = updateInfo.getUrl();
        intent.putExtra("isGooglePlay", updateInfo.isGooglePlay());
        intent.putExtra("updateUrl", url);
        // Casting the millisecond clock to int gives a request code that changes from call to
        // call, so each notice gets its own PendingIntent and does not reuse an earlier one's
        // extras. FLAG_ONE_SHOT lets the PendingIntent fire only once.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(helper.context, (int) System.currentTimeMillis(),
                intent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);

        RemoteViews remoteView = new RemoteViews(ApplicationEx.getInstance().getPackageName(), R.layout.layout_notify_common_one_line);
        remoteView.setTextViewText(R.id.tv_notification_content,
                ResourceUtil.getString(R.string.notify_update_found_title));
        remoteView.setTextViewText(R.id.tv_action,
                ResourceUtil.getString(R.string.notification_update));
        remoteView.setImageViewResource(R.id.iv_icon, R.drawable.ic_security_center);

        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(helper.context)
                .setSmallIcon(R.drawable.ico_notify_small)
                .setAutoCancel(true).setContent(remoteView)
                .setContentIntent(pendingIntent);

        Analytics.onStartSession(ApplicationEx.getInstance());
        Analytics.logEvent("升级提示-通知栏");
        Analytics.onEndSession(ApplicationEx.getInstance());

        // Only this notice uses id 256, so a newer update notice replaces the older one and the
        // two do not stack.
        helper.notificationManager.notify(256, mBuilder.build());
    }
}
