package com.norroto.antivirus.booster.cleaner.util;

import android.content.res.Resources;
import android.util.TypedValue;

public class DimenUtil {

    /**
     * dp to whole pixels for the given resources' density; negative values stay negative.
     */
    public static int dpToPx(int dp, Resources resources) {
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, resources.getDisplayMetrics()));
    }
}
