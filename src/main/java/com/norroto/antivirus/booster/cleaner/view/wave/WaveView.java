/*
 * Animates a filled water area by redrawing itself. onVisibleChanged sets running and resets the
 * clock; each onDraw then advances phase by the time elapsed, rebuilds both wave paths and, while
 * running, posts the next invalidate 16 ms later. The loop has no separate timer, so it stops once
 * running is false or once the view is no longer drawn. progress only sets the water level.
 */
package com.norroto.antivirus.booster.cleaner.view.wave;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;

import com.norroto.antivirus.booster.cleaner.R;

/**
 * Water filled to progress percent of the height, with two sine waves on its surface: the lighter
 * "below" wave behind and the "above" wave in front, half a wave apart. While visible (see
 * onVisibleChanged) the waves move; each frame asks for the next one only while the view is drawn.
 */
public class WaveView extends View {
    /**
     * One full wave cycle, which is 2π of phase, every 2 seconds.
     */
    private static final long WAVE_PERIOD_MS = 2000;

    private final Paint abovePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint belowPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path abovePath = new Path();
    private final Path belowPath = new Path();

    private int progress = 50;
    private boolean running;
    private float phase;
    private long lastFrameTime;

    public WaveView(Context context) {
        this(context, null);
    }

    public WaveView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public WaveView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        abovePaint.setStyle(Paint.Style.FILL);
        abovePaint.setColor(context.getResources().getColor(R.color.color_FF17E269));
        belowPaint.setStyle(Paint.Style.FILL);
        belowPaint.setColor(context.getResources().getColor(R.color.color_3217E269));
    }

    public void setProgress(int progress) {
        // Values outside 0 to 100 are clamped, so 150 fills the view and -5 empties it.
        this.progress = Math.max(0, Math.min(100, progress));
        invalidate();
    }

    public int getProgress() {
        return progress;
    }

    public void setAboveWaveColor(int color) {
        abovePaint.setColor(color);
        invalidate();
    }

    public void setBelowWaveColor(int color) {
        belowPaint.setColor(color);
        invalidate();
    }

    /**
     * VISIBLE starts the wave motion, any other value stops it (the water stays drawn).
     */
    public void onVisibleChanged(int visibility) {
        boolean run = visibility == View.VISIBLE;
        // A repeated call with the same running state does nothing and keeps the clock.
        if (run == running) {
            return;
        }
        running = run;
        // Resetting the clock stops the time spent stopped from jumping the phase when the motion
        // restarts.
        lastFrameTime = SystemClock.uptimeMillis();
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int width = getWidth();
        int height = getHeight();
        if (width <= 0 || height <= 0) {
            return;
        }
        if (running) {
            long now = SystemClock.uptimeMillis();
            // Phase grows with real elapsed time, not with the frame count: a 16 ms frame adds
            // 2π·16/2000, about 0.05 rad. Wrapping it below 2π keeps the float precise.
            phase += (float) (2 * Math.PI * (now - lastFrameTime) / WAVE_PERIOD_MS);
            phase %= (float) (2 * Math.PI);
            lastFrameTime = now;
        }
        // The level is measured from the top: progress 50 on a 200 px tall view puts the surface
        // at y 100.
        float level = height * (1f - progress / 100f);
        // The amplitude is a twentieth of the height, capped at 12 dp; a 200 px view at density 3
        // gives min(10, 36) = 10 px.
        float amplitude = Math.min(height / 20f, 12f * getResources().getDisplayMetrics().density);
        // The below wave is shifted by π, so its crests sit under the above wave's troughs.
        buildWave(belowPath, width, height, level, amplitude, phase + (float) Math.PI);
        buildWave(abovePath, width, height, level, amplitude, phase);
        canvas.drawPath(belowPath, belowPaint);
        canvas.drawPath(abovePath, abovePaint);
        if (running) {
            // Posting the next frame from inside onDraw is what keeps the animation going.
            postInvalidateDelayed(16);
        }
    }

    private static void buildWave(Path path, int width, int height, float level, float amplitude, float phase) {
        path.reset();
        // The path starts at the bottom-left, runs along the surface and closes along the bottom
        // edge, so the fill covers the water under the wave.
        path.moveTo(0, height);
        // One full sine period spans the width, sampled every 4 px.
        double omega = 2 * Math.PI / width;
        for (int x = 0; x <= width; x += 4) {
            path.lineTo(x, (float) (level + amplitude * Math.sin(omega * x + phase)));
        }
        // A final point at exactly the width, since the 4 px steps can stop short of it.
        path.lineTo(width, (float) (level + amplitude * Math.sin(omega * width + phase)));
        path.lineTo(width, height);
        path.close();
    }
}
