package com.norroto.antivirus.booster.cleaner.util;

import android.content.res.Configuration;
import android.os.Environment;
import android.os.StatFs;
import android.util.DisplayMetrics;

import com.norroto.antivirus.booster.cleaner.app.ApplicationEx;

/**
 * Screen size and density conversions, and the sizes of internal storage (ROM) and removable
 * SD cards.
 */
public class ScreenUtils {

    private static DisplayMetrics metrics() {
        return ApplicationEx.getInstance().getResources().getDisplayMetrics();
    }

    public static int dp2Px(int dp) {
        return (int) (dp * metrics().density + 0.5f);
    }

    public static float px2Dp(float px) {
        return px / metrics().density;
    }

    public static int getScreenWidth() {
        return metrics().widthPixels;
    }

    public static int getScreenHeight() {
        return metrics().heightPixels;
    }

    public static boolean isScreenLandscape() {
        return ApplicationEx.getInstance().getResources().getConfiguration().orientation
                == Configuration.ORIENTATION_LANDSCAPE;
    }

    /**
     * Size of the data partition in bytes.
     */
    public static long getTotalRomSize() {
        try {
            StatFs statFs = new StatFs(Environment.getDataDirectory().getPath());
            return statFs.getBlockCountLong() * statFs.getBlockSizeLong();
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * Free bytes on the data partition.
     */
    public static long getAvailableRomSize() {
        try {
            StatFs statFs = new StatFs(Environment.getDataDirectory().getPath());
            return statFs.getAvailableBlocksLong() * statFs.getBlockSizeLong();
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * Total bytes of the removable SD cards; 0 when there is none.
     */
    public static long getExternalSDCardTotalSize() {
        return StorageUtil.getExternalStorageTotalSize(ApplicationEx.getInstance());
    }

    /**
     * Free bytes on the removable SD cards; 0 when there is none.
     */
    public static long getExternalSDCardFreeSize() {
        long free = 0;
        for (String path : StorageUtil.getExternalStoragePaths(ApplicationEx.getInstance())) {
            try {
                StatFs statFs = new StatFs(path);
                free += statFs.getAvailableBlocksLong() * statFs.getBlockSizeLong();
            } catch (Exception ignored) {
            }
        }
        return free;
    }

    /**
     * Used percent (0-100) of ROM and SD cards together.
     */
    public static double storagePercent() {
        long total = getTotalRomSize() + getExternalSDCardTotalSize();
        long used = total - getAvailableRomSize() - getExternalSDCardFreeSize();
        return percent(used, total);
    }

    /**
     * Used percent (0-100) of the data partition.
     */
    public static double romPercent() {
        long total = getTotalRomSize();
        return percent(total - getAvailableRomSize(), total);
    }

    /**
     * Used percent (0-100) of the SD cards; 0 when there is none.
     */
    public static double sdcardPercent() {
        long total = getExternalSDCardTotalSize();
        return percent(total - getExternalSDCardFreeSize(), total);
    }

    private static double percent(long used, long total) {
        if (total <= 0) {
            return 0;
        }
        return Math.max(0, Math.min(100, used * 100.0 / total));
    }
}
