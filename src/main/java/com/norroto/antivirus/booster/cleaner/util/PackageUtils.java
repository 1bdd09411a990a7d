package com.norroto.antivirus.booster.cleaner.util;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.provider.Settings;

import com.norroto.antivirus.booster.cleaner.app.ApplicationEx;
import com.norroto.antivirus.booster.cleaner.diagnostics.Logger;
import com.norroto.antivirus.booster.cleaner.manager.AppListManager;

import java.util.HashMap;
import java.util.Map;

/**
 * Labels, icons and state of installed packages, and the system screens that act on them.
 * Process names such as "com.example:remote" resolve to their package. Unknown or null names are
 * tolerated everywhere. Icons are cached until releaseIconCache (called on low memory).
 */
public class PackageUtils {

    private static final Map<String, Drawable> iconCache = new HashMap<String, Drawable>();
    private static final Map<String, Bitmap> bitmapCache = new HashMap<String, Bitmap>();

    private static Context context() {
        return ApplicationEx.getInstance();
    }

    private static ApplicationInfo getApplicationInfo(String packageName) {
        if (StringUtil.isEmpty(packageName)) {
            return null;
        }
        PackageManager pm = context().getPackageManager();
        try {
            return pm.getApplicationInfo(packageName, 0);
        } catch (Exception e) {
            int colon = packageName.indexOf(':');
            if (colon > 0) {
                try {
                    return pm.getApplicationInfo(packageName.substring(0, colon), 0);
                } catch (Exception ignored) {
                }
            }
            return null;
        }
    }

    /**
     * The app's label, or the package name itself when the package is unknown.
     */
    public static String getNameByPackage(String packageName) {
        return getNameByPackage(packageName, true);
    }

    /**
     * The app's label. When the package is unknown: the package name itself if useDefault, else
     * "".
     */
    public static String getNameByPackage(String packageName, boolean useDefault) {
        return getNameByPackage(packageName, useDefault ? (packageName == null ? "" : packageName) : "");
    }

    /**
     * The app's label, or defaultName when the package is unknown.
     */
    public static String getNameByPackage(String packageName, String defaultName) {
        if (StringUtil.isEmpty(packageName)) {
            return defaultName;
        }
        String name = AppListManager.getInstance().getAppNameFromCache(packageName);
        if (StringUtil.isEmpty(name)) {
            ApplicationInfo info = getApplicationInfo(packageName);
            if (info != null) {
                CharSequence label = info.loadLabel(context().getPackageManager());
                name = label == null ? null : label.toString();
            }
        }
        return StringUtil.isEmpty(name) ? defaultName : name;
    }

    /**
     * The app's icon, or null when the package is unknown.
     */
    public static Drawable getPackageIcon(String packageName) {
        return getPackageIcon(packageName, false);
    }

    /**
     * The app's icon. When the package is unknown: the system's default app icon if useDefault,
     * else null. Each call returns its own Drawable, so several views can show one icon.
     */
    public static Drawable getPackageIcon(String packageName, boolean useDefault) {
        Drawable icon = null;
        if (!StringUtil.isEmpty(packageName)) {
            synchronized (iconCache) {
                icon = iconCache.get(packageName);
            }
            if (icon == null) {
                ApplicationInfo info = getApplicationInfo(packageName);
                if (info != null) {
                    try {
                        icon = info.loadIcon(context().getPackageManager());
                    } catch (Exception ignored) {
                    }
                }
                if (icon != null) {
                    synchronized (iconCache) {
                        iconCache.put(packageName, icon);
                    }
                }
            }
        }
        if (icon == null) {
            return useDefault ? ResourceUtil.getDefaultIcon() : null;
        }
        Drawable.ConstantState state = icon.getConstantState();
        return state != null ? state.newDrawable(context().getResources()) : icon;
    }

    /**
     * The app's icon as a bitmap (for notifications and small image rows); the default app icon
     * when the package is unknown.
     */
    public static Bitmap getPackageBitmapIcon(String packageName) {
        String key = packageName == null ? "" : packageName;
        synchronized (bitmapCache) {
            Bitmap cached = bitmapCache.get(key);
            if (cached != null && !cached.isRecycled()) {
                return cached;
            }
        }
        Bitmap bitmap = drawableToBitmap(getPackageIcon(packageName, true));
        if (bitmap != null) {
            synchronized (bitmapCache) {
                bitmapCache.put(key, bitmap);
            }
        }
        return bitmap;
    }

    private static Bitmap drawableToBitmap(Drawable drawable) {
        if (drawable == null) {
            return null;
        }
        if (drawable instanceof BitmapDrawable && ((BitmapDrawable) drawable).getBitmap() != null) {
            return ((BitmapDrawable) drawable).getBitmap();
        }
        int width = drawable.getIntrinsicWidth() > 0 ? drawable.getIntrinsicWidth() : ScreenUtils.dp2Px(48);
        int height = drawable.getIntrinsicHeight() > 0 ? drawable.getIntrinsicHeight() : ScreenUtils.dp2Px(48);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, width, height);
        drawable.draw(canvas);
        return bitmap;
    }

    /**
     * Drops the cached icons; they are loaded again on the next request.
     */
    public static void releaseIconCache() {
        synchronized (iconCache) {
            iconCache.clear();
        }
        synchronized (bitmapCache) {
            bitmapCache.clear();
        }
    }

    /**
     * True for apps on the system image (updated system apps included). Unknown packages are not
     * system apps.
     */
    public static boolean isSystemApp(String packageName) {
        ApplicationInfo info = getApplicationInfo(packageName);
        return info != null && (info.flags & ApplicationInfo.FLAG_SYSTEM) != 0;
    }

    public static boolean isAppInstalled(String packageName) {
        return getApplicationInfo(packageName) != null;
    }

    /**
     * True when the app has been force-stopped (or never started) and cannot run until the user
     * opens it. A package that is not installed counts as stopped.
     */
    public static boolean isPackageStopped(String packageName) {
        ApplicationInfo info = getApplicationInfo(packageName);
        return info == null || (info.flags & ApplicationInfo.FLAG_STOPPED) != 0;
    }

    /**
     * Opens the system's app info screen for the package.
     */
    public static void showInstalledAppDetails(String packageName) {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.fromParts("package", packageName, null));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    /**
     * Asks the system to uninstall the package.
     */
    public static void showUninstallActivity(String packageName) {
        Intent intent = new Intent(Intent.ACTION_DELETE, Uri.fromParts("package", packageName, null));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    private static void startActivity(Intent intent) {
        try {
            context().startActivity(intent);
        } catch (Exception e) {
            Logger.error(e);
        }
    }
}
