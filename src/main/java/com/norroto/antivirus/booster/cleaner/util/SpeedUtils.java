/*
 * Turns byte counts into speed values and display strings. bytesPerSecondSpeed derives a rate from
 * a size and a time in milliseconds. Each of the three formatters gets the application context,
 * formats the size with NumberFormatUtil and appends /s; the last one colors the unit through a
 * span.
 */
package com.norroto.antivirus.booster.cleaner.util;

import android.content.Context;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.view.View;

import com.norroto.antivirus.booster.cleaner.app.ApplicationEx;

public class SpeedUtils {
    /**
     * Example: 2048 bytes over 500 ms gives 2048*1000/500 = 4096 bytes per second. A time of zero
     * returns 0 instead of dividing, and integer division drops any fraction.
     */
    public static long bytesPerSecondSpeed(long size, long time) {
        long speed = 0;
        if (time != 0) {
            speed = (size * 1000) / time;
        }
        return speed;
    }

    /**
     * bytes to String
     */
    public static String speedToString(long speed) {
        Context c = ApplicationEx.getInstance().getApplicationContext();
        String speedS = NumberFormatUtil.formatFileSize(c, speed, "0B") + "/s";
        return speedS;
    }

    public static String speedToStringCeil(long speed) {
        Context c = ApplicationEx.getInstance().getApplicationContext();
        String speedS = NumberFormatUtil.formatSizeByteNoPoint(c, speed, true) + "/s";
        return speedS;
    }

    public static SpannableStringBuilder speedToStringForColor(long speed, final int colorRes) {
        final Context c = ApplicationEx.getInstance().getApplicationContext();

        String[] speedArry = NumberFormatUtil.formatSizeByteToArray(c, speed, true);
        SpannableStringBuilder ss = new SpannableStringBuilder();
        // Appends /s to the unit element inside the array and also keeps the result for the span.
        String unitedStr = speedArry[1] = speedArry[1] + "/s";
        SpannableString ss_unit = new SpannableString(unitedStr);
        // The click handler does nothing. The span is there so updateDrawState can paint the unit
        // in the given color resource without an underline.
        ss_unit.setSpan(new ClickableSpan() {
            @Override
            public void onClick(View widget) {
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                ds.setColor(c.getResources().getColor(colorRes));
                ds.setUnderlineText(false);
            }

        }, 0, ss_unit.length(), Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
        ss.append(speedArry[0] + " ").append(ss_unit);
        return ss;
    }
}
