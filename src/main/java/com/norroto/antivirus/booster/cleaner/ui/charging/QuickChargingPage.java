/*
 * Runs a full-screen charging page that can appear over the lock screen, showing the clock, date,
 * battery percent, estimated time to full, two animated waves, rising bubbles and a native ad.
 * doInit reads the battery level first, then binds views, wires the overflow menu and sets the
 * window flags. After that, battery and animation events update the shared percent and charging
 * fields and redraw. The bubbleShowing flag is shared between showBubble, the delayed bubble tasks
 * and their animation listeners, so a hide request also stops bubbles that are still waiting to
 * start or looping. The event handlers act only once didInit() reports true.
 */
package com.norroto.antivirus.booster.cleaner.ui.charging;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.norroto.antivirus.booster.cleaner.R;
import com.norroto.antivirus.booster.cleaner.ads.AdViewConfig;
import com.norroto.antivirus.booster.cleaner.ads.NativeAdManager;
import com.norroto.antivirus.booster.cleaner.async.TaskScheduler;
import com.norroto.antivirus.booster.cleaner.manager.BatteryMonitor;
import com.norroto.antivirus.booster.cleaner.manager.FontUtils;
import com.norroto.antivirus.booster.cleaner.model.event.AnimationPauseEvent;
import com.norroto.antivirus.booster.cleaner.model.event.AnimationResumeEvent;
import com.norroto.antivirus.booster.cleaner.model.event.BatteryState;
import com.norroto.antivirus.booster.cleaner.ui.page.BasePage;
import com.norroto.antivirus.booster.cleaner.util.DateUtil;
import com.norroto.antivirus.booster.cleaner.util.ResourceUtil;
import com.norroto.antivirus.booster.cleaner.util.ScreenUtils;
import com.norroto.antivirus.booster.cleaner.util.TemperatureUtil;
import com.norroto.antivirus.booster.cleaner.view.dialog.QuickChargingDisableDialog;
import com.norroto.antivirus.booster.cleaner.view.wave.WaveView;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Also serves as the disable dialog's listener: confirming the dialog hides the entry that opens
 * the disable menu.
 */
public class QuickChargingPage extends BasePage implements QuickChargingDisableDialog.DisableListener {

    private WaveView foregroundWave, backgroundWave;
    private TextView timeText, batteryPercentText, chargingTimeText, dateText;
    /**
     * Last known battery level, 0 to 100, taken from BatteryMonitor at init and from each
     * BatteryState event.
     */
    private int batteryPercent;
    private RelativeLayout moreLayout;
    private NativeAdManager adManager;
    /**
     * Starts true, so bubbles can start during setupView before the first BatteryState event
     * arrives.
     */
    private boolean charging = true;
    /**
     * Battery level at the last bubble restart, used to restart bubbles only when the level
     * changes.
     */
    private int lastBubblePercent;
    /**
     * Atomic because it is read from scheduled runnables and animation callbacks as well as from
     * the event handlers.
     */
    private AtomicBoolean bubbleShowing = new AtomicBoolean(false);

