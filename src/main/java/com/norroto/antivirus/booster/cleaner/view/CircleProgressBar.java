/*
 * Draws a stroked ring centred in the padding box, then an arc of progress times 3.6 degrees from
 * startAngle in the chosen direction. Progress is set either at once with setProgress or by
 * animation: setProgressAnim records a from/to pair, and startCustomAnimation runs a linear
 * ValueAnimator between them, writing each frame into progress and invalidating. The animator
 * field holds the running animation, so a new start cancels the old one. Duration and listener are
 * read only when an animation starts.
 */
package com.norroto.antivirus.booster.cleaner.view;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;

import com.norroto.antivirus.booster.cleaner.R;

/**
 * A ring showing a percentage (0-100): a full background circle with the progress arc drawn over
 * it from startAngle. It draws only from its own size, so it also renders off-screen (layout plus
 * drawing cache) into a bitmap, as the tool bar notification does.
 */
public class CircleProgressBar extends View {
    private final Paint bgPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint progressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF oval = new RectF();

    private float progress;
    /**
     * -90 degrees is twelve o'clock on the canvas, where angles grow clockwise from three o'clock.
     */
    private int startAngle = -90;
    private boolean clockwise = true;
    /**
     * Stroke width in pixels, 4dp by default. onDraw shrinks the circle by it so the stroke stays
     * inside the view.
     */
    private int circleWidth;

    // setProgressAnim moves the target, and the old target becomes the start: a call with 0 and
    // then a value makes the next animation climb from empty.
    private float animFrom;
    private float animTo;
    private long animationDuration = 1000;
    private Animation.AnimationListener animationListener;
    /**
     * The animation started last. onAnimationEnd compares against it so that a replaced animation
     * does not clear its successor.
     */
    private ValueAnimator animator;

    public CircleProgressBar(Context context) {
        this(context, null);
    }

    public CircleProgressBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CircleProgressBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        circleWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4,
                context.getResources().getDisplayMetrics());
        bgPaint.setStyle(Paint.Style.STROKE);
        bgPaint.setColor(context.getResources().getColor(R.color.color_3D4E586A));
        progressPaint.setStyle(Paint.Style.STROKE);
        progressPaint.setStrokeCap(Paint.Cap.ROUND);
        progressPaint.setColor(context.getResources().getColor(R.color.color_FF17E269));
    }

    public void setProgress(int progress) {
        this.progress = clamp(progress);
        // Also moves animTo, so a later setProgressAnim animates from this value.
        this.animTo = this.progress;
        invalidate();
    }

    public void setStartAngle(int startAngle) {
        this.startAngle = startAngle;
        invalidate();
    }

    public void setClockwise(boolean clockwise) {
        this.clockwise = clockwise;
        invalidate();
    }

    public void setCircleWidth(int width) {
        this.circleWidth = width;
        invalidate();
    }

    public void setCirclePaintColor(int color) {
        progressPaint.setColor(color);
        invalidate();
    }

    public void setCircleProgressBgColor(int color) {
        bgPaint.setColor(color);
        invalidate();
    }

    public void setProgressAnim(int target) {
        animFrom = animTo;
        // Only records the pair; nothing moves until startCustomAnimation. With 10 already set,
        // calls with 30 and then 70 animate from 30 to 70.
        animTo = clamp(target);
    }

    public void setAnimationDuration(long duration) {
        // A running animation keeps the duration it started with.
        this.animationDuration = duration;
    }

    public void setAnimationListener(Animation.AnimationListener listener) {
        this.animationListener = listener;
    }

    /**
     * Animates the ring from the previous to the latest setProgressAnim value over the set
     * duration. The listener set at the start gets onAnimationStart and, unless a newer animation
     * replaces this one, onAnimationEnd (the Animation argument is null: no view Animation runs).
     */
    public void startCustomAnimation() {
        if (animator != null) {
            // Cancelling fires onAnimationCancel and then onAnimationEnd on the old animator. Its
            // cancelled flag stops it from writing progress or calling its listener.
            animator.cancel();
        }
        // Captured now, so a listener set during the run gets none of this animation's callbacks.
        final Animation.AnimationListener listener = animationListener;
        // Jumps to the start value at once instead of showing the old progress until the first
        // frame.
        progress = animFrom;
        invalidate();
        final ValueAnimator current = ValueAnimator.ofFloat(animFrom, animTo);
        current.setDuration(animationDuration);
        current.setInterpolator(new LinearInterpolator());
        current.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                // ofFloat yields Float values; halfway from 20 to 80 gives 50.
                progress = (Float) animation.getAnimatedValue();
                invalidate();
            }
        });
        current.addListener(new AnimatorListenerAdapter() {
            private boolean cancelled;

            @Override
            public void onAnimationStart(Animator animation) {
                if (listener != null) {
                    listener.onAnimationStart(null);
                }
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                cancelled = true;
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                if (animator == current) {
                    animator = null;
                }
                if (cancelled) {
                    return;
                }
                // Sets the field's target before notifying, so the listener sees the ring at
                // animTo.
                progress = animTo;
                invalidate();
                if (listener != null) {
                    listener.onAnimationEnd(null);
                }
            }
        });
        animator = current;
        current.start();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int defaultSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 48,
                getResources().getDisplayMetrics());
        // Asks for 48dp a side unless the parent fixes or limits it. Each side resolves on its
        // own, so the view can be non-square, and onDraw uses the smaller side.
        setMeasuredDimension(resolveSize(defaultSize, widthMeasureSpec), resolveSize(defaultSize, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int width = getWidth() - getPaddingLeft() - getPaddingRight();
        int height = getHeight() - getPaddingTop() - getPaddingBottom();
        // The smaller inner side minus one stroke, so half the stroke fits on each edge: a 96px
        // side with an 8px stroke gives an 88px circle.
        float diameter = Math.min(width, height) - circleWidth;
        // Too small for the stroke, so nothing is drawn.
        if (diameter <= 0) {
            return;
        }
        float cx = getPaddingLeft() + width / 2f;
        float cy = getPaddingTop() + height / 2f;
        oval.set(cx - diameter / 2, cy - diameter / 2, cx + diameter / 2, cy + diameter / 2);
        bgPaint.setStrokeWidth(circleWidth);
        progressPaint.setStrokeWidth(circleWidth);
        canvas.drawArc(oval, 0, 360, false, bgPaint);
        // Progress 25 sweeps 90 degrees. Counterclockwise passes a negative sweep, which drawArc
        // draws the other way from startAngle.
        float sweep = 360f * progress / 100f;
        if (sweep > 0) {
            canvas.drawArc(oval, startAngle, clockwise ? sweep : -sweep, false, progressPaint);
        }
    }

    private static float clamp(float value) {
        // Applied to direct and animated targets alike, so the sweep stays within 0 to 360
        // degrees.
        return Math.max(0, Math.min(100, value));
    }
}
