/*
 * Checks and requests usage-stats access for the app. isStatAccessPermissionAllow asks
 * AppOpsManager whether OPSTR_GET_USAGE_STATS is allowed for this app's uid, and with
 * checkActivity it also requires ForegroundAppMonitor to report a non-empty top activity.
 * requestStatAccessPermission runs that stricter check first and, when it fails, opens the system
 * usage access settings for result.
 */
package com.norroto.antivirus.booster.cleaner.manager;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;
import android.widget.Toast;

import com.norroto.antivirus.booster.cleaner.R;
import com.norroto.antivirus.booster.cleaner.diagnostics.Logger;
import com.norroto.antivirus.booster.cleaner.util.StringUtil;
import com.norroto.antivirus.booster.cleaner.util.ToastUtil;

public class StatAccessHelper
{
    @TargetApi(Build.VERSION_CODES.KITKAT)
    public static boolean isStatAccessPermissionAllow(Context context,boolean checkActivity)
    {
        boolean hasPermission = false;
        try
        {
            PackageManager packageManager = context.getPackageManager();
            ApplicationInfo applicationInfo = packageManager.getApplicationInfo(context.getPackageName(), 0);
            AppOpsManager appOpsManager = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
            // Only MODE_ALLOWED counts, so MODE_DEFAULT, MODE_IGNORED and MODE_ERRORED all yield
            // false.
            hasPermission = (appOpsManager.checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS,
                    applicationInfo.uid, applicationInfo.packageName) == AppOpsManager.MODE_ALLOWED);
            if(!hasPermission||!checkActivity) {
                return hasPermission;
            }
            // Even with the op allowed, an empty top-activity result is treated as no permission.
            if (StringUtil.isEmpty(ForegroundAppMonitor.getTopActivityWithoutCheckPermission(context))) {
                hasPermission=false;
            }
        } catch (Exception e)
        {
            Logger.error(e);
        }
        finally
        {
            // Returning from finally makes every exception end here after logging, including a
            // missing package from getApplicationInfo; the result is the value held so far, which
            // is false if the failure came before the op check.
            return hasPermission;
        }
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public static boolean requestStatAccessPermission(Activity activity)
    {
        // True comes back both when access is already granted and when the settings screen was
        // launched, so true alone does not mean access is granted.
        if (StatAccessHelper.isStatAccessPermissionAllow(activity,true))
        {
            return true;
        } else
        {
            Intent settingsIntent = new Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS);
            try
            {
                // The settings result comes back to this activity under request code 4096.
                activity.startActivityForResult(settingsIntent, 4096);
                return true;
            } catch (Exception e)
            {
                // Reached when no activity can handle the settings action; a long toast is shown
                // and false is returned.
                ToastUtil.showToast(R.string.system_activity_404_tips, Toast.LENGTH_LONG);
            }
        }
        return false;
    }
}
