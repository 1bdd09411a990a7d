/*
 * Decides from day-stamped timestamps in Prefs whether a hot dot should appear and which feature
 * code it stands for, and builds the intent to MainActivity with a jump_target extra.
 * shouldShowHotDot allows at most one dot per day, only between 13:00 and 22:00, and only while
 * some daily task is still undone; getHotDotFeature picks the code. setLastHotDotInfo stores that
 * code and the show time, and resetHotDotInfo clears the code only for a matching feature.
 * getHotDotFeaturePageInfo maps the stored code to a page index, so these methods share the
 * last_hot_dot_feature and last_show_hot_dot_time keys.
 */
package com.norroto.antivirus.booster.cleaner.manager;

import android.content.Context;
import android.content.Intent;

import com.norroto.antivirus.booster.cleaner.activity.MainActivity;
import com.norroto.antivirus.booster.cleaner.app.ApplicationEx;
import com.norroto.antivirus.booster.cleaner.diagnostics.Logger;
import com.norroto.antivirus.booster.cleaner.model.dao.SecurityProblemDao;
import com.norroto.antivirus.booster.cleaner.util.DateUtil;
import com.norroto.antivirus.booster.cleaner.util.IntentUtil;

import thirdparty.badge.ApplyCounter;

public class HotDotHelper
{
    public static Intent getBackDestIntent(Context context)
    {
        Intent intent = IntentUtil.createActivityStartIntent(context, MainActivity.class);
        // Checks run in priority order: an undone junk clean today gives 0 even if the scan is
        // also undone, an undone scan alone gives 2, and 1 is used only when both were done today.
        if (! DateUtil.isToday(Prefs.getLong("last_junk_clean", 0)))
        {
            intent.putExtra("jump_target", 0);
        } else if (! DateUtil.isToday(Prefs.getLong("last_security_scan", 0)))
        {
            intent.putExtra("jump_target", 2);
        } else
        {
            intent.putExtra("jump_target", 1);
        }
        return intent;
    }

    public static boolean shouldShowHotDot()
    {
        boolean show = false;
        // last_show_hot_dot_time is written by setLastHotDotInfo, so once a dot has been recorded
        // today this returns false until the day changes.
        if (! DateUtil.isToday(Prefs.getLong("last_show_hot_dot_time", 0)))
        {
            long zeroTime = DateUtil.getTodayZeroTime();
            // The window runs from 13:00 to 22:00 inclusive, as offsets from today's midnight: 13
            // * 3600 * 1000 = 46,800,000 ms and 22 * 3600 * 1000 = 79,200,000 ms, both within int
            // range before being added to the long.
            if (System.currentTimeMillis() >= zeroTime + 13 * 3600 * 1000 &&
                    System.currentTimeMillis() <= zeroTime + 22 * 3600 * 1000)
            {

                boolean junkCleanDone = DateUtil.isToday(Prefs.getLong("last_junk_clean", 0));
                boolean boostDone = DateUtil.isToday(Prefs.getLong("last_boost_time", 0));
                boolean savingBatteryDone = DateUtil.isToday(Prefs.getLong("last_battery_save", 0));
                boolean mobileCoolerDone = DateUtil.isToday(Prefs.getLong("last_cooler_time", 0));
                boolean securityScanDone = DateUtil.isToday(Prefs.getLong("last_security_scan", 0));
                // Any one of the five tasks left undone today is enough, and show stays false only
                // when all five timestamps fall on today.
                if ((! junkCleanDone) || (! boostDone) || (! savingBatteryDone) || (! mobileCoolerDone) || (! securityScanDone))
                {
                    show = true;
                }
            }
        }
        return show;
    }

    public static int getHotDotFeature()
    {
        int hotDotFeature = 0;
        // Either a full or a half junk clean today counts as cleaned; without one, the result is 1
        // whatever the scan state.
        if (DateUtil.isToday(Prefs.getLong("last_junk_clean", 0)) ||
                DateUtil.isToday(Prefs.getLong("last_half_junk_clean", 0)))
        {
            // After cleaning, 16 is chosen only when no unhandled problems remain and no scan ran
            // today; every other case returns 0.
            if (SecurityProblemDao.getUnHandleProblem().size() == 0 &&
                    (! DateUtil.isToday(Prefs.getLong("last_security_scan", 0))))
            {
                hotDotFeature = 16;
            }
        } else
        {
            hotDotFeature = 1;
        }
        return hotDotFeature;
    }

    public static void resetHotDotInfo(int feature)
    {
        int lastHotDotFeature = Prefs.getInt("last_hot_dot_feature", 0);
        // Clearing only on a match means a reset for a different feature leaves the stored code
        // and the count untouched.
        if (lastHotDotFeature == feature)
        {
            Prefs.setInt("last_hot_dot_feature", 0);
            ApplyCounter.applyCount(ApplicationEx.getInstance(), 0);
            Logger.debug("hotDot", "resetHotDotInfo: " + feature);
        }
    }

    public static void setLastHotDotInfo(int feature)
    {
        // Prefs are written only when applyCount returns true, so after a failure
        // last_show_hot_dot_time stays old and shouldShowHotDot can allow another try the same
        // day.
        if (ApplyCounter.applyCount(ApplicationEx.getInstance(), 1))
        {
            Prefs.setLong("last_show_hot_dot_time", System.currentTimeMillis());
            Prefs.setInt("last_hot_dot_feature", feature);
            Logger.debug("hotDot", "setLastHotDotInfo: " + feature);
        }else
        {
            Logger.debug("hotDot", "setLastHotDotInfo failed: " + feature);
        }
    }

    public static int getHotDotFeaturePageInfo()
    {
        int info = 0;
        int lastHotDotFeature = Prefs.getInt("last_hot_dot_feature", 0);
        // Stored codes 1, 2 and 16 map to pages 0, 1 and 2; 0 after a reset, or any other value,
        // falls back to default_show_page, which itself defaults to 1.
        if (1 == lastHotDotFeature)
        {
            info = 0;
        } else if (2 == lastHotDotFeature)
        {
            info = 1;
        } else if (16 == lastHotDotFeature)
        {
            info = 2;
        } else
        {
            info = Prefs.getInt("default_show_page", 1);
        }

        return info;
    }
}
