/*
 * Shows the security scan result page, which first requests a native ad and then slides a result
 * area up from below the description. Whichever comes first, the ad's onAdShow callback or a
 * 1.5-second timer, claims the shared adShown flag and picks what that area shows: the ad, or the
 * feature cards. Picking a card launches that feature, records its type and closes this page. An
 * EventBus FeatureExitEvent for that type also closes it. Clicking the ad either queues a swap to
 * the cards for the next onResume or closes the page after a second.
 */
package com.norroto.antivirus.booster.cleaner.activity;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.norroto.antivirus.booster.cleaner.R;
import com.norroto.antivirus.booster.cleaner.ads.NativeAdManager;
import com.norroto.antivirus.booster.cleaner.ads.AdViewConfig;
import com.norroto.antivirus.booster.cleaner.async.TaskScheduler;
import com.norroto.antivirus.booster.cleaner.manager.FontUtils;
import com.norroto.antivirus.booster.cleaner.manager.HotDotHelper;
import com.norroto.antivirus.booster.cleaner.model.event.FeatureExitEvent;
import com.norroto.antivirus.booster.cleaner.util.Analytics;
import com.norroto.antivirus.booster.cleaner.util.ScreenUtils;
import com.norroto.antivirus.booster.cleaner.view.FeatureFillView;

import de.greenrobot.event.EventBus;

import java.util.concurrent.atomic.AtomicBoolean;

public class SecurityResultAdActivity extends LocaleBaseActivity
{

