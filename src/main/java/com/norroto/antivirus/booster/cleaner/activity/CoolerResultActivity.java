/*
 * Result screen shown after cooling. It shows the temperature drop from the "intent_data" extra: 3
 * gives "3℃" plus the reduction text, while 0 gives the optimal text with the description hidden.
 * It also loads a native ad and prepares feature cards. Whichever comes first, the ad's onAdShow
 * or a 1.5 s timer, sets adShown and slides the ad_view container up. The ad path shows only the
 * ad; the timer path shows the cards, unless there are none. If the ad is clicked while cards
 * exist, onResume later slides the ad away and brings the cards in. The activity also listens on
 * EventBus so it can finish when the feature it opened reports its exit.
 */
package com.norroto.antivirus.booster.cleaner.activity;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.norroto.antivirus.booster.cleaner.R;
import com.norroto.antivirus.booster.cleaner.ads.AdViewConfig;
import com.norroto.antivirus.booster.cleaner.ads.NativeAdManager;
import com.norroto.antivirus.booster.cleaner.async.TaskScheduler;
import com.norroto.antivirus.booster.cleaner.manager.HotDotHelper;
import com.norroto.antivirus.booster.cleaner.model.event.FeatureExitEvent;
import com.norroto.antivirus.booster.cleaner.util.Analytics;
import com.norroto.antivirus.booster.cleaner.util.ScreenUtils;
import com.norroto.antivirus.booster.cleaner.util.ResourceUtil;
import com.norroto.antivirus.booster.cleaner.view.FeatureFillView;

import de.greenrobot.event.EventBus;

import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

public class CoolerResultActivity extends LocaleBaseActivity {

    private NativeAdManager adLoader;
    private Context context;
    private TextView titleView;
    private TextView descView;
    /**
     * Read from the "intent_data" extra, defaulting to 0 when the extra is absent.
     */
    private long degreesDropped;

    /**
     * Guards animateResultIn, so only the first of onAdShow and the delayed task triggers it; the
     * later one sees true and does nothing.
     */
    private AtomicBoolean adShown = new AtomicBoolean(false);
    private View adView;
    /**
     * Number of cards prepareContent reports; 0 makes animateResultIn show the ad, and makes an ad
     * click exit the page.
     */
    private int featureCount;
    /**
     * Feature opened from a card, compared against FeatureExitEvent.feature in onEventMainThread.
     */
    private int selectedFeature;
    /**
     * Set by an ad click when cards exist, and consumed in onResume after returning from the ad's
     * target.
     */
    private boolean adClickPending;