    public QuickChargingPage(Activity activity, int layoutId, boolean lazy) {
        super(activity, layoutId, lazy);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void doInit() {
        // Must run before setupView, which uses batteryPercent to set the wave's starting height.
        initBattery();
        setupView();
        initMenuListeners();
        activityRef.get().getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
        activityRef.get().getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        activityRef.get().getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        if (adManager == null) {
            // Created only once, so calling doInit again reuses the existing ad manager.
            adManager = new NativeAdManager(new ChargingAdView(getView(), "", "ca-app-pub-0000000000000000/0000000000", 2, "", false));
        }
        refreshTimeAndBattery();
    }

    /**
     * Fades the clock and battery texts as the page is dragged, reaching zero opacity at one third
     * of the screen height. Example with a 1800 px screen: height / 3 is 600, so currentHeight 0
     * gives 1.0, 300 gives 0.5 and 600 gives 0.
     */
    public void doUnlockAnimation(int currentHeight) {
        int height = ScreenUtils.getScreenHeight();
        // height / 3 is integer division, done before the float conversion.
        float progress = (float) (height / 3 - currentHeight) * 1.0F / (float) (height / 3);
        timeText.setAlpha(progress);
        dateText.setAlpha(progress);
        batteryPercentText.setAlpha(progress);
        findViewById(R.id.tv_battery_percent_unit).setAlpha(progress);
        chargingTimeText.setAlpha(progress);
        findViewById(R.id.tv_left_time_desc).setAlpha(progress);
        findViewById(R.id.iv_charging).setAlpha(progress);
    }


    private void setupView() {
        foregroundWave = findViewById(WaveView.class, R.id.wave_foreground);
        backgroundWave = findViewById(WaveView.class, R.id.wave_background);
        timeText = findViewById(TextView.class, R.id.tv_time);
        dateText = findViewById(TextView.class, R.id.tv_date);
        batteryPercentText = findViewById(TextView.class, R.id.tv_battery_percent);
        chargingTimeText = findViewById(TextView.class, R.id.tv_charging_time_left);
        moreLayout = findViewById(RelativeLayout.class, R.id.layout_quick_charging_more);

        // The charging view and the filler view each take exactly one screen height, so the page
        // fills the screen.
        findViewById(R.id.layout_charging_view).setLayoutParams(
                new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ScreenUtils.getScreenHeight()));

        findViewById(R.id.tv_fill_content).setLayoutParams(
                new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ScreenUtils.getScreenHeight()));

        backgroundWave.setLayoutParams(
                new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // The wave never drops below 20, so a 5% battery still shows a wave at 20% height.
        backgroundWave.setProgress(Math.max(20, batteryPercent));

        FontUtils.setFontTypes(getView(), new int[]{R.id.tv_time, R.id.tv_date, R.id.tv_battery_percent, R.id.tv_battery_percent_unit,
                R.id.tv_left_time_desc, R.id.tv_charging_time_left, R.id.tv_title_security, R.id.tv_title_power});

        enableWaveView(true);
        // Only starts bubbles if charging is true at this point.
        showBubble(true);
    }

