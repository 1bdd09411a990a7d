package com.norroto.antivirus.booster.cleaner.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ScrollView;

/**
 * A ScrollView that reports its scroll position to a listener: with the touch event for each
 * move, release and cancel it receives, and without one (ev null) for every other scroll change.
 * type is TYPE_UP (4) when the finger went up from where it touched down (the content moves up),
 * TYPE_DOWN (3) otherwise; without a touch event it follows the scroll direction.
 */
public class ObservableScrollView extends ScrollView {
    public static final int TYPE_DOWN = 3;
    public static final int TYPE_UP = 4;

    public interface ScrollViewListener {
        void onScrollChanged(ObservableScrollView scrollView, int x, int y, int oldx, int oldy, MotionEvent ev, int type);
    }

    private ScrollViewListener scrollViewListener;
    private float downY = -1;

    public ObservableScrollView(Context context) {
        super(context);
    }

    public ObservableScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ObservableScrollView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setScrollViewListener(ScrollViewListener listener) {
        this.scrollViewListener = listener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        int oldX = getScrollX();
        int oldY = getScrollY();
        boolean handled = super.onTouchEvent(ev);
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downY = ev.getY();
                break;
            case MotionEvent.ACTION_MOVE:
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (downY < 0) {
                    // The DOWN went elsewhere (the touch listener took it): measure from here on.
                    downY = ev.getY();
                }
                int type = ev.getY() < downY ? TYPE_UP : TYPE_DOWN;
                if (scrollViewListener != null) {
                    scrollViewListener.onScrollChanged(this, getScrollX(), getScrollY(), oldX, oldY, ev, type);
                }
                if (ev.getActionMasked() != MotionEvent.ACTION_MOVE) {
                    downY = -1;
                }
                break;
        }
        return handled;
    }

    @Override
    protected void onScrollChanged(int x, int y, int oldx, int oldy) {
        super.onScrollChanged(x, y, oldx, oldy);
        if (scrollViewListener != null) {
            scrollViewListener.onScrollChanged(this, x, y, oldx, oldy, null, y > oldy ? TYPE_UP : TYPE_DOWN);
        }
    }
}
