package com.norroto.antivirus.booster.cleaner.broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.norroto.antivirus.booster.cleaner.manager.AppListManager;
import com.norroto.antivirus.booster.cleaner.model.event.NameHolder;
import com.norroto.antivirus.booster.cleaner.model.event.TextHolder;

import de.greenrobot.event.EventBus;

public class PackageChangeReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (Intent.ACTION_PACKAGE_REMOVED.equals(intent.getAction())) {
            String textStr = intent.getDataString();
            String names[] = textStr.split(":");
            textStr = names[1];

            AppListManager.getInstance().removePackageInfo(textStr);

            TextHolder holder = new TextHolder();
            holder.text = textStr;
            EventBus.getDefault().post(holder);
        }

        if (Intent.ACTION_PACKAGE_ADDED.equals(intent.getAction())) {
            String textStr = intent.getDataString();
            String names[] = textStr.split(":");
            textStr = names[1];

            NameHolder nameHolder = new NameHolder();
            nameHolder.name = textStr;
            AppListManager.getInstance().addPackageInfo(context, nameHolder.name);

            EventBus.getDefault().post(nameHolder);
        }
    }

}
