/*
 * Keeps AppListManager's package list in step with app installs and removals, and announces each
 * change on the default EventBus. The package name comes from the intent's data string, in the
 * form "package:<name>", by splitting on ":" and keeping the second piece. The list is updated
 * before each event is posted, so subscribers see the new state.
 */
package com.norroto.antivirus.booster.cleaner.broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.norroto.antivirus.booster.cleaner.manager.AppListManager;
import com.norroto.antivirus.booster.cleaner.model.event.PackageAddedEvent;
import com.norroto.antivirus.booster.cleaner.model.event.PackageRemovedEvent;

import de.greenrobot.event.EventBus;

public class PackageChangeReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (Intent.ACTION_PACKAGE_REMOVED.equals(intent.getAction())) {
            String packageName = intent.getDataString();
            String parts[] = packageName.split(":");
            // For example, "package:com.example.app" becomes "com.example.app".
            packageName = parts[1];

            AppListManager.getInstance().removePackageInfo(packageName);

            PackageRemovedEvent holder = new PackageRemovedEvent();
            holder.packageName = packageName;
            EventBus.getDefault().post(holder);
        }

        if (Intent.ACTION_PACKAGE_ADDED.equals(intent.getAction())) {
            String packageName = intent.getDataString();
            String parts[] = packageName.split(":");
            packageName = parts[1];

            // The added package's info is loaded with the receiver's context before
            // PackageAddedEvent is posted.
            PackageAddedEvent holder = new PackageAddedEvent();
            holder.packageName = packageName;
            AppListManager.getInstance().addPackageInfo(context, holder.packageName);

            EventBus.getDefault().post(holder);
        }
    }

}
