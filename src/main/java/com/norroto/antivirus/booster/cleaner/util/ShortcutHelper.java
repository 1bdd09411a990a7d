/*
 * Asks the launcher, through the install-shortcut broadcast, to add a home-screen shortcut that
 * starts one of this app's own activities, and records in Prefs that a shortcut was requested.
 */
package com.norroto.antivirus.booster.cleaner.util;

import android.content.ComponentName;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;

import com.norroto.antivirus.booster.cleaner.app.ApplicationEx;
import com.norroto.antivirus.booster.cleaner.manager.Prefs;

public class ShortcutHelper {

    public static void createShortcut(String appName, String className, int iconRes, String parent) {
        // The flag is set before the broadcast is sent, so it is true even when no launcher acts
        // on it.
        Prefs.setBoolean("shortcut_create", true);
        Intent shortcutintent = new Intent("com.android.launcher.action.INSTALL_SHORTCUT");
        shortcutintent.putExtra("android.intent.extra.shortcut.NAME", appName);
        shortcutintent.putExtra("duplicate", false);
        ComponentName comp = new ComponentName(ApplicationEx.getInstance().getPackageName(), className);
        Intent mainActivity = new Intent("android.intent.action.MAIN");
        mainActivity.setComponent(comp);
        // The parent_type extra is added only for a non-empty parent.
        if (!StringUtil.isEmpty(parent)) {
            mainActivity.putExtra("parent_type", parent);
        }
        shortcutintent.putExtra("android.intent.extra.shortcut.INTENT", mainActivity);
        // iconRes must resolve to a BitmapDrawable; any other drawable type makes this cast throw
        // ClassCastException.
        shortcutintent.putExtra("android.intent.extra.shortcut.ICON", ((BitmapDrawable) ResourceUtil.getDrawable(iconRes)).getBitmap());
        ApplicationEx.getInstance().sendBroadcast(shortcutintent);
    }

}
