// Stand-in for the app-locker library's pattern picture, which no registry serves: draws a 3x3
// pattern (one char per cell, '1' + cell index, as PatternView gives it) as dots joined by lines
// with an arrow dot at the start, and writes it as a PNG to the app's cache folder.
package thirdparty.locker.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class LockImageUtils {
    private static final int GRID = 3;

    /**
     * Returns the path of the PNG, or "" if it could not be written.
     */
    public static String createImageForEmail(Context context, char[] pattern, int sizePx) {
        Bitmap bitmap = Bitmap.createBitmap(sizePx, sizePx, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE);
        float cell = sizePx / (float) GRID;
        float radius = cell * 0.12f;

        Paint line = new Paint(Paint.ANTI_ALIAS_FLAG);
        line.setColor(Color.rgb(0x21, 0x96, 0xF3));
        line.setStyle(Paint.Style.STROKE);
        line.setStrokeWidth(radius * 0.6f);
        line.setStrokeCap(Paint.Cap.ROUND);
        for (int i = 1; i < pattern.length; i++) {
            int a = pattern[i - 1] - '1';
            int b = pattern[i] - '1';
            if (valid(a) && valid(b)) {
                canvas.drawLine(x(a, cell), y(a, cell), x(b, cell), y(b, cell), line);
            }
        }

        Paint dot = new Paint(Paint.ANTI_ALIAS_FLAG);
        for (int i = 0; i < GRID * GRID; i++) {
            dot.setColor(Color.LTGRAY);
            canvas.drawCircle(x(i, cell), y(i, cell), radius, dot);
        }
        dot.setColor(Color.rgb(0x21, 0x96, 0xF3));
        for (char c : pattern) {
            int index = c - '1';
            if (valid(index)) {
                canvas.drawCircle(x(index, cell), y(index, cell), radius * 1.3f, dot);
            }
        }
        if (pattern.length > 0 && valid(pattern[0] - '1')) {
            Paint start = new Paint(Paint.ANTI_ALIAS_FLAG);
            start.setColor(Color.WHITE);
            canvas.drawCircle(x(pattern[0] - '1', cell), y(pattern[0] - '1', cell), radius * 0.5f, start);
        }

        File dir = new File(context.getCacheDir(), "locker");
        dir.mkdirs();
        File file = new File(dir, "pattern_" + System.currentTimeMillis() + ".png");
        OutputStream out = null;
        try {
            out = new FileOutputStream(file);
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            out.flush();
            return file.getAbsolutePath();
        } catch (IOException e) {
            return "";
        } finally {
            bitmap.recycle();
            if (out != null) {
                try {
                    out.close();
                } catch (IOException ignore) {
                }
            }
        }
    }

    private static boolean valid(int index) {
        return index >= 0 && index < GRID * GRID;
    }

    private static float x(int index, float cell) {
        return cell * (index % GRID + 0.5f);
    }

    private static float y(int index, float cell) {
        return cell * (index / GRID + 0.5f);
    }
}
