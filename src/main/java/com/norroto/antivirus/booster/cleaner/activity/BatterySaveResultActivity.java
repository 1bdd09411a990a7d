/*
 * Shows the battery-saving result screen: a headline with the estimated extra minutes, recommended
 * feature cards and a native ad, all in one container that slides up from below the screen.
 * onCreate fills the text and cards, starts the ad load and arms a 1.5-second fallback. Whichever
 * comes first, the ad's onAdShow or the fallback, claims adShown and runs showResultLayout; the
 * later one does nothing. When an ad is clicked and cards exist, onResume later slides the ad away
 * and replays the layout with cards. A FeatureExitEvent matching the picked card closes the
 * screen.
 */
package com.norroto.antivirus.booster.cleaner.activity;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.battery.util.BatteryUtil;
import com.norroto.antivirus.booster.cleaner.R;
import com.norroto.antivirus.booster.cleaner.ads.AdViewConfig;
import com.norroto.antivirus.booster.cleaner.ads.NativeAdManager;
import com.norroto.antivirus.booster.cleaner.async.TaskScheduler;
import com.norroto.antivirus.booster.cleaner.manager.HotDotHelper;
import com.norroto.antivirus.booster.cleaner.model.event.FeatureExitEvent;
import com.norroto.antivirus.booster.cleaner.util.Analytics;
import com.norroto.antivirus.booster.cleaner.util.NumberFormatUtil;
import com.norroto.antivirus.booster.cleaner.util.ResourceUtil;
import com.norroto.antivirus.booster.cleaner.util.ScreenUtils;
import com.norroto.antivirus.booster.cleaner.view.FeatureFillView;

import de.greenrobot.event.EventBus;

import java.util.concurrent.atomic.AtomicBoolean;

public class BatterySaveResultActivity extends LocaleBaseActivity{
    private TextView extendValueText;
    private TextView extendByText;
    /**
     * Extra battery time read from the launch intent; 0 means none was passed.
     */
    private long batteryTimeExtra;
    /**
     * Number of cards the feature view filled; 0 makes every layout pass show the ad instead of
     * cards.
     */
    private int featureCount;
    private int selectedFeatureId;
    private NativeAdManager adManager;

