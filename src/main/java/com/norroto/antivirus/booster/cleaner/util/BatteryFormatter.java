package com.norroto.antivirus.booster.cleaner.util;

import java.util.Locale;

/**
 * Texts for battery figures: power in mA, drain in percent per hour, shares as percentages.
 */
public class BatteryFormatter {

    /**
     * e.g. 123.45 gives "123.5mA".
     */
    public static String powerFormat(double power) {
        return String.format(Locale.getDefault(), "%.1fmA", power);
    }

    /**
     * Battery percent lost per hour, e.g. 0.5 gives "0.50%/h".
     */
    public static String drainFormat(double drain) {
        return String.format(Locale.getDefault(), "%.2f%%/h", drain);
    }

    /**
     * A fraction as a percentage with one decimal, e.g. 0.237 gives "23.7%".
     */
    public static String percentFormat(double fraction) {
        return percentFormatPrecise(fraction, 1);
    }

    /**
     * A fraction as a percentage with the given decimals, e.g. (0.237, 0) gives "24%" and 1.0
     * gives "100%".
     */
    public static String percentFormatPrecise(double fraction, int decimals) {
        return String.format(Locale.getDefault(), "%." + Math.max(decimals, 0) + "f%%", fraction * 100);
    }
}