    private NativeAdManager adManager;
    /**
     * Shared by the fallback timer and onAdShow: the first one to find it false sets it, so the
     * result area slides in once, showing either cards or the ad.
     */
    private AtomicBoolean adShown = new AtomicBoolean(false);
    private View adContainer;
    /**
     * Set only by an ad click when cards exist, and cleared by the next onResume after it triggers
     * the swap.
     */
    private boolean pendingRefresh;
    /**
     * Stays 0 until a card is picked, which is why onEventMainThread ignores events whose feature
     * is 0.
     */
    private int selectedFeature;
    /**
     * Count returned by prepareContent. Zero means there are no cards, so showResultCards keeps
     * the ad area visible and an ad click closes the page.
     */
    private int featureCount;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_security_ad_result);
        initViews();
        HotDotHelper.resetHotDotInfo(16);
        // Scheduled after initViews, so the ad request and cards already exist when the timer
        // fires.
        showCardsIfNoAd();
    }

    @Override
    protected void logActivity()
    {
        Analytics.logEvent("\u7ed3\u679c\u9875\u505c\u7559\u65f6\u95f4", true);
    }

    @Override
    public void onBackPressed()
    {
        handleBack();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // On return from an ad click, hideAdView(true) slides the ad down and then calls
        // showResultCards(false). Clearing the flag keeps later resumes from repeating this.
        if (pendingRefresh) {
            hideAdView(true);
            pendingRefresh = false;
        }
    }

    private void initViews()
    {
        setPageTitle(R.string.result_page_security);
        // A scan whose network, root or virus check failed says so instead of "secure".
        if (getIntent().getBooleanExtra("network_not_safe", false)) {
            findViewById(TextView.class, R.id.tv_secure).setText(R.string.network_not_safe);
        }
        adContainer = findViewById(R.id.ad_view);
        adManager = new NativeAdManager(
                new ResultAdView(
                        getWindow().getDecorView(),
                        "", "ca-app-pub-0000000000000000/0000000000",
                        2,
                        "", false));
        // Clicks are left to onAdClicked instead of an automatic refresh.
        adManager.setRefreshWhenClicked(false);
        adManager.refreshAD();
        FontUtils.setFontTypes(getWindow()
                .getDecorView(), new int[] { R.id.tv_secure });
        // The listener copies the chosen type into the launch intent under EXTRA_FEATURE. It then
        // finishes this page, so the back stack skips the result screen.
        featureCount = findViewById(FeatureFillView.class, R.id.view_feature_fill_view)
                .prepareContent(this, FeatureFillView.FEATURE_SECURITY_SCAN, shouldBackToMain(), new FeatureFillView.FeatureSelectListener() {
                    @Override
                    public void onFeatureSelected(int type, Intent intent) {
                        selectedFeature = type;
                        intent.putExtra(FeatureFillView.EXTRA_FEATURE, selectedFeature);
                        startActivity(intent);
                        finish();
                    }
                });
        // greenrobot EventBus throws on a second register of the same subscriber, hence the check.
        if (!EventBus.getDefault().isRegistered(this))
            EventBus.getDefault().register(this);
    }

    private void handleBack()
    {
        // Opens the back destination only when the main screen is not already active and
        // shouldBackToMain allows it. The timed event started in logActivity is ended under the
        // same name.
        if (!MainActivity.isActive && shouldBackToMain()) {
            startActivity(HotDotHelper.getBackDestIntent(this));
        }
        finish();
        Analytics.endTimedEvent("\u7ed3\u679c\u9875\u505c\u7559\u65f6\u95f4");
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        // Unregistering stops the bus from delivering events to a destroyed activity.
        if (EventBus.getDefault().isRegistered(this))
            EventBus.getDefault().unregister(this);
        adManager = null;
    }

    // Falls back to the feature cards if no ad has been shown within the delay.
    private void showCardsIfNoAd()
    {
        TaskScheduler.scheduleTaskOnUiThread(1500L, new Runnable() {
            @Override
            public void run()
            {
                // If onAdShow already claimed the flag, the timer does nothing. Otherwise it shows
                // the cards (byBackAd false).
                if (!(adShown.get())) {
                    adShown.set(true);
                    showResultCards(false);
                    findViewById(FeatureFillView.class, R.id.view_feature_fill_view).prepareAdView();
                }
            }
        });
    }

    private void hideAdView(final boolean showNext)
    {
        // Slides the ad view from where its margin places it, just below the description, down by
        // the screen height, taking it off screen.
        final ValueAnimator objectAnimator = ValueAnimator.ofInt(0, ScreenUtils.getScreenHeight());
        objectAnimator.setDuration(1000L);
        // Each frame applies the animated value, from 0 up to the screen height, as an instant
        // translationY, and keeps the view visible.
        objectAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation)
            {
                findViewById(R.id.ad_view).setVisibility(View.VISIBLE);
                int translationY = (Integer)animation.getAnimatedValue();
                findViewById(R.id.ad_view).animate().translationY(translationY).setDuration(0).start();
            }
        });
        objectAnimator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {

            }

            @Override
            public void onAnimationEnd(Animator animator) {
                // Only onResume passes true, so the cards slide in as the ad leaves.
                if (showNext) {
                    showResultCards(false);
                }
            }

            @Override
            public void onAnimationCancel(Animator animator) {

            }

            @Override
            public void onAnimationRepeat(Animator animator) {

            }
        });
        objectAnimator.setStartDelay(100L);
        objectAnimator.start();
    }

    // Slides the result area in below the description, showing either the ad or the feature cards.
    private void showResultCards(final boolean byBackAd)
    {
        RelativeLayout layout = findViewById(R.id.ad_view);
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) (layout
                .getLayoutParams());
        // Example at density 2: with layout_des bottom at 400 px, the margin is 400 + 32 = 432 px.
        layoutParams.topMargin = findViewById(R.id.layout_des).getBottom() + ScreenUtils.dp2Px(16);
        layout.setLayoutParams(layoutParams);
        // Example: a 1920 px screen at density 2 with a 300 px description gives 1920 - 224 - 300
        // = 1396 px for the ad area.
        findViewById(R.id.view_ad).getLayoutParams().height = ScreenUtils.getScreenHeight() -
                ScreenUtils.dp2Px(112) - (findViewById(R.id.layout_des)).getHeight();
        // Starts a full screen height below its resting place and ends at translationY 0, the
        // reverse of hideAdView.
        ValueAnimator objectAnimator = ValueAnimator.ofInt(ScreenUtils.getScreenHeight(), 0);
        objectAnimator.setDuration(1000L);
        objectAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation)
            {
                findViewById(R.id.ad_view).setVisibility(View.VISIBLE);
                int translationY = (Integer)animation.getAnimatedValue();
                findViewById(R.id.ad_view).animate().translationY(translationY).setDuration(0).start();
            }
        });
        objectAnimator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {
                // Chosen at animation start: the cards when the timer triggered this and cards
                // exist, otherwise the ad area. With no cards, the timer path still shows the ad
                // area.
                if (!byBackAd && (featureCount != 0)) {
                    findViewById(FeatureFillView.class, R.id.view_feature_fill_view).setVisibility(View.VISIBLE);
                    findViewById(R.id.view_ad).setVisibility(View.GONE);
                    Analytics.logEvent("\u5bfc\u91cf-\u5b89\u5168\u626b\u63cf\u7ed3\u679c\u9875\u663e\u793a");
                    if (findViewById(FeatureFillView.class, R.id.view_feature_fill_view).hasShowSmartLock()) {
                        Analytics.logEvent("\u663e\u793aSmartLock\u5f00\u542f\u5361\u7247");
                    }
                }
                else {
                    findViewById(R.id.view_ad).setVisibility(View.VISIBLE);
                    findViewById(FeatureFillView.class, R.id.view_feature_fill_view).setVisibility(View.GONE);
                }
            }

            @Override
            public void onAnimationEnd(Animator animator) {

            }

            @Override
            public void onAnimationCancel(Animator animator) {

            }

            @Override
            public void onAnimationRepeat(Animator animator) {

            }
        });
        objectAnimator.setStartDelay(100L);
        objectAnimator.start();
    }

    @SuppressWarnings("unused")
    public void onEventMainThread(FeatureExitEvent event)
    {
        // Closes only when the event refers to the feature picked here and reports it as not cancelled.
        if ((0 != event.feature) && (selectedFeature == event.feature) && !isFinishing()) {
            if (!event.cancelled) {
                finish();
            }
        }
    }

    /**
     * Ad callbacks that route ad display and clicks back into the activity's flag and card logic.
     */
    private class ResultAdView extends AdViewConfig
    {

        public ResultAdView(View view, String tag, String adUnitId, int priority, String extra, boolean enabled)
        {
            super(view, tag, adUnitId, priority, extra, enabled);
        }

        @Override
        public void onRefreshClicked()
        {
            // Forces a new ad load when the user asks for a refresh.
            adManager.forceRefreshAD(true);
        }

        @Override
        public void onAdShow()
        {
            super.onAdShow();
            // Claiming the flag here makes the pending fallback timer skip the cards and shows the
            // ad area instead.
            if (!adShown.get()) {
                adShown.set(true);
                showResultCards(true);
            }
        }

        @Override
        public int getAdmobHeight()
        {
            // Example: a 1920 px tall screen gives 960 px for the AdMob view.
            return ScreenUtils.getScreenHeight() / 2;
        }

        @Override
        public void onAdClicked(boolean admob)
        {
            // With cards, the swap is deferred to onResume, after the user returns from the ad.
            // Without cards, the page leaves through handleBack after one second.
            if (featureCount > 0) {
                pendingRefresh = true;
                findViewById(FeatureFillView.class, R.id.view_feature_fill_view).prepareAdView();
            }
            else {
                TaskScheduler.scheduleTaskOnUiThread(1000L, new Runnable() {
                    @Override
                    public void run() {
                        handleBack();
                    }
                });
            }
        }

        @Override
        public int getFbViewRes()
        {
            // Layout used when the ad comes from the Facebook network.
            return R.layout.layout_facebook_ad_big_result;
        }
    }
}