    private void initMenuListeners() {
        moreLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                findViewById(R.id.layout_menu_quick_charging_disable).setVisibility(View.VISIBLE);
            }
        });

        findViewById(R.id.layout_menu_quick_charging_disable).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The menu closes first, so it is not left open behind the dialog.
                findViewById(R.id.layout_menu_quick_charging_disable).setVisibility(View.GONE);
                Activity activity = activityRef.get();
                // Skips the dialog when the activity is already finishing, since a dialog cannot
                // be shown for it.
                if (!activity.isFinishing()) {
                    QuickChargingDisableDialog dialog = new QuickChargingDisableDialog(activity);
                    dialog.setCanceledOnTouchOutside(true);
                    dialog.setListener(QuickChargingPage.this);
                    dialog.show();
                }

            }
        });
    }

    public boolean isMenuShowed() {
        return findViewById(R.id.layout_menu_quick_charging_disable).getVisibility() == View.VISIBLE;
    }

    public void hideMenu() {
        findViewById(R.id.layout_menu_quick_charging_disable).setVisibility(View.GONE);
    }

    public void enableWaveView(boolean enable) {
        if (enable) {
            // The background wave starts one second after the foreground wave, so the two are out
            // of step; disabling stops both at once.
            foregroundWave.onVisibleChanged(View.VISIBLE);
            //相差1秒
            TaskScheduler.scheduleTaskOnUiThread(1000, new Runnable() {
                @Override
                public void run() {
                    backgroundWave.onVisibleChanged(View.VISIBLE);
                }
            });
        } else {
            foregroundWave.onVisibleChanged(View.GONE);
            backgroundWave.onVisibleChanged(View.GONE);
        }
    }


    private void initBattery() {
        BatteryMonitor.getInstance();
        batteryPercent = BatteryMonitor.availBatteryPercent();

    }

    private void refreshTimeAndBattery() {
        long currentTime = System.currentTimeMillis();
        // Clock text uses the 24-hour pattern, for example 14:05.
        timeText.setText(DateUtil.formatTimeWithStyle(currentTime, "HH:mm"));

        String weekString = DateUtil.getWeekString();
        String monthString = DateUtil.getMonthString();
        String date = DateUtil.getDayInMonth(currentTime) + ResourceUtil.getString(R.string.date_unit);
        dateText.setText(weekString + " , " + monthString + " " + date);

        batteryPercentText.setText("" + batteryPercent);
        // Same 20 floor as in setupView; the bubble rise height in showBubbleAnim is computed from
        // this progress.
        backgroundWave.setProgress(Math.max(batteryPercent, 20));

        findViewById(TextView.class, R.id.tv_left_time_desc).setText(R.string.charging_time_consuming);
        if (batteryPercent == 100) {
            chargingTimeText.setText(R.string.charging_finish);
            findViewById(R.id.tv_left_time_desc).setVisibility(View.GONE);
        } else {
            // Remaining time is the per-percent charging time times the missing percents; at 60%
            // this is 40 times the per-percent value.
            long time = TemperatureUtil.getChargingTimeForOnePercent(charging) * (100 - batteryPercent);
            long[] leftHM = DateUtil.getHoursAndMinutes(time);
            String hour = "", minute = "";
            // If the split does not give exactly hours and minutes, both parts stay empty and the
            // label shows a single space.
            if (leftHM.length == 2) {
                // Pads single digits, so 3 hours and 7 minutes become 03 and 07 followed by their
                // unit strings.
                hour = (leftHM[0] < 10 ? "0" + leftHM[0] : leftHM[0]) + ResourceUtil.getString(R.string.hour);
                minute = (leftHM[1] < 10 ? "0" + leftHM[1] : leftHM[1]) + ResourceUtil.getString(R.string.minute);
            }
            chargingTimeText.setText(hour + " " + minute);
            findViewById(R.id.tv_left_time_desc).setVisibility(View.VISIBLE);

        }

        // When not charging these views are INVISIBLE rather than GONE, so the layout keeps their
        // space. At 100% the time-left label stays GONE.
        findViewById(R.id.iv_charging).setVisibility(charging ? View.VISIBLE : View.INVISIBLE);
        findViewById(R.id.tv_charging_time_left).setVisibility(charging ? View.VISIBLE : View.INVISIBLE);
        // Skipped at 100% so that the GONE set above is not overridden.
        if (batteryPercent != 100) findViewById(R.id.tv_left_time_desc).setVisibility(charging ? View.VISIBLE : View.INVISIBLE);


    }

    /**
     * When shown, the three bubbles start 1, 3 and 6 seconds apart so they rise in a staggered
     * way; nothing starts if not charging. Hiding clears the flag first, so any delayed start
     * still pending returns without animating.
     */
    public void showBubble(boolean show) {
        final ImageView bubble1 = findViewById(ImageView.class, R.id.img_bubble1);
        final ImageView bubble2 = findViewById(ImageView.class, R.id.img_bubble2);
        final ImageView bubble3 = findViewById(ImageView.class, R.id.img_bubble3);

        if (show) {
            if (charging) {
                bubbleShowing.set(true);
                showBubbleAnim(bubble1, 1000);
                showBubbleAnim(bubble2, 3000);
                showBubbleAnim(bubble3, 6000);
            }
        } else {
            bubbleShowing.set(false);
            bubble1.clearAnimation();
            bubble2.clearAnimation();
            bubble3.clearAnimation();
        }
    }

    public void showBubbleAnim(final View bubble, int delayTime) {
        // Clears any running animation before the delayed start, so restarting does not stack two
        // animations on one bubble.
        bubble.clearAnimation();
        TaskScheduler.scheduleTaskOnUiThread(delayTime, new Runnable() {
            @Override
            public void run() {
                // Bubbles hidden before the delay ran stay hidden.
                if (!bubbleShowing.get()) return;
                // The rise distance follows the wave height: a 2000 px screen at progress 60 gives
                // 1200 px, and the bubble moves up to -1160, ending 40 px below the wave top.
                int waveHeight = ScreenUtils.getScreenHeight() * backgroundWave.getProgress() / 100;
                TranslateAnimation anim = new TranslateAnimation(0, 0, 0, -waveHeight + 40);
                anim.setDuration(15 * 1000);
                anim.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        // Restarts the same animation while charging, so bubbles loop until
                        // charging stops or the bubbles are hidden.
                        if (charging && bubbleShowing.get()) {
                            // Reuses the same animation object, so the rise distance stays fixed
                            // until showBubble(true) builds new animations.
                            bubble.startAnimation(animation);
                        } else {
                            bubble.clearAnimation();
                        }
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }
                });
                bubble.startAnimation(anim);
            }
        });
    }

    @Override
    public void becomeVisible() {
        super.becomeVisible();
    }

    @Override
    public void pageOnResume() {
        super.pageOnResume();
        // Refreshes at once if the page is already initialized; otherwise it waits one second and
        // checks again, and does nothing if init still has not happened.
        TaskScheduler.scheduleTaskOnUiThread(didInit() ? 0 : 1000, new Runnable() {
            @Override
            public void run() {
                if (didInit()) {
                    refreshTimeAndBattery();
                    // adManager is set in doInit, so the didInit() check keeps this from running
                    // before it exists.
                    adManager.refreshAD();
                }
            }
        });
    }

    @Override
    public boolean onBackPressed() {
        if (findViewById(R.id.layout_menu_quick_charging_disable).getVisibility() == View.VISIBLE) {
            findViewById(R.id.layout_menu_quick_charging_disable).setVisibility(View.GONE);
        }
        // Returns false in both cases, whether or not the menu was open and closed here.
        return false;
    }

    public void onEventMainThread(BatteryState state) {
        batteryPercent = state.batteryPercent();
        charging = state.charging;
        if (didInit()) {
            refreshTimeAndBattery();
            if (!charging) {
                showBubble(false);
            } else {
                // Bubbles restart when they are not running or when the level has changed, so a
                // move from 50% to 51% rebuilds the animations with the new rise height.
                if (!bubbleShowing.get() || lastBubblePercent != batteryPercent) {
                    lastBubblePercent = batteryPercent;
                    //重新刷新一轮
                    showBubble(true);
                }
            }

        }
    }

    public void onEventMainThread(AnimationPauseEvent pauseEvent) {
        if (didInit()) {
            // The pause and resume handlers stop or start both the waves and the bubbles together.
            enableWaveView(false);
            showBubble(false);
        }
    }

    public void onEventMainThread(AnimationResumeEvent resumeEvent) {
        if (didInit()) {
            enableWaveView(true);
            showBubble(true);
        }
    }

    @Override
    public void onCancel() {

    }

    @Override
    public void onOK() {
        // Hides the entry that opens the disable menu after the user confirms the disable dialog.
        moreLayout.setVisibility(View.GONE);
    }


    /**
     * Ad layout settings for this page: a separate layout for each ad network, with the
     * app-install or content layout chosen per ad, 24 dp side margins and no click-time logging.
     */
    private class ChargingAdView extends AdViewConfig {
        public ChargingAdView(View view, String fbKey, String admobKey, int admobType, String tag, boolean banner) {
            super(view, fbKey, admobKey, admobType, tag, banner);
        }

        @Override
        public int getFbViewRes() {
            return R.layout.layout_ad_for_quick_charging;
        }

        @Override
        public int getAdmobViewRes(int orientation, boolean isAppInstallAd) {
            return isAppInstallAd ? R.layout.layout_admob_advanced_app_install_ad_for_charging : R.layout.layout_admob_advanced_content_ad_for_charging;
        }

        @Override
        public int getAdViewMarginLeft() {
            return ScreenUtils.dp2Px(24);
        }

        @Override
        public int getAdViewMarginRight() {
            return ScreenUtils.dp2Px(24);
        }

        @Override
        public boolean shouldLogClickTime() {
            return false;
        }
    }
}
