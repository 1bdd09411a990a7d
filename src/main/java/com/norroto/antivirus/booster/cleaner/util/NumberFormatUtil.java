package com.norroto.antivirus.booster.cleaner.util;

import android.content.Context;

import com.norroto.antivirus.booster.cleaner.app.ApplicationEx;

import java.text.NumberFormat;
import java.util.Locale;

/**
 * Numbers and sizes in the digits of the app's current language. Sizes use 1024-based units
 * (B, KB, MB, GB, TB).
 */
public class NumberFormatUtil {

    private static final String[] UNITS = {"B", "KB", "MB", "GB", "TB"};

    private static Locale locale(Context context) {
        Context c = context != null ? context : ApplicationEx.getInstance();
        Locale locale = c.getResources().getConfiguration().locale;
        return locale != null ? locale : Locale.getDefault();
    }

    /**
     * The integer in the current language's digits, without grouping, e.g. 42 or ٤٢.
     */
    public static String formatLocaleInteger(int value) {
        NumberFormat format = NumberFormat.getIntegerInstance(locale(null));
        format.setGroupingUsed(false);
        return format.format(value);
    }

    /**
     * e.g. "12.3MB". withUnit false leaves the unit off. A size of 0 or less gives zeroText[0]
     * when one is passed, else "0B".
     */
    public static String formatFileSize(Context context, long size, boolean withUnit, String... zeroText) {
        if (size <= 0 && zeroText != null && zeroText.length > 0 && zeroText[0] != null) {
            return zeroText[0];
        }
        String[] parts = formatSizeByteToArray(context, size, withUnit);
        return parts[0] + parts[1];
    }

    /**
     * e.g. "12.3MB"; a size of 0 or less gives zeroText.
     */
    public static String formatFileSize(Context context, long size, String zeroText) {
        return formatFileSize(context, size, true, zeroText);
    }

    /**
     * Whole numbers only, e.g. "12MB".
     */
    public static String formatSizeByteNoPoint(Context context, long size, boolean withUnit) {
        int unit = unitIndex(size);
        NumberFormat format = NumberFormat.getIntegerInstance(locale(context));
        format.setGroupingUsed(false);
        return format.format(Math.round(scaled(size, unit))) + (withUnit ? UNITS[unit] : "");
    }

    /**
     * {number, unit}, e.g. {"12.3", "MB"}. Bytes have no decimals; larger units have one below 100
     * and none from 100 up. withUnit false gives "" as the unit.
     */
    public static String[] formatSizeByteToArray(Context context, long size, boolean withUnit) {
        int unit = unitIndex(size);
        double value = scaled(size, unit);
        NumberFormat format = NumberFormat.getNumberInstance(locale(context));
        format.setGroupingUsed(false);
        format.setMinimumFractionDigits(0);
        format.setMaximumFractionDigits(unit == 0 || value >= 100 ? 0 : 1);
        return new String[]{format.format(value), withUnit ? UNITS[unit] : ""};
    }

    private static int unitIndex(long size) {
        int unit = 0;
        double value = Math.max(size, 0);
        // Steps up at 1000 rather than 1024, so a number never has four digits: 1010KB shows as 1MB.
        while (value >= 1000 && unit < UNITS.length - 1) {
            value /= 1024;
            unit++;
        }
        return unit;
    }

    private static double scaled(long size, int unit) {
        return Math.max(size, 0) / Math.pow(1024, unit);
    }
}
