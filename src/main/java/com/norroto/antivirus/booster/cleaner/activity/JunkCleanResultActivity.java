/*
 * Shows the result after a junk clean, based on the freed size in intent_data. A panel then slides
 * up from the bottom holding either FeatureFillView cards or a native ad. Whichever comes first,
 * the 1.5 s timer or the ad's onAdShow, sets adShown and calls showResultOrAd. The timer asks for
 * cards and onAdShow asks for the ad alone. An ad click while cards exist sets pendingShow, so
 * onResume slides the ad out and the cards in; with no cards the page finishes 1 s after the
 * click. The page registers on EventBus in initViews and unregisters in onDestroy.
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
import com.norroto.antivirus.booster.cleaner.manager.FontUtils;
import com.norroto.antivirus.booster.cleaner.manager.HotDotHelper;
import com.norroto.antivirus.booster.cleaner.model.event.FeatureExitEvent;
import com.norroto.antivirus.booster.cleaner.util.Analytics;
import com.norroto.antivirus.booster.cleaner.util.NumberFormatUtil;
import com.norroto.antivirus.booster.cleaner.util.ScreenUtils;
import com.norroto.antivirus.booster.cleaner.view.FeatureFillView;

import de.greenrobot.event.EventBus;

import java.util.concurrent.atomic.AtomicBoolean;

public class JunkCleanResultActivity extends LocaleBaseActivity
{
    
    /**
     * Read from intent_data. A value of 0 or less shows the "best" status instead of a cleaned
     * size.
     */
    private long resultSize;
    
    private NativeAdManager adManager;
    
    private Context appContext;
    
    /**
     * Number of cards from prepareContent. When it is 0, showResultOrAd always shows the ad, and
     * an ad click finishes the page.
     */
    private int featureCount;
    
    /**
     * Set by an ad click when cards exist, and consumed once by the next onResume.
     */
    private boolean pendingShow;
    
    /**
     * Lets only the first of the timer and onAdShow run showResultOrAd.
     */
    private AtomicBoolean adShown = new AtomicBoolean(false);
    
    /**
     * Compared with FeatureExitEvent.feature, so this page closes when the feature it opened reaches
     * its result.
     */
    private int selectedFeature;
    
    @Override
    final protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_junk_clean_result);
        initViews();
        HotDotHelper.resetHotDotInfo(1);
        scheduleAdShow();
    }
    
    @Override
    protected void onResume()
    {
        super.onResume();
        if (pendingShow)
        {
            hideAdView(true);
            pendingShow = false;
        }
    }
    
    @Override
    public void onBackPressed()
    {
        finishAndLog();
    }
    
    @Override
    protected void logActivity()
    {
        // Started here and ended in finishAndLog, so the timing covers the stay on this page.
        Analytics.logEvent("结果页停留时间", true);
    }
    
    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        // Guarded so that an activity which never registered doesn't call unregister.
        if (EventBus.getDefault().isRegistered(this))
        {
            EventBus.getDefault().unregister(JunkCleanResultActivity.this);
        }
        adManager = null;
    }
    
    private void initViews()
    {
        appContext = this;
        resultSize = getIntent().getLongExtra("intent_data", 0);
        setPageTitle(R.string.result_page_junk_clean);
        // Covers the missing-extra default of 0 as well as negative sizes.
        if (resultSize <= 0)
        {
            findViewById(TextView.class, R.id.tv_clean_result_status).setText(
                getResources().getString(R.string.junk_clean_result_status_best));
        }
        else
        {
            findViewById(TextView.class, R.id.tv_clean_result_status).setText(
                getResources().getString(R.string.cleaned)
                    + ": "
                    + NumberFormatUtil.formatFileSize(this, resultSize, true,
                        "0B"));
        }
        adManager = new NativeAdManager(new ResultAdView(getWindow().getDecorView(), "",
            "ca-app-pub-0000000000000000/0000000002", 2, "", false));
        adManager.setRefreshWhenClicked(false);
        adManager.refreshAD();
        FontUtils.setFontTypes(getWindow().getDecorView(), new int[] {
            R.id.tv_clean_result_title
        });
        FeatureFillView featureFillView = findViewById(FeatureFillView.class,
            R.id.view_feature_fill_view);
        // The returned count decides later whether the cards or the ad fill the panel.
        featureCount = featureFillView.prepareContent(this, 1, shouldBackToMain(),
            new FeatureFillView.FeatureSelectListener()
            {
                @Override
                public void onFeatureSelected(int feature, Intent intent)
                {
                    // Recorded so onEventMainThread can match a later FeatureExitEvent to this
                    // choice; the intent carries the same value under EXTRA_FEATURE.
                    selectedFeature = feature;
                    intent.putExtra(FeatureFillView.EXTRA_FEATURE, feature);
                    startActivity(intent);
                    finish();
                }
            });
        if (!EventBus.getDefault().isRegistered(JunkCleanResultActivity.this))
        {
            EventBus.getDefault().register(JunkCleanResultActivity.this);
        }
    }
    
    private void finishAndLog()
    {
        if (!MainActivity.isActive && shouldBackToMain())
        {
            startActivity(HotDotHelper.getBackDestIntent(this));
        }
        finish();
        Analytics.endTimedEvent("结果页停留时间");
    }
    
    private void scheduleAdShow()
    {
        // The fallback: if no ad has shown after 1500 ms, the cards (or the ad view when there are
        // none) slide in.
        TaskScheduler.scheduleTaskOnUiThread(1500, new Runnable()
        {
            @Override
            public void run()
            {
                if (!adShown.get())
                {
                    // Setting the flag before showing keeps a later onAdShow from starting a
                    // second slide animation.
                    adShown.set(true);
                    showResultOrAd(false);
                    findViewById(FeatureFillView.class, R.id.view_feature_fill_view).prepareAdView();
                }
            }
        });
    }
    
    /**
     * Moves the ad panel from 16 dp below the description down to the screen height. When
     * showFeature is set, the cards then slide back up.
     */
    private void hideAdView(final boolean showFeature)
    {
        // Animates from the panel's top margin down to the screen height. For example, with
        // layout_des ending at 400 px and 16 dp = 32 px, it runs from 432 to 1920 on a 1920 px
        // screen, moving the panel off the bottom.
        ValueAnimator animator = ValueAnimator.ofInt(
            findViewById(R.id.layout_des).getBottom() + ScreenUtils.dp2Px(16),
            ScreenUtils.getScreenHeight());
        animator.setDuration(1000);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener()
        {
            public void onAnimationUpdate(ValueAnimator anim)
            {
                int value = (Integer)anim.getAnimatedValue();
                findViewById(R.id.ad_view).setVisibility(View.VISIBLE);
                // A zero-duration animate() applies each animated value immediately, so the
                // ValueAnimator alone sets the pace.
                findViewById(R.id.ad_view).animate().translationY(value).setDuration(0).start();
            }
        });
        animator.addListener(new Animator.AnimatorListener()
        {
            @Override
            public void onAnimationStart(Animator animator)
            {
            }
            
            @Override
            public void onAnimationEnd(Animator animator)
            {
                if (showFeature)
                {
                    // pendingShow is set only when featureCount > 0, so this slide brings the
                    // cards back rather than the ad.
                    showResultOrAd(false);
                }
            }
            
            @Override
            public void onAnimationCancel(Animator animator)
            {
            }
            
            @Override
            public void onAnimationRepeat(Animator animator)
            {
            }
        });
        animator.setStartDelay(100);
        animator.start();
    }
    
    private void showResultOrAd(final boolean onlyShowAd)
    {
        RelativeLayout adLayout = (RelativeLayout)findViewById(R.id.ad_view);
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)adLayout.getLayoutParams();
        // Places the panel 16 dp below the description; the translation below then slides it into
        // that spot.
        params.topMargin = findViewById(R.id.layout_des).getBottom() + ScreenUtils.dp2Px(16);
        adLayout.setLayoutParams(params);
        // The ad area fills the screen minus 112 dp and the description. For example, 1920 − 224
        // px (density 2) − 300 = 1396 px.
        findViewById(R.id.view_ad).getLayoutParams().height = ScreenUtils.getScreenHeight()
            - ScreenUtils.dp2Px(112) - findViewById(R.id.layout_des).getHeight();
        // Translation runs from the full screen height to 0, moving the panel up from off screen
        // to its margin position.
        ValueAnimator animator = ValueAnimator.ofInt(ScreenUtils.getScreenHeight(), 0);
        animator.setDuration(1000);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener()
        {
            public void onAnimationUpdate(ValueAnimator anim)
            {
                int value = (Integer)anim.getAnimatedValue();
                findViewById(R.id.ad_view).setVisibility(View.VISIBLE);
                findViewById(R.id.ad_view).animate().translationY(value).setDuration(0).start();
            }
        });
        animator.addListener(new Animator.AnimatorListener()
        {
            @Override
            public void onAnimationStart(Animator animator)
            {
                // The choice between ad and cards is made at the start of the animation, so the
                // right content is visible while the panel rises.
                if (onlyShowAd || featureCount == 0)
                {
                    findViewById(R.id.view_ad).setVisibility(View.VISIBLE);
                    findViewById(FeatureFillView.class, R.id.view_feature_fill_view).setVisibility(
                        View.GONE);
                }
                else
                {
                    findViewById(FeatureFillView.class, R.id.view_feature_fill_view).setVisibility(
                        View.VISIBLE);
                    findViewById(R.id.view_ad).setVisibility(View.GONE);
                    
                    Analytics.logEvent("导量-垃圾清理结果页显示");
                    FeatureFillView featureFillView = findViewById(FeatureFillView.class,
                        R.id.view_feature_fill_view);
                    if (featureFillView.hasShowSmartLock())
                    {
                        Analytics.logEvent("显示SmartLock开启卡片");
                    }
                }
            }
            
            @Override
            public void onAnimationEnd(Animator animator)
            {
            
            }
            
            @Override
            public void onAnimationCancel(Animator animator)
            {
            
            }
            
            @Override
            public void onAnimationRepeat(Animator animator)
            {
            }
        });
        // The 100 ms delay lets the margin and height set above take effect before the slide
        // starts.
        animator.setStartDelay(100);
        animator.start();
    }
    
    public void onEventMainThread(FeatureExitEvent holder)
    {
        // A feature of 0 is skipped because selectedFeature is also 0 until a feature is chosen.
        if (holder.feature != 0)
        {
            if (selectedFeature == holder.feature)
            {
                // A cancelled feature leaves this page open.
                if (!isFinishing() && !holder.cancelled)
                {
                    finish();
                }
            }
        }
    }
    
    private class ResultAdView extends AdViewConfig
    {
        
        public ResultAdView(View parentView, String fbPlacementId, String admobId,
                int adChoiceLocation, String mopubId, boolean supportMutiAd)
        {
            super(parentView, fbPlacementId, admobId, adChoiceLocation, mopubId, supportMutiAd);
        }
        
        @Override
        public void onRefreshClicked()
        {
            adManager.forceRefreshAD(true);
        }
        
        @Override
        public void onAdShow()
        {
            super.onAdShow();
            // If the ad arrives before the 1.5 s timer, it is shown alone and the timer then does
            // nothing.
            if (!adShown.get())
            {
                adShown.set(true);
                showResultOrAd(true);
            }
        }
        
        @Override
        public int getAdmobHeight()
        {
            // The Admob view is half the screen height, matching the large result panel.
            return ScreenUtils.getScreenHeight() / 2;
        }
        
        @Override
        public int getFbViewRes()
        {
            return R.layout.layout_facebook_ad_big_result;
        }
        
        @Override
        public void onAdClicked(boolean isBannerClick)
        {
            // With cards present, the cards are prepared now and shown in onResume, after the user
            // returns from the ad.
            if (featureCount > 0)
            {
                pendingShow = true;
                findViewById(FeatureFillView.class, R.id.view_feature_fill_view).prepareAdView();
            }
            else
            {
                // Waits 1000 ms before finishing, since there are no cards to show.
                TaskScheduler.scheduleTaskOnUiThread(1000, new Runnable()
                {
                    @Override
                    public void run()
                    {
                        finishAndLog();
                    }
                });
            }
        }
        
    }
    
}
