/*
 * Full-screen charging screen that hosts a QuickChargingPage inside a scroll view. It closes after
 * a long enough upward swipe, on an "action_finish_quick_charging" broadcast, or when a
 * LongPressFlag with longPress false arrives. onCreate builds the views, then registers the
 * receiver and the EventBus subscription, and onDestroy releases both. Touch handling is split in
 * two: the touch listener decides whether scrolling may happen at all, and the scroll listener
 * drives the unlock animation from the scroll offset.
 */
package com.norroto.antivirus.booster.cleaner.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.LinearLayout;

import com.norroto.antivirus.booster.cleaner.R;
import com.norroto.antivirus.booster.cleaner.diagnostics.CallerInfo;
import com.norroto.antivirus.booster.cleaner.diagnostics.Logger;
import com.norroto.antivirus.booster.cleaner.async.TaskScheduler;
import com.norroto.antivirus.booster.cleaner.model.event.ChargingScreenEvent;
import com.norroto.antivirus.booster.cleaner.model.event.LongPressFlag;
import com.norroto.antivirus.booster.cleaner.ui.charging.QuickChargingPage;
import com.norroto.antivirus.booster.cleaner.util.LanguageManager;
import com.norroto.antivirus.booster.cleaner.util.ScreenUtils;
import com.norroto.antivirus.booster.cleaner.view.ObservableScrollView;

import de.greenrobot.event.EventBus;

public class QuickChargingActivity extends LocaleBaseActivity {
    /**
     * Registered in onCreate and unregistered in onDestroy; any matching broadcast finishes the
     * activity.
     */
    private FinishReceiver finishReceiver = new FinishReceiver();

    private QuickChargingPage chargingPage;
    private ObservableScrollView scrollView;
    private LinearLayout rootLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_quickcharge_screensaver);
        initViews();
        IntentFilter filter = new IntentFilter();
        filter.addAction("action_finish_quick_charging");
        registerReceiver(finishReceiver, filter);
        EventBus.getDefault().register(this);
    }


    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Logger.d("memory_detect", getClass().getName() + '-' + CallerInfo._FUNC_());
    }

    @Override
    protected void onResume() {
        super.onResume();
        try {
            // Runs on every resume; any failure is ignored so that pageOnResume still runs.
            hideSystemUiBarFromView(getWindow().getDecorView());
        } catch (Exception e) {
        }
        chargingPage.pageOnResume();
    }

    /**
     * True from an ACTION_DOWN within 72 dp of the bottom edge until the next ACTION_UP; it
     * decides whether the scroll view may handle the gesture.
     */
    private boolean touchDragging;

    private void initViews() {
        int layoutId;
        // A "tr" language code selects a separate page layout; every other language uses the
        // default.
        if(LanguageManager.get().getLanguage().equals("tr")){
              layoutId = R.layout.layout_quick_charging_page_tr;
        } else{
            layoutId = R.layout.layout_quick_charging_page;
        }
        chargingPage = new QuickChargingPage(this, layoutId, false);
        rootLayout = findViewById(LinearLayout.class, R.id.layout_root);
        rootLayout.addView(chargingPage.getView(), new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        scrollView = findViewById(ObservableScrollView.class, R.id.layout_scroll);
        scrollView.setSmoothScrollingEnabled(true);
        scrollView.setScrollViewListener(new ObservableScrollView.ScrollViewListener() {
            @Override
            public void onScrollChanged(ObservableScrollView scrollView, int x, int y, int oldx, int oldy, MotionEvent ev, int type) {

                if (null != ev) {

                    switch (ev.getAction()) {
                        case MotionEvent.ACTION_UP:
                        case MotionEvent.ACTION_CANCEL:

                            // Swiped up far enough: slide the page away and close
                            if (y >= ScreenUtils.dp2Px(100) && ObservableScrollView.TYPE_UP == type) {
                                // The page slides up by (scroll height − y), so with a height of
                                // 1920 px and y of 400 it moves −1520 px in 300 ms. fillAfter
                                // keeps it off-screen until onAnimationEnd finishes the activity.
                                Animation animation = new TranslateAnimation(0, 0, 0, -(QuickChargingActivity.this.scrollView.getHeight() - y));
                                animation.setDuration(300);
                                animation.setFillAfter(true);
                                animation.setAnimationListener(new Animation.AnimationListener() {
                                    @Override
                                    public void onAnimationStart(Animation animation) {

                                    }

                                    @Override
                                    public void onAnimationEnd(Animation animation) {
                                        finish();
                                    }

                                    @Override
                                    public void onAnimationRepeat(Animation animation) {

                                    }
                                });
                                QuickChargingActivity.this.scrollView.clearAnimation();
                                QuickChargingActivity.this.scrollView.startAnimation(animation);
                                // The wave view is stopped while the page leaves.
                                chargingPage.enableWaveView(false);
                            } else {
                                // A short swipe, or one that is not upward, scrolls back to the
                                // top and resets the unlock animation to offset 0.
                                TaskScheduler.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        QuickChargingActivity.this.scrollView.smoothScrollTo(0, 0);
                                        chargingPage.doUnlockAnimation(0);
                                    }
                                });
                            }
                            break;
                        case MotionEvent.ACTION_MOVE:
                            // While the finger moves, the unlock animation follows the scroll
                            // offset y.
                            chargingPage.doUnlockAnimation(y);
                            break;
                    }
                }

            }
        });

        scrollView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Any touch first hides an open menu.
                if (chargingPage.isMenuShowed()) {
                    chargingPage.hideMenu();
                }


                boolean longPress = false;

                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        // A touch starting near the bottom edge begins a drag
                        if (touchDragging == false) {
                            // A drag counts only if it starts at y ≥ screen height minus 72 dp in
                            // pixels.
                            if (event.getY() >= ScreenUtils.getScreenHeight() - ScreenUtils.dp2Px(72)) {
                                touchDragging = true;
                            }
                        }
                        break;
                    case MotionEvent.ACTION_UP:
                        longPress = touchDragging;
                        touchDragging = false;
                        break;
                }
                // Returning true consumes the event, so the ScrollView scrolls only while
                // touchDragging is set. On ACTION_UP, an active drag returns false so the scroll
                // view still receives the release.
                if (MotionEvent.ACTION_UP == event.getAction()) {
                    return !longPress;
                }

                return !touchDragging;
            }
        });
    }

    /**
     * Changes the flags only when IMMERSIVE_STICKY is not yet set; after that, repeated calls do
     * nothing. The others are added by API level, and any exception is ignored.
     */
    public void hideSystemUiBarFromView(View view) {
        try {
            int windowVisibility = view.getSystemUiVisibility();
            if ((windowVisibility | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY) != windowVisibility) {
                windowVisibility |= 0xf01;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                    windowVisibility |= View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
                }
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    windowVisibility |= View.SYSTEM_UI_FLAG_FULLSCREEN;
                }
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                    windowVisibility |= View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
                }
                view.setSystemUiVisibility(windowVisibility);
            }
        } catch (Exception e) {
        }
    }

    public void onEventMainThread(ChargingScreenEvent ev) {
    }

    public void onEventMainThread(LongPressFlag longPressFlag) {
        // Only a flag with longPress false closes the screen; true is ignored.
        if (!longPressFlag.longPress) {
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        // The receiver and the bus subscription are released before super.onDestroy.
        unregisterReceiver(finishReceiver);
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    public void onBackPressed() {
        // super is never called, so back does not finish the activity here; the page decides what
        // happens.
        if (null != chargingPage) {
            chargingPage.onBackPressed();
        }
    }

    class FinishReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            finish();
        }
    }

}