    /**
     * Set by the first of the fallback timer and onAdShow to see it false, so the result layout
     * slides in once from those two paths.
     */
    private AtomicBoolean adShown = new AtomicBoolean(false);
    /**
     * Set when an ad click leaves cards to fall back on; consumed once by onResume.
     */
    private boolean hideAdOnResume;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_battery_result);
        initViews();
        loadAd();

        // Show the result layout after 1.5s if no ad has been shown by then
        scheduleAdFallback();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (hideAdOnResume) {
            hideAdView(true);
            hideAdOnResume = false;
        }
    }

    private void initViews() {
        setPageTitle(R.string.result_page_battery_save);
        extendValueText = findViewById(R.id.tv_extend_value);
        extendByText = findViewById(R.id.tv_extend_by);
        batteryTimeExtra = getIntent().getLongExtra("intent_data", 0);
        // A missing or zero extra hides the "extend by" label and shows the fixed promotion text
        // instead of a number.
        if (batteryTimeExtra == 0) {
            extendByText.setVisibility(View.GONE);
            extendValueText.setText(R.string.battery_result_good_promotion);
        } else {
            // Adds a random 2 to 4 minutes to a tenth of the available time, since
            // Math.random()*3+2 lies in [2,5) and the cast truncates. If availBatteryTime returned
            // 120, the result is 14, 15 or 16.
            int extend = BatteryUtil.availBatteryTime(this, (int) batteryTimeExtra) / 10 + (int) (Math.random() * 3 + 2);
            extendValueText.setText(NumberFormatUtil.formatLocaleInteger(extend)+ ResourceUtil.getString(R.string.minute));
        }

        FeatureFillView recommendFeatureContainer = findViewById(FeatureFillView.class, R.id.view_feature_fill_view);
        // The returned count is kept in featureCount, which decides whether cards or the ad fill
        // the space.
        featureCount = recommendFeatureContainer.prepareContent(this, 8, shouldBackToMain(), new FeatureFillView.FeatureSelectListener() {
            @Override
            public void onFeatureSelected(int featureId, Intent intent) {
                // Stored before leaving so that a later FeatureExitEvent can be matched
                // against it.
                selectedFeatureId = featureId;
                intent.putExtra(FeatureFillView.EXTRA_FEATURE, selectedFeatureId);
                startActivity(intent);
                finish();
            }
        });
        // Guarded because greenrobot EventBus throws when one subscriber is registered twice.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }

    }

    private void loadAd() {
        // The listener gets the decor view, so the ad can find its views anywhere in this window.
        adManager = new NativeAdManager(new BatteryAdListener(getWindow().getDecorView(), "", "ca-app-pub-0000000000000000/0000000000", 2, "", false));
        adManager.setRefreshWhenClicked(false);
        adManager.refreshAD();
    }

    @Override
    public void onBackPressed(){
        // Back goes through onFinish so it can return to the back destination and close the timed
        // event.
        onFinish();
    }

    @Override
    protected void logActivity() {
        // Starts a timed analytics event that onFinish ends.
        Analytics.logEvent("结果页停留时间", true);
    }

    public void onFinish() {
        // Opens the back destination only when MainActivity's isActive flag is false and
        // shouldBackToMain() is true; otherwise the screen just closes.
        if (!MainActivity.isActive && shouldBackToMain()) {
            startActivity(HotDotHelper.getBackDestIntent(this));
        }
        finish();
        Analytics.endTimedEvent("结果页停留时间");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }

        // Dropped so the ad manager is not held after the screen is destroyed.
        adManager = null;
    }

    private void scheduleAdFallback() {
        TaskScheduler.scheduleTaskOnUiThread(1500, new Runnable() {
            @Override
            public void run() {
                // Runs only when onAdShow has not already claimed the flag, and passes false, so
                // cards show if any exist.
                if (!adShown.get()) {
                    adShown.set(true);
                    showResultLayout(false);

                    findViewById(FeatureFillView.class, R.id.view_feature_fill_view).prepareAdView();
                }
            }
        });
    }

    private void hideAdView(final boolean showResultAfter) {
        // Slides the ad from where its margin places it, below the description, down by the screen
        // height. When showResultAfter is set, the result layout then runs again with cards.
        ValueAnimator animation = ValueAnimator.ofInt(0, ScreenUtils.getScreenHeight());
        animation.setDuration(1000);
        animation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {

                // Made visible on each frame because the container may still be hidden when the
                // slide begins.
                findViewById(R.id.ad_view).setVisibility(View.VISIBLE);
                int h = (int) animation.getAnimatedValue();
                // A zero-duration animate() moves the view at once to the value of this frame.
                findViewById(R.id.ad_view).animate().translationY(h).setDuration(0).start();
            }
        });
        animation.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {

                if (showResultAfter) {
                    showResultLayout(false);
                }
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
        // Both slides wait 100 ms before moving.
        animation.setStartDelay(100);
        animation.start();
    }

    private void showResultLayout(final boolean fromAd) {
        RelativeLayout adView = findViewById(R.id.ad_view);
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) adView.getLayoutParams();
        // Places the ad container 16dp below the description, where hideAdView starts.
        layoutParams.topMargin = findViewById(R.id.layout_des).getBottom() + ScreenUtils.dp2Px(16);
        adView.setLayoutParams(layoutParams);
        // Sizes the ad area to fill the screen below the description, minus 112dp. On a 1920-pixel
        // screen with dp2Px(112) = 336 and a 400-pixel description, it is 1920 - 336 - 400 = 1184
        // pixels.
        findViewById(R.id.view_ad).getLayoutParams().height = ScreenUtils.getScreenHeight() - ScreenUtils.dp2Px(112) - findViewById(R.id.layout_des).getHeight();
        // Slides the container from one screen height below its place up to translation 0.
        ValueAnimator animation = ValueAnimator.ofInt(ScreenUtils.getScreenHeight(), 0);
        animation.setDuration(1000);
        animation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {

                findViewById(R.id.ad_view).setVisibility(View.VISIBLE);
                int h = (int) animation.getAnimatedValue();
                findViewById(R.id.ad_view).animate().translationY(h).setDuration(0).start();
            }
        });
        animation.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

                // The ad area wins when the call comes from the ad or no cards were filled;
                // otherwise cards replace it and the display is logged.
                if (fromAd || featureCount == 0) {
                    findViewById(R.id.view_ad).setVisibility(View.VISIBLE);
                    findViewById(FeatureFillView.class, R.id.view_feature_fill_view).setVisibility(View.GONE);
                } else {
                    findViewById(FeatureFillView.class, R.id.view_feature_fill_view).setVisibility(View.VISIBLE);
                    findViewById(R.id.view_ad).setVisibility(View.GONE);

                    Analytics.logEvent("导量-省电结果页显示");
                    if (findViewById(FeatureFillView.class, R.id.view_feature_fill_view).hasShowSmartLock()) {
                        Analytics.logEvent("显示SmartLock开启卡片");
                    }
                }
            }

            @Override
            public void onAnimationEnd(Animator animation) {

            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
        animation.setStartDelay(100);
        animation.start();
    }


    private class BatteryAdListener extends AdViewConfig {

        public BatteryAdListener(View view, String fbKey, String admobKey, int admobType, String tag, boolean banner) {
            super(view, fbKey, admobKey, admobType, tag, banner);
        }

        @Override
        public int getFbViewRes() {
            return R.layout.layout_facebook_ad_big_result;
        }

        @Override
        public void onRefreshClicked() {
            // Forces a new ad load through the activity's manager.
            adManager.forceRefreshAD(true);
        }

        @Override
        public void onAdShow() {
            super.onAdShow();
            if (!adShown.get()) {
                adShown.set(true);
                showResultLayout(true);
            }
        }

        @Override
        public int getAdmobHeight() {
            // On a 1920-pixel screen this asks for a 960-pixel ad.
            return ScreenUtils.getScreenHeight() / 2;
        }

        @Override
        public void onAdClicked(boolean fromBtn) {

            // With cards, the ad is swapped for them when the user returns. Without cards, the
            // screen closes one second after the click.
            if (featureCount > 0) {
                hideAdOnResume = true;

                findViewById(FeatureFillView.class, R.id.view_feature_fill_view).prepareAdView();
            } else {
                TaskScheduler.scheduleTaskOnUiThread(1000, new Runnable() {
                    @Override
                    public void run() {
                        onFinish();
                    }
                });
            }
        }
    }

    public void onEventMainThread(FeatureExitEvent holder) {
        // The feature must be nonzero because selectedFeatureId stays 0 until a card is picked, so
        // an event with feature 0 would otherwise match before any selection.
        if (holder.feature != 0 && selectedFeatureId == holder.feature && !isFinishing() && !holder.cancelled) {
            finish();
        }
    }
}
