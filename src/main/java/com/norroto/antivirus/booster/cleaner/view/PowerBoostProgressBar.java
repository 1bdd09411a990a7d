/*
 * Draws a rounded bar whose width follows progress against maxProgress, with a default size of 20
 * by 10 dp that the parent's measure spec can override. Each setter stores its value and
 * invalidates, so the next onDraw rebuilds the rectangle from the current size, padding and
 * fields.
 */
package com.norroto.antivirus.booster.cleaner.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import com.norroto.antivirus.booster.cleaner.R;

/**
 * The fill of the battery icon in the tool bar: a bar from the left edge, progress / maxProgress
 * of the width. Drawn from its own size only, so the tool bar can render it off-screen to a
 * bitmap.
 */
public class PowerBoostProgressBar extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF rect = new RectF();
    private float maxProgress = 100f;
    private int progress;

    public PowerBoostProgressBar(Context context) {
        this(context, null);
    }

    public PowerBoostProgressBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PowerBoostProgressBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // This is the default colour; setProgressColor replaces it.
        paint.setColor(context.getResources().getColor(R.color.color_7A00C858));
    }

    public void setMaxProgress(float maxProgress) {
        this.maxProgress = maxProgress;
        invalidate();
    }

    public void setProgressColor(int color) {
        paint.setColor(color);
        invalidate();
    }

    public void setProgress(int progress) {
        this.progress = progress;
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Asks for 20 by 10 dp, which is 40 by 20 px at density 2; resolveSize keeps that under
        // AT_MOST unless the limit is smaller, and takes the parent's size under EXACTLY.
        float density = getResources().getDisplayMetrics().density;
        setMeasuredDimension(resolveSize((int) (20 * density), widthMeasureSpec),
                resolveSize((int) (10 * density), heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // A max of zero or less would divide by zero or flip the bar, and no progress has nothing
        // to fill, so both cases draw nothing.
        if (maxProgress <= 0 || progress <= 0) {
            return;
        }
        // Progress past the max is clamped to a full bar; for example, progress 30 of 100 on a 40
        // px wide view with no padding gives a bar 12 px wide.
        float fraction = Math.min(1f, progress / maxProgress);
        float left = getPaddingLeft();
        float right = getWidth() - getPaddingRight();
        float radius = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, getResources().getDisplayMetrics());
        rect.set(left, getPaddingTop(), left + (right - left) * fraction, getHeight() - getPaddingBottom());
        canvas.drawRoundRect(rect, radius, radius, paint);
    }
}
