package com.norroto.antivirus.booster.cleaner.view;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;

import com.norroto.antivirus.booster.cleaner.diagnostics.Logger;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The scrolling part of a home page card. The page keeps its big header views (circle, wave,
 * main button) behind this view; the content given to prepareContent starts with a transparent
 * stub area over that header, holding one stub view in place of each header view it covers.
 * <p>
 * bindStubAction pairs each stub with its real header view: a tap on the stub clicks the real
 * view, and while the content scrolls the real views and the shadow brother view move with it,
 * the real views fading out as their stubs fade in. The listener hears every scroll with the
 * state STATE_SCROLLED (4, content moved up) or STATE_TOP (3, back at the top) and whether the
 * state changed with this scroll.
 */
public class MainPageScrollView extends ScrollView {
    public static final int STATE_TOP = 3;
    public static final int STATE_SCROLLED = 4;

    public interface ScrollListener {
        void onScroll(int scrollY, int state, boolean changed);
    }

    private ScrollListener listener;
    private ViewGroup content;
    private View shadowBrotherView;
    private final Map<View, View> stubToReal = new LinkedHashMap<View, View>();
    private int state = STATE_TOP;

    public MainPageScrollView(Context context) {
        super(context);
    }

    public MainPageScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MainPageScrollView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setListener(ScrollListener listener) {
        this.listener = listener;
    }

    /**
     * Makes content (inflated without a parent) the only child, full width, so its views are
     * found from the page root as well as from here. The activity is the page's host.
     */
    public void prepareContent(Activity activity, ViewGroup content) {
        this.content = content;
        removeAllViews();
        addView(content, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        setFillViewport(true);
        syncWithScroll(getScrollY());
    }

    /**
     * A view outside the scroll content (the shadow under the card edge) that moves with it.
     */
    public void setShadowBrotherView(View view) {
        this.shadowBrotherView = view;
        syncWithScroll(getScrollY());
    }

    /**
     * stubs maps a stub id in the content to the real view it stands for. Stubs start transparent
     * (they still take taps) and forward their clicks to the real views.
     */
    public void bindStubAction(Map<Integer, View> stubs) {
        for (Map.Entry<Integer, View> entry : stubs.entrySet()) {
            View stub = getStubView(entry.getKey());
            final View real = entry.getValue();
            if (stub == null || real == null) {
                Logger.d("MainPageScrollView", "stub binding skipped: " + entry.getKey());
                continue;
            }
            stub.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    real.performClick();
                }
            });
            stubToReal.put(stub, real);
        }
        syncWithScroll(getScrollY());
    }

    public View getStubView(int id) {
        return content == null ? null : content.findViewById(id);
    }

    @SuppressWarnings("unchecked")
    public <T extends View> T findViewById(Class<T> clazz, int id) {
        return (T) findViewById(id);
    }

    public int getState() {
        return state;
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        syncWithScroll(t);
        int newState = t > 0 ? STATE_SCROLLED : STATE_TOP;
        boolean changed = newState != state;
        state = newState;
        if (listener != null) {
            listener.onScroll(t, state, changed);
        }
    }

    private void syncWithScroll(int scrollY) {
        if (shadowBrotherView != null) {
            shadowBrotherView.setTranslationY(-scrollY);
        }
        for (Map.Entry<View, View> entry : stubToReal.entrySet()) {
            View stub = entry.getKey();
            View real = entry.getValue();
            // Fully swapped once the content has moved by the stub's own height.
            float fraction = Math.min(1f, scrollY / (float) Math.max(1, stub.getHeight()));
            real.setTranslationY(-scrollY);
            real.setAlpha(1f - fraction);
            stub.setAlpha(fraction);
        }
    }
}