    @Override
    protected final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cooler_result);
        initViews();
        setupNothing();

        scheduleAdReveal();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (adClickPending) {
            hideAdView(true);
            adClickPending = false;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unregisters only if registered, to match the conditional register in initViews.
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
        adLoader = null;
    }

    @Override
    public void onBackPressed() {
        // Back goes through exitToMain, so the main screen can be relaunched and the timed event
        // ended.
        exitToMain();
    }

    @Override
    protected void logActivity() {
        // The same event name is ended in exitToMain; a change to one must be made to both.
        Analytics.logEvent("结果页停留时间", true);
    }

    private void initViews() {
        context = this;
        degreesDropped = getIntent().getLongExtra("intent_data", 0);
        adView = findViewById(R.id.ad_view);

        titleView = (TextView) findViewById(R.id.tv_result_title);
        descView = (TextView) findViewById(R.id.tv_result_des);

        // Only positive drops get a number, e.g. 5 becomes "5℃"; a negative value leaves the title
        // empty while the else branch below still shows the description.
        String tempStr = degreesDropped > 0 ? String.format(Locale.getDefault(), "%d", degreesDropped) + "\u2103" : "";
        titleView.setText(tempStr);

        if (degreesDropped == 0) {
            titleView.setText(ResourceUtil.getString(R.string.optimal_upper));
            descView.setVisibility(View.GONE);
        } else {
            descView.setVisibility(View.VISIBLE);
            descView.setText(ResourceUtil.getString(R.string.cooler_result_reduce));
        }

        setPageTitle(R.string.result_page_cooler);
        // Admob type 2 with no Facebook key; the ad refreshes every 300000 ms (5 minutes) and not
        // when clicked.
        adLoader = new NativeAdManager(new CoolerAdView(getWindow().getDecorView(), "",
                "ca-app-pub-0000000000000000/0000000000",
                2, "", false));
        adLoader.setRefreshInterval(300000L);
        adLoader.setRefreshWhenClicked(false);
        adLoader.refreshAD();

        // Taps on the whole container are forwarded to the loader's performClick.
        findViewById(R.id.ad_view).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (adLoader.performClick()) return;
            }
        });

        // The listener records the feature, tags the intent with EXTRA_FEATURE, opens it and
        // finishes this page.
        featureCount = findViewById(FeatureFillView.class, R.id.view_feature_fill_view)
                .prepareContent(this, 16, shouldBackToMain(), new FeatureFillView.FeatureSelectListener() {
                    @Override
                    public void onFeatureSelected(int feature, Intent intent) {
                        selectedFeature = feature;
                        intent.putExtra(FeatureFillView.EXTRA_FEATURE, feature);
                        startActivity(intent);
                        finish();
                    }
                });


        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    private void setupNothing() {
    }

    private void exitToMain() {
        // Relaunches the main screen only when MainActivity is not active and shouldBackToMain
        // allows it; otherwise the page just finishes.
        if (!MainActivity.isActive && shouldBackToMain()) {
            startActivity(HotDotHelper.getBackDestIntent(this));
        }
        finish();
        Analytics.endTimedEvent("结果页停留时间");
    }

    // Shows the result content if no ad has shown within 1.5 seconds.
    private void scheduleAdReveal() {
        // Fallback taken when no ad has shown yet; it passes false, so the cards are shown unless
        // featureCount is 0.
        TaskScheduler.scheduleTaskOnUiThread(1500, new Runnable() {
            @Override
            public void run() {
                if (!adShown.get()) {
                    adShown.set(true);
                    animateResultIn(false);
                    findViewById(FeatureFillView.class, R.id.view_feature_fill_view).prepareAdView();
                }
            }
        });
    }

    /**
     * Slides ad_view from where its margin places it, 16 dp below layout_des, down by the screen
     * height over 1 s, after 100 ms. When showFeature is true it then runs animateResultIn(false),
     * bringing the cards back up.
     */
    private void hideAdView(boolean showFeature) {
        // Animates translationY from 0 to the screen height, pushing the container off screen.
        // Each frame applies the value through a zero-duration view animation and keeps the view
        // visible.
        ValueAnimator valueAnimator = ValueAnimator.ofInt(0, ScreenUtils.getScreenHeight());
        valueAnimator.setDuration(1000L);
        valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                CoolerResultActivity.this.findViewById(R.id.ad_view).setVisibility(View.VISIBLE);
                int value = (int) valueAnimator.getAnimatedValue();
                CoolerResultActivity.this.findViewById(R.id.ad_view).animate().translationY(value).setDuration(0L).start();
            }
        });
        valueAnimator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {

            }

            @Override
            public void onAnimationEnd(Animator animator) {

                if (showFeature) {
                    animateResultIn(false);
                }
            }

            @Override
            public void onAnimationCancel(Animator animator) {

            }

            @Override
            public void onAnimationRepeat(Animator animator) {

            }
        });
        // The 100 ms delay matches the one in animateResultIn.
        valueAnimator.setStartDelay(100L);
        valueAnimator.start();
    }

    /**
     * First places the container 16 dp below layout_des, then sizes view_ad to the screen height
     * minus 112 dp minus layout_des's height. For example, with a 1920 px screen, 336 px for 112
     * dp and a 300 px layout_des, view_ad is 1284 px. It then slides the container from the screen
     * height up to 0. The real layout_des size is read here, so that view must already be laid
     * out.
     */
    private void animateResultIn(final boolean onlyShowAd) {
        RelativeLayout adViewLayout = (RelativeLayout) findViewById(R.id.ad_view);
        RelativeLayout.LayoutParams containerParams = (RelativeLayout.LayoutParams) adViewLayout.getLayoutParams();
        containerParams.topMargin = findViewById(R.id.layout_des).getBottom() + ScreenUtils.dp2Px(16);
        adViewLayout.setLayoutParams(containerParams);
        findViewById(R.id.view_ad).getLayoutParams().height = ScreenUtils.getScreenHeight() - ScreenUtils.dp2Px(112)
                - findViewById(R.id.layout_des).getHeight();

        ValueAnimator va = ValueAnimator.ofInt(ScreenUtils.getScreenHeight(), 0);
        va.setDuration(1000L);
        va.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                CoolerResultActivity.this.findViewById(R.id.ad_view).setVisibility(View.VISIBLE);
                int value = (Integer) animation.getAnimatedValue();
                CoolerResultActivity.this.findViewById(R.id.ad_view).animate().translationY(value).setDuration(0).start();
            }
        });
        va.addListener(new Animator.AnimatorListener() {

            @Override
            public void onAnimationStart(Animator animation) {
                // The content is chosen when the slide starts: the ad alone if requested or if
                // there are no cards; otherwise the cards, plus analytics events.
                if ((onlyShowAd || featureCount == 0)) {
                    findViewById(R.id.view_ad).setVisibility(View.VISIBLE);
                    findViewById(FeatureFillView.class, R.id.view_feature_fill_view).setVisibility(View.GONE);
                } else {
                    findViewById(FeatureFillView.class, R.id.view_feature_fill_view).setVisibility(View.VISIBLE);
                    findViewById(R.id.view_ad).setVisibility(View.GONE);
                    Analytics.logEvent("导量-降温页面结果页显示");
                    // An extra event is logged only when the card set includes the SmartLock card.
                    if (findViewById(FeatureFillView.class, R.id.view_feature_fill_view).hasShowSmartLock()) {
                        Analytics.logEvent("显示SmartLock开启卡片");
                    }
                }
            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }
        });
        va.setStartDelay(100L);
        va.start();
    }

    public void onEventMainThread(FeatureExitEvent holder) {
        // Finishes only when the event's feature equals the feature opened from this page and that
        // feature was not cancelled; a feature of 0 is always ignored.
        if (holder.feature != 0 && selectedFeature == holder.feature) {
            if (!isFinishing() && !holder.cancelled) {
                finish();
            }
        }
    }


    /**
     * Ad configuration whose callbacks drive this page's animations and exits.
     */
    private class CoolerAdView extends AdViewConfig {

        public CoolerAdView(View parent, String defaultSourceName, String admobKey, int admobType, String facebookKey, boolean facebookBannerAd) {
            super(parent, defaultSourceName, admobKey, admobType, facebookKey, facebookBannerAd);
        }

        @Override
        public void onRefreshClicked() {
            // A refresh request from the ad view forces a reload through the loader.
            adLoader.forceRefreshAD(true);
        }

        @Override
        public void onAdShow() {
            super.onAdShow();
            if (!adShown.get()) {
                adShown.set(true);
                animateResultIn(true);
            }
        }

        @Override
        public int getAdmobHeight() {
            // The Admob view is given half the screen height.
            return ScreenUtils.getScreenHeight() / 2;
        }

        @Override
        public void onAdClicked(boolean clickedOnFb) {
            // With cards, the click marks adClickPending and prepares the cards' ad view, so
            // onResume can swap the ad for the cards. Without cards, the page exits to main after
            // 1000 ms.
            if (featureCount > 0) {
                adClickPending = true;
                findViewById(FeatureFillView.class, R.id.view_feature_fill_view).prepareAdView();
            } else {
                TaskScheduler.scheduleTaskOnUiThread(1000, new Runnable() {
                    @Override
                    public void run() {
                        exitToMain();
                    }
                });
            }
        }

        @Override
        public int getFbViewRes() {
            return R.layout.layout_facebook_ad_big_result;
        }
    }


}
