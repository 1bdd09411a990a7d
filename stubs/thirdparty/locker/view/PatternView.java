// Stand-in for the app-locker library's pattern input, which no registry serves: a square grid of
// dots (3x3 by default) that the finger joins. The pattern is one char per cell in the order
// touched: cell index i (row * size + column) is the char '1' + i, so a 3x3 grid uses '1'..'9'.
package thirdparty.locker.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

public class PatternView extends View {

    public enum DisplayMode {
        Correct,
        Animate,
        Wrong
    }

    public interface OnPatternListener {
        void onPatternStart();

        void onPatternCleared();

        void onPatternCellAdded();

        void onPatternDetected();
    }

    private int size = 3;
    private final List<Integer> cells = new ArrayList<>();
    private boolean[] selected = new boolean[9];
    private DisplayMode displayMode = DisplayMode.Correct;
    private boolean inputEnabled = true;
    private boolean inProgress;
    private float touchX, touchY;
    private OnPatternListener listener;
    private final Paint dotPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public PatternView(Context context) {
        this(context, null);
    }

    public PatternView(Context context, AttributeSet attrs) {
        super(context, attrs);
        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setStrokeCap(Paint.Cap.ROUND);
    }

    public void setSize(int size) {
        this.size = size;
        this.selected = new boolean[size * size];
        cells.clear();
        invalidate();
    }

    public void setOnPatternListener(OnPatternListener listener) {
        this.listener = listener;
    }

    public void clearPattern() {
        cells.clear();
        selected = new boolean[size * size];
        displayMode = DisplayMode.Correct;
        inProgress = false;
        invalidate();
        if (listener != null) {
            listener.onPatternCleared();
        }
    }

    /**
     * The cells joined so far, one char per cell ('1' + cell index).
     */
    public String getPatternString() {
        StringBuilder sb = new StringBuilder();
        for (int cell : cells) {
            sb.append((char) ('1' + cell));
        }
        return sb.toString();
    }

    public void disableInput() {
        inputEnabled = false;
    }

    public void enableInput() {
        inputEnabled = true;
    }

    public void setDisplayMode(DisplayMode mode) {
        this.displayMode = mode;
        invalidate();
    }

    public DisplayMode getDisplayMode() {
        return displayMode;
    }

    private float cellWidth() {
        return (getWidth() - getPaddingLeft() - getPaddingRight()) / (float) size;
    }

    private float cellHeight() {
        return (getHeight() - getPaddingTop() - getPaddingBottom()) / (float) size;
    }

    private float centerX(int column) {
        return getPaddingLeft() + cellWidth() * (column + 0.5f);
    }

    private float centerY(int row) {
        return getPaddingTop() + cellHeight() * (row + 0.5f);
    }

    /**
     * The cell whose dot area (the inner 70 % of the cell) holds the point, or -1.
     */
    private int cellAt(float x, float y) {
        float w = cellWidth();
        float h = cellHeight();
        if (w <= 0 || h <= 0) {
            return -1;
        }
        int column = (int) ((x - getPaddingLeft()) / w);
        int row = (int) ((y - getPaddingTop()) / h);
        if (column < 0 || row < 0 || column >= size || row >= size) {
            return -1;
        }
        if (Math.abs(x - centerX(column)) > w * 0.35f || Math.abs(y - centerY(row)) > h * 0.35f) {
            return -1;
        }
        return row * size + column;
    }

    private void addCell(int cell) {
        if (cell < 0 || selected[cell]) {
            return;
        }
        // A cell passed over between the last cell and this one (same row, column or diagonal)
        // is joined first, as on the system pattern lock.
        if (!cells.isEmpty()) {
            int last = cells.get(cells.size() - 1);
            int rowSum = last / size + cell / size;
            int columnSum = last % size + cell % size;
            if (rowSum % 2 == 0 && columnSum % 2 == 0) {
                int middle = (rowSum / 2) * size + columnSum / 2;
                if (middle != last && middle != cell && !selected[middle]
                        && Math.abs(last / size - cell / size) <= 2 && Math.abs(last % size - cell % size) <= 2) {
                    selected[middle] = true;
                    cells.add(middle);
                }
            }
        }
        selected[cell] = true;
        cells.add(cell);
        if (listener != null) {
            listener.onPatternCellAdded();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!inputEnabled || !isEnabled()) {
            return false;
        }
        touchX = event.getX();
        touchY = event.getY();
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                cells.clear();
                selected = new boolean[size * size];
                displayMode = DisplayMode.Correct;
                inProgress = true;
                if (listener != null) {
                    listener.onPatternStart();
                }
                addCell(cellAt(touchX, touchY));
                invalidate();
                return true;
            case MotionEvent.ACTION_MOVE:
                for (int i = 0; i < event.getHistorySize(); i++) {
                    addCell(cellAt(event.getHistoricalX(i), event.getHistoricalY(i)));
                }
                addCell(cellAt(touchX, touchY));
                invalidate();
                return true;
            case MotionEvent.ACTION_UP:
                addCell(cellAt(touchX, touchY));
                inProgress = false;
                invalidate();
                if (cells.isEmpty()) {
                    if (listener != null) {
                        listener.onPatternCleared();
                    }
                } else if (listener != null) {
                    listener.onPatternDetected();
                }
                return true;
            case MotionEvent.ACTION_CANCEL:
                clearPattern();
                return true;
            default:
                return false;
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float radius = Math.min(cellWidth(), cellHeight()) * 0.12f;
        int color = displayMode == DisplayMode.Wrong ? Color.rgb(0xE5, 0x46, 0x46) : Color.rgb(0x00, 0xC8, 0xC3);
        linePaint.setColor(color);
        linePaint.setStrokeWidth(radius * 0.6f);
        for (int i = 1; i < cells.size(); i++) {
            int a = cells.get(i - 1);
            int b = cells.get(i);
            canvas.drawLine(centerX(a % size), centerY(a / size), centerX(b % size), centerY(b / size), linePaint);
        }
        if (inProgress && !cells.isEmpty()) {
            int last = cells.get(cells.size() - 1);
            canvas.drawLine(centerX(last % size), centerY(last / size), touchX, touchY, linePaint);
        }
        for (int row = 0; row < size; row++) {
            for (int column = 0; column < size; column++) {
                boolean on = selected[row * size + column];
                dotPaint.setColor(on ? color : Color.rgb(0x8F, 0x9B, 0xAA));
                canvas.drawCircle(centerX(column), centerY(row), on ? radius * 1.5f : radius, dotPaint);
            }
        }
    }
}
