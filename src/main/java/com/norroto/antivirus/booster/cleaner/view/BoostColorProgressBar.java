/*
 * Draws a rounded fill over a rounded track inside the padding box. Each setter stores its value
 * and calls invalidate, so the next onDraw reads the latest fields. Measuring asks for a 4dp
 * height unless the parent fixes one, and takes the width the parent offers.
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
 * A thin horizontal bar (0-100) on a faint track. Up to firstLevel the bar takes the first colour,
 * above it the second one; firstLevel is 0 unless set, so bars that only set the second colour
 * always draw in it.
 */
public class BoostColorProgressBar extends View {
    private final Paint trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint progressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF rect = new RectF();

    private int progress;
    private int firstLevel;
    private int firstProgressColor;
    private int secondProgressColor;

    public BoostColorProgressBar(Context context) {
        this(context, null);
    }

    public BoostColorProgressBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public BoostColorProgressBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // The track colour is fixed here, and no setter changes it. Both bar colours start equal,
        // so a bar that never sets a colour draws in one colour whatever firstLevel is.
        trackPaint.setColor(context.getResources().getColor(R.color.color_3D4E586A));
        firstProgressColor = context.getResources().getColor(R.color.color_7AFFFFFF);
        secondProgressColor = firstProgressColor;
    }

    public void setProgress(int progress) {
        // Clamped so the fill never leaves the track: 130 becomes 100 and -5 becomes 0.
        this.progress = Math.max(0, Math.min(100, progress));
        invalidate();
    }

    public void setFirstLevel(int firstLevel) {
        // Not clamped. A value of 100 or more keeps the first colour for every progress, and a
        // negative value always gives the second.
        this.firstLevel = firstLevel;
        invalidate();
    }

    public void setFirstProgressColor(int color) {
        this.firstProgressColor = color;
        invalidate();
    }

    public void setSecondProgressColor(int color) {
        this.secondProgressColor = color;
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int defaultHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4,
                getResources().getDisplayMetrics());
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                resolveSize(defaultHeight, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float left = getPaddingLeft();
        float top = getPaddingTop();
        float right = getWidth() - getPaddingRight();
        float bottom = getHeight() - getPaddingBottom();
        // Padding larger than the view leaves no box, so nothing is drawn rather than an inverted
        // rectangle.
        if (right <= left || bottom <= top) {
            return;
        }
        // A radius of half the height gives fully round ends: a 4dp bar at density 2 is 8px tall
        // with a 4px radius.
        float radius = (bottom - top) / 2f;
        rect.set(left, top, right, bottom);
        canvas.drawRoundRect(rect, radius, radius, trackPaint);
        // Zero progress shows only the track.
        if (progress > 0) {
            // Chosen on every draw. With firstLevel 60, progress 60 uses the first colour and 61
            // the second.
            progressPaint.setColor(progress <= firstLevel ? firstProgressColor : secondProgressColor);
            // The fill end scales the inner width: 200px at progress 25 ends at left + 50.
            rect.set(left, top, left + (right - left) * progress / 100f, bottom);
            canvas.drawRoundRect(rect, radius, radius, progressPaint);
        }
    }
}
