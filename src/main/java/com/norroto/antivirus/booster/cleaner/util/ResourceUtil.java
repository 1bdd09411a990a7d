package com.norroto.antivirus.booster.cleaner.util;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;

import com.norroto.antivirus.booster.cleaner.app.ApplicationEx;
import com.norroto.antivirus.booster.cleaner.diagnostics.Logger;

/**
 * Reads resources through the application context, so it works anywhere, even in field
 * initialisers that run before an activity's onCreate.
 */
public class ResourceUtil {

    private static final String FONT_PRODUCT_SANS_REGULAR = "fonts/Product Sans Regular.ttf";

    private static Context context() {
        return ApplicationEx.getInstance();
    }

    public static String getString(int resId) {
        return context().getResources().getString(resId);
    }

    public static int getColor(int resId) {
        return context().getResources().getColor(resId);
    }

    /**
     * Also loads XML drawables kept outside res/drawable, such as the transition drawables under
     * res/transition, which come back as TransitionDrawable. A fresh instance is returned on each
     * call, so a caller may start its own transition on it.
     */
    public static Drawable getDrawable(int resId) {
        return context().getResources().getDrawable(resId);
    }

    /**
     * The system's default app icon, shown for a package whose own icon cannot be loaded.
     */
    public static Drawable getDefaultIcon() {
        return context().getPackageManager().getDefaultActivityIcon();
    }

    /**
     * Never throws: FontUtils calls this from its static initialiser. If the font asset is missing
     * or unreadable, the default typeface is returned.
     */
    public static Typeface getFontProductSansRegular() {
        try {
            return Typeface.createFromAsset(context().getAssets(), FONT_PRODUCT_SANS_REGULAR);
        } catch (Throwable e) {
            Logger.e("font", "cannot load " + FONT_PRODUCT_SANS_REGULAR + ": " + e);
            return Typeface.DEFAULT;
        }
    }
}
