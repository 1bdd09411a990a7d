/*
 * Draws a rounded square in one of three looks, chosen from status: a grey outline, a green box
 * with a tick, or a green box with a dash. performClick is the only path that both changes status
 * and reports the change, while setCheckStatus only redraws. The listener is optional and is read
 * on each click.
 */
package com.norroto.antivirus.booster.cleaner.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.norroto.antivirus.booster.cleaner.R;

/**
 * A check box with three states: 1 all checked, 2 some checked, 3 none checked. A tap turns a
 * checked box to unchecked and any other state to checked, then tells the listener. setCheckStatus
 * only shows a state and never calls the listener, so callers can mirror their lists in it.
 */
public class TriCheckBox extends View {
    public static final int STATUS_CHECKED = 1;
    public static final int STATUS_PARTIAL = 2;
    public static final int STATUS_UNCHECKED = 3;

    public interface OnStatusChangedListener {
        void onStatusChanged(TriCheckBox checkBox, int oldStatus, int newStatus);
    }

    private final Paint boxPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint markPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF rect = new RectF();
    // Lists start with everything selected (the junk sections), so a box starts checked.
    private int status = STATUS_CHECKED;
    private OnStatusChangedListener listener;

    public TriCheckBox(Context context) {
        this(context, null);
    }

    public TriCheckBox(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TriCheckBox(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // Clickable, so a tap reaches performClick even when no click listener is set.
        setClickable(true);
        // The mark's colour and shape are set once; its stroke width is set in onDraw from the
        // density.
        markPaint.setColor(context.getResources().getColor(R.color.white));
        markPaint.setStyle(Paint.Style.STROKE);
        markPaint.setStrokeCap(Paint.Cap.ROUND);
        markPaint.setStrokeJoin(Paint.Join.ROUND);
    }

    public void setListener(OnStatusChangedListener listener) {
        this.listener = listener;
    }

    public void setCheckStatus(int status) {
        // Setting the status it already has skips the redraw.
        if (this.status != status) {
            this.status = status;
            invalidate();
        }
    }

    public int getCheckStatus() {
        return status;
    }

    @Override
    public boolean performClick() {
        int oldStatus = status;
        // Partial goes to checked, not to unchecked: from 2 the result is 1, from 1 it is 3, and
        // from 3 it is 1.
        status = STATUS_CHECKED == oldStatus ? STATUS_UNCHECKED : STATUS_CHECKED;
        invalidate();
        if (listener != null) {
            listener.onStatusChanged(this, oldStatus, status);
        }
        // The super call runs after the listener, so a click listener set on the view already sees
        // the new status.
        return super.performClick();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Asks for a 20 dp square, which the parent's spec can shrink or replace.
        int size = (int) (20 * getResources().getDisplayMetrics().density);
        setMeasuredDimension(resolveSize(size, widthMeasureSpec), resolveSize(size, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float density = getResources().getDisplayMetrics().density;
        float stroke = 2 * density;
        float width = getWidth() - getPaddingLeft() - getPaddingRight();
        float height = getHeight() - getPaddingTop() - getPaddingBottom();
        // The side leaves room for the stroke, half of which lies outside the path; for example, a
        // 40 px square view at density 2 with no padding has a 4 px stroke and a 36 px side, set 2
        // px in from each edge.
        float side = Math.min(width, height) - stroke;
        // Nothing is drawn when padding leaves no room for the box.
        if (side <= 0) {
            return;
        }
        float left = getPaddingLeft() + (width - side) / 2;
        float top = getPaddingTop() + (height - side) / 2;
        rect.set(left, top, left + side, top + side);
        float corner = 3 * density;
        // Unchecked draws only the grey outline and returns before the green fill.
        if (STATUS_UNCHECKED == status) {
            boxPaint.setStyle(Paint.Style.STROKE);
            boxPaint.setStrokeWidth(stroke);
            boxPaint.setColor(getResources().getColor(R.color.text_third_level_color));
            canvas.drawRoundRect(rect, corner, corner, boxPaint);
            return;
        }
        boxPaint.setStyle(Paint.Style.FILL);
        boxPaint.setColor(getResources().getColor(R.color.color_FF17E269));
        canvas.drawRoundRect(rect, corner, corner, boxPaint);
        markPaint.setStrokeWidth(stroke);
        if (STATUS_CHECKED == status) {
            // The tick is two strokes that meet at 0.42 across and 0.72 down the side, measured
            // from the box's top-left corner.
            canvas.drawLine(left + side * 0.22f, top + side * 0.52f, left + side * 0.42f, top + side * 0.72f, markPaint);
            canvas.drawLine(left + side * 0.42f, top + side * 0.72f, left + side * 0.78f, top + side * 0.32f, markPaint);
        } else {
            // The partial state draws a horizontal dash across the middle half of the box.
            canvas.drawLine(left + side * 0.25f, top + side / 2, left + side * 0.75f, top + side / 2, markPaint);
        }
    }
}
