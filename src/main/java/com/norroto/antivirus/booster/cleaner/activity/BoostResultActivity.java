/*
 * Runs the memory-boost result screen: it measures RAM use, hands a list of processes to
 * MemoryCleaner, and counts the freed size down as each onClean callback arrives. It then plays a
 * chained result animation that ends by revealing either a native ad or a panel of feature cards.
 * onCreate picks the path: if last_boost_time is under 30 minutes old it goes straight to
 * showResult(false); otherwise initData scans on a background task and posts each UI update back.
 * Each animation stage starts the next from its end: showResult, ResultAnimationListener, the icon
 * scale-out, slideScrollIn, scheduleFeatureFill, then showAdSection. The flags listPrepared and
 * canExit decide when a back press may exit, and the screen registers on EventBus so a
 * FeatureExitEvent for the picked feature can close it.
 */
package com.norroto.antivirus.booster.cleaner.activity;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.norroto.antivirus.booster.cleaner.R;
import com.norroto.antivirus.booster.cleaner.ads.AdViewConfig;
import com.norroto.antivirus.booster.cleaner.ads.NativeAdManager;
import com.norroto.antivirus.booster.cleaner.app.ApplicationEx;
import com.norroto.antivirus.booster.cleaner.config.memory.MemoryThreshold;
import com.norroto.antivirus.booster.cleaner.diagnostics.Logger;
import com.norroto.antivirus.booster.cleaner.manager.FontUtils;
import com.norroto.antivirus.booster.cleaner.manager.HotDotHelper;
import com.norroto.antivirus.booster.cleaner.manager.MemoryCleaner;
import com.norroto.antivirus.booster.cleaner.manager.Prefs;
import com.norroto.antivirus.booster.cleaner.model.event.FeatureExitEvent;
import com.norroto.antivirus.booster.cleaner.model.pojo.ConfigItem;
import com.norroto.antivirus.booster.cleaner.async.TaskScheduler;
import com.norroto.antivirus.booster.cleaner.util.Analytics;
import com.norroto.antivirus.booster.cleaner.util.MemoryUtils;
import com.norroto.antivirus.booster.cleaner.util.NumberFormatUtil;
import com.norroto.antivirus.booster.cleaner.util.ResourceUtil;
import com.norroto.antivirus.booster.cleaner.util.ScreenUtils;
import com.norroto.antivirus.booster.cleaner.view.FeatureFillView;
import com.norroto.antivirus.booster.cleaner.view.Rotate3dAnimation;
import com.norroto.antivirus.booster.cleaner.view.wave.WaveView;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * @desc <p>正常结果页</p>
 */
public class BoostResultActivity extends LocaleBaseActivity implements MemoryCleaner.CleanListener {

    public static long defaultDelay = 1000;

    // 进度条开始进度
    private int progressPercent;
    // 广告View
    private View adView;
    // 广告管理类
    private NativeAdManager adManager;

    private TextView titleText;
    private TextView descText;

    /**
     * Filled by initData on the worker task; used for the wave's usage percent and, in showResult,
     * for the percent stored after a boost.
     */
    private long usedMemory;
    private long totalMemory;
    /**
     * Sum of memorySize over appList, set by computeCleanableSize; when it is zero the result
     * texts switch to the nothing-to-clean wording.
     */
    private long cleanableSize;
    /**
     * Starts equal to cleanableSize and drops by each onClean's cleanSize; drives the size counter
     * and the wave level while cleaning.
     */
    private long remainingSize;

    /**
     * Items still waiting for their onClean callback; onClean removes each match, and the list
     * becoming empty triggers showResult.
     */
    private ArrayList<ConfigItem> appList = new ArrayList<ConfigItem>();

    /**
     * True from the moment doMemoryClean is started until showResult clears it; while true,
     * exitIfIdle ignores back presses, and it keeps the clean from being started twice.
     */
    private boolean listPrepared;

    private ValueAnimator rotateAnimator;

    /**
     * Cleared by showResult and set again only when showAdSection's slide-in ends, so back presses
     * are ignored during the result animations.
     */
    private boolean canExit = true;

    /**
     * Count of cards FeatureFillView prepared; zero forces showAdSection to show the ad and makes
     * an ad click schedule an exit instead of queuing the feature panel.
     */
    private int featureCount;
    /**
     * Stays 0 until a card is picked; onEventMainThread requires a nonzero event feature, so the
     * default value never matches.
     */
    private int selectedFeature;

    /**
     * Set by ResultAdListener.onAdShow and read by scheduleFeatureFill to choose between the ad
     * and the feature panel.
     */
    private AtomicBoolean adShown = new AtomicBoolean(false);

    /**
     * Built by scaleOutIcons and started by its caller, which also attaches the listener that
     * continues the sequence.
     */
    private AnimatorSet iconAnimatorSet;


    /**
     * Set when the ad is clicked while feature cards exist; the next onResume slides the ad away
     * and shows the feature panel.
     */
    private boolean pendingAdReturn = false;

    @Override
    protected final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_boost_result);
        init();

        // 30 * 60 * 1000 is 1,800,000 ms. The result is posted 100 ms later rather than called
        // directly, so showResult, which reads layout_top_view's size for its flip pivot, runs
        // after onCreate returns.
        if (System.currentTimeMillis() - Prefs.getLong("last_boost_time", 0) < 30 * 60 * 1000) {
            TaskScheduler.scheduleTaskOnUiThread(100, new Runnable() {
                @Override
                public void run() {
                    showResult(false);
                }
            });
        } else {
            initData();
        }
        HotDotHelper.resetHotDotInfo(2);
        // The true flag starts a timed event; exitIfIdle ends it with the same name.
        Analytics.logEvent("\u7ed3\u679c\u9875\u505c\u7559\u65f6\u95f4", true);
    }

    @Override
    public void onBackPressed() {
        // A back press only acts when exitIfIdle's conditions hold; otherwise it is ignored.
        exitIfIdle();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs once after returning from an ad click: the ad slides down and the feature panel
        // takes its place.
        if (pendingAdReturn) {
            hideAdView(true);
            pendingAdReturn = false;
        }
    }

    /**
     * Starts the arc spin and the wave, then measures memory and builds the clean list on a
     * background task, posting every view change back to the UI thread.
     */
    public void initData() {
        startRotation();
        ((WaveView) findViewById(WaveView.class, R.id.view_wave_result)).onVisibleChanged(View.VISIBLE);
        TaskScheduler.run(new Runnable() {
            @Override
            public void run() {
                totalMemory = MemoryUtils.total();
                long currentAvail = MemoryUtils.available();
                usedMemory = totalMemory - currentAvail;
                // 计算使用百分比
                if (totalMemory != 0) {
                    progressPercent = (int) (usedMemory * 100 / totalMemory);
                }
                TaskScheduler.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ((WaveView) findViewById(WaveView.class, R.id.view_wave_result)).setProgress(progressPercent);
                        // Green below MemoryThreshold.usageWarningPercent, red at or above it.
                        setWidgetColor(progressPercent < MemoryThreshold.usageWarningPercent);
                    }
                });

                // A list passed by the launching screen is used as is; when it is missing or empty
                // a fresh scan from MemoryCleaner is used.
                List<ConfigItem> intentList = (List<ConfigItem>) getIntent().getSerializableExtra("intent_data");
                if (intentList == null || intentList.size() == 0) {
                    intentList = MemoryCleaner.getInstance().getCanCleanList(true, true);
                }
                // 跳过缓存中仍存在且相同的条目
                for (int i = intentList.size() - 1; i >= 0; i--) {
                    ConfigItem item = intentList.get(i);
                    if (Prefs.scanResultBackupCache.containsKey(item.processName)
                            && Prefs.scanResultBackupCache.get(item.processName).pid == item.pid) {
                        intentList.remove(item);
                    }
                }
                final List<ConfigItem> cleanList = intentList;
                TaskScheduler.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The scan may finish after the screen has been closed; touching its views
                        // then is skipped.
                        if (isFinishing()) {
                            return;
                        }
                        // Nothing left to clean: the spin stops, the wave empties and
                        // showResult(true) still records the boost time.
                        if (cleanList.size() == 0) {
                            if (rotateAnimator != null) {
                                rotateAnimator.cancel();
                            }
                            ((WaveView) findViewById(WaveView.class, R.id.view_wave_result)).setProgress(0);
                            showResult(true);
                        } else {
                            appList.addAll(cleanList);
                            computeCleanableSize();
                            if (!listPrepared) {
                                listPrepared = true;
                                // formatSizeByteToArray returns the number at index 0 and its unit
                                // at index 1, which fill the two counter views.
                                String[] sizeInfo = NumberFormatUtil.formatSizeByteToArray(ApplicationEx.getInstance(), cleanableSize, true);
                                ((TextView) findViewById(TextView.class, R.id.tv_memory_capacity)).setText(sizeInfo[0]);
                                ((TextView) findViewById(TextView.class, R.id.tv_memory_size_unit)).setText(sizeInfo[1]);
                                // 加入缓存
                                for (ConfigItem cleanItem : appList) {
                                    // These entries are what the pid check at the top of the scan
                                    // compares against on later runs.
                                    Prefs.scanResultBackupCache.put(cleanItem.processName, cleanItem);
                                }
                                ((WaveView) findViewById(WaveView.class, R.id.view_wave_result)).setProgress(progressPercent);
                                // A clone is passed so MemoryCleaner's list stays separate from
                                // appList, which onClean shrinks. The list is non-empty here, so
                                // the division is safe; the last argument is capped at 100 and
                                // falls as the list grows, e.g. 10 items give 100 and 60 items
                                // give 50.
                                MemoryCleaner.getInstance().doMemoryClean(BoostResultActivity.this, (ArrayList<ConfigItem>) appList.clone(), Math.min(100, 3000 / appList.size()));
                            }
                        }
                    }
                });
            }
        });
    }

    /**
     * Sets up the initial views, the native ad manager, the feature cards and the EventBus
     * registration; onCreate calls it before any data path starts.
     */
    public void init() {
        TextView tv = findViewById(TextView.class, R.id.tv_title);
        tv.setText(ResourceUtil.getString(R.string.boost_do_boost));

        adView = findViewById(R.id.ad_view);

        // 标题
        titleText = ((TextView) findViewById(R.id.tv_result_title));
        // 详情
        descText = ((TextView) findViewById(R.id.tv_result_des));

        // 初始化数据
        ((TextView) findViewById(TextView.class, R.id.tv_memory_capacity)).setText(NumberFormatUtil.formatLocaleInteger(0));
        ((TextView) findViewById(TextView.class, R.id.tv_memory_size_unit)).setText("%");

        FontUtils.setFontTypes(getWindow().getDecorView(), new int[]{
                R.id.tv_memory_capacity,
                R.id.tv_memory_size_unit,
                R.id.tv_ram_des,
                R.id.tv_optimal,
                R.id.clean_text,
                R.id.tv_boost_optimal});

        // The listener is bound to the decor view so it can fill the ad views; the ad refreshes
        // every 300,000 ms, which is 5 minutes, but not after a click.
        adManager = new NativeAdManager(new ResultAdListener(getWindow().getDecorView(),
                "", "ca-app-pub-0000000000000000/0000000000", 2, "", false));
        adManager.setRefreshInterval(300000L);
        adManager.setRefreshWhenClicked(false);
        adManager.refreshAD();

        // Taps anywhere on the ad container are forwarded to the ad manager.
        findViewById(R.id.ad_view).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                adManager.performClick();
            }
        });

        // The return value is the number of cards prepared; choosing a card opens its screen
        // tagged with the type and closes this one.
        featureCount = ((FeatureFillView) findViewById(FeatureFillView.class, R.id.view_feature_fill_view)).prepareContent(this,
                4, shouldBackToMain(), new FeatureFillView.FeatureSelectListener() {
                    @Override
                    public void onFeatureSelected(int type, Intent intent) {
                        // Kept so a later FeatureExitEvent for this type can finish the
                        // screen.
                        selectedFeature = type;
                        intent.putExtra(FeatureFillView.EXTRA_FEATURE, type);
                        startActivity(intent);
                        finish();
                    }
                });

        // Registration lets onEventMainThread receive FeatureExitEvent; the isRegistered guard
        // avoids a second register, and onDestroy unregisters.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    @Override
    public void onCleanStart() {
    }

    // 正在清理的条目
    @Override
    public void onClean(String packageName, long cleanSize) {
        boolean found = false;
        // The loop breaks right after remove, so the list is not iterated further after being
        // changed.
        for (ConfigItem appInfo : appList) {
            if (appInfo.processName.equals(packageName)) {
                appList.remove(appInfo);
                found = true;
                break;
            }
        }
        // An unknown package or a zero total is logged and skips the update, which also avoids
        // dividing by cleanableSize.
        if (!found || cleanableSize == 0) {
            Logger.error(new Exception("not found app info"));
        } else {
            remainingSize = remainingSize - cleanSize;
            // Turns green once less than half remains, e.g. 80 MB left of 200 MB is 0.4.
            setWidgetColor(Double.valueOf(remainingSize) / Double.valueOf(cleanableSize) < 0.5);
            String[] sizeInfo = NumberFormatUtil.formatSizeByteToArray(ApplicationEx.getInstance(), remainingSize, true);
            ((TextView) findViewById(TextView.class, R.id.tv_memory_capacity)).setText(sizeInfo[0]);
            ((TextView) findViewById(TextView.class, R.id.tv_memory_size_unit)).setText(sizeInfo[1]);
            ((WaveView) findViewById(WaveView.class, R.id.view_wave_result)).setProgress((int) (remainingSize * 100 / cleanableSize));
        }
        // Checked even when the package was not found, so the last callback still ends the
        // cleaning phase.
        if (appList.size() == 0) {
            if (rotateAnimator != null) {
                rotateAnimator.cancel();
            }
            showResult(true);
        }
    }

    @Override
    public void onCleanFinish() {
    }

    /**
     * Exits only while no clean is running and the result animations have finished. When
     * MainActivity is not active and the screen should return to main, the back destination is
     * opened first.
     */
    private void exitIfIdle() {
        if (!listPrepared && canExit) {
            if (!MainActivity.isActive && shouldBackToMain()) {
                startActivity(HotDotHelper.getBackDestIntent(this));
            }
            finish();

            Analytics.endTimedEvent("\u7ed3\u679c\u9875\u505c\u7559\u65f6\u95f4");
        }
    }

    /**
     * Adapts AdViewConfig to this screen: it records when an ad appears, sizes it to half the
     * screen and reacts to clicks depending on whether feature cards exist.
     */
    private class ResultAdListener extends AdViewConfig {

        public ResultAdListener(View view, String AppKey, String admobID, int type, String fbID,
                                boolean stretch) {
            super(view, AppKey, admobID, type, fbID, stretch);
        }

        @Override
        public void onRefreshClicked() {
            // A user-requested refresh forces a new ad load.
            adManager.forceRefreshAD(true);
        }

        @Override
        public void onAdShow() {
            super.onAdShow();
            // Read later by scheduleFeatureFill to pick the ad panel.
            adShown.set(true);
        }

        @Override
        public int getAdmobHeight() {
            return ScreenUtils.getScreenHeight() / 2;
        }

        @Override
        public void onAdClicked(boolean fbClicked) {
            // With cards available the feature panel is prepared now and shown on return through
            // pendingAdReturn.
            if (featureCount > 0) {
                pendingAdReturn = true;
                ((FeatureFillView) findViewById(FeatureFillView.class, R.id.view_feature_fill_view)).prepareAdView();
            } else {
                // With no features to show, exit is attempted after 1 s. It succeeds only when
                // exitIfIdle's conditions hold.
                TaskScheduler.scheduleTaskOnUiThread(1000, new Runnable() {
                    @Override
                    public void run() {
                        exitIfIdle();
                    }
                });
            }
        }

        @Override
        public int getFbViewRes() {
            return R.layout.layout_facebook_ad_big_result;
        }
    }

    /**
     * Switches the screen to its result state; doBoost is true after a real clean and false when a
     * recent boost is reused, which also empties the wave.
     */
    private void showResult(boolean doBoost) {
        // Blocks back-press exit until showAdSection's slide-in ends.
        canExit = false;

        ((TextView) findViewById(TextView.class, R.id.tv_title)).setText(ResourceUtil.getString(R.string.boost_result_title));
        ((WaveView) findViewById(WaveView.class, R.id.view_wave_result)).onVisibleChanged(View.GONE);
        if (doBoost) {
            // 记录Boost时间
            Prefs.setLong("last_boost_time", System.currentTimeMillis());
            // 记录下boost后clean rate
            int cleanPercent = totalMemory == 0 ? 0 : (int) ((usedMemory - cleanableSize) * 100 / totalMemory);
            Prefs.setKeepBoostPromotion(cleanPercent <= 0 ? 0 : cleanPercent);
        } else {
            ((WaveView) findViewById(WaveView.class, R.id.view_wave_result)).setProgress(0);
        }
        // Clearing the flag lets exitIfIdle exit once canExit is set again.
        listPrepared = false;
        // 翻页动画效果
        float cXTop = findViewById(RelativeLayout.class, R.id.layout_top_view).getWidth() / 2.0f;
        float cYTop = findViewById(RelativeLayout.class, R.id.layout_top_view).getHeight() / 2.0f;

        // First half of the flip, pivoting on the view's centre; ResultAnimationListener swaps the
        // contents when it ends and plays the second half.
        Rotate3dAnimation rotateAnimation = new Rotate3dAnimation(0, 90, cXTop, cYTop, 310.0f, true);
        rotateAnimation.setDuration(500);
        rotateAnimation.setFillAfter(true);
        rotateAnimation.setInterpolator(new AccelerateInterpolator());
        rotateAnimation.setAnimationListener(new ResultAnimationListener());
        findViewById(RelativeLayout.class, R.id.layout_top_view).startAnimation(rotateAnimation);

        // The description shows the cleanable size, or nothing when it is zero.
        descText.setText(cleanableSize > 0 ? NumberFormatUtil.formatFileSize(ApplicationEx.getInstance(), cleanableSize, true, "0B") : "");

        if (cleanableSize == 0) {
            titleText.setText(ResourceUtil.getString(R.string.best_performance));
            descText.setVisibility(View.GONE);
        } else {

            descText.setVisibility(View.VISIBLE);

            titleText.setText(ResourceUtil.getString(R.string.boost_result_promote));
        }
        Prefs.setBoolean("boost_show_main_anim", true);
    }

    /**
     * Rebuilds the total from scratch over appList and resets remainingSize to it, so it must run
     * after appList is filled and before cleaning starts.
     */
    private void computeCleanableSize() {
        cleanableSize = 0;
        for (int i = 0, size = appList.size(); i < size; i++) {
            ConfigItem item = appList.get(i);
            if (item.memorySize == 0) {// 无大小时使用随机值
                item.memorySize = Math.round(100 * 1024 * 1024 * Math.random());
            }
            cleanableSize += item.memorySize;
        }
        remainingSize = cleanableSize;
    }

    /**
     * Chooses the wave's two layer colors: green when isGreen is true, red otherwise.
     */
    public void setWidgetColor(boolean isGreen) {
        if (isGreen) {
            ((WaveView) findViewById(WaveView.class, R.id.view_wave_result)).setAboveWaveColor(ResourceUtil.getColor(R.color.color_FF17E269));
            ((WaveView) findViewById(WaveView.class, R.id.view_wave_result)).setBelowWaveColor(ResourceUtil.getColor(R.color.color_3217E269));
        } else {
            ((WaveView) findViewById(WaveView.class, R.id.view_wave_result)).setAboveWaveColor(ResourceUtil.getColor(R.color.color_FFE54646));
            ((WaveView) findViewById(WaveView.class, R.id.view_wave_result)).setBelowWaveColor(ResourceUtil.getColor(R.color.color_FF4C323B));
        }
    }

    private void startRotation() {
        // One full turn every 4 s, repeating until cancelled when cleaning ends or the screen is
        // destroyed.
        rotateAnimator = ValueAnimator.ofInt(0, 359);
        rotateAnimator.setDuration(4000);
        rotateAnimator.setInterpolator(new LinearInterpolator());
        rotateAnimator.setRepeatCount(ValueAnimator.INFINITE);
        rotateAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                final int value = (int) animation.getAnimatedValue();
                // Each frame sets the arc's rotation directly to the animated angle.
                findViewById(RelativeLayout.class, R.id.layout_arc).setRotation(value);
            }
        });
        rotateAnimator.start();
    }

    /**
     * Builds a 1 s set that shrinks icon1 to zero on both axes; the caller must start it.
     */
    private void scaleOutIcons(View icon1, View icon2) {

        iconAnimatorSet = new AnimatorSet();
        Animator[] animators = new Animator[]{
                ObjectAnimator.ofFloat(icon1, "scaleX", 1.0f, 0.0f),
                ObjectAnimator.ofFloat(icon1, "scaleY", 1.0f, 0.0f)
        };

        iconAnimatorSet.playTogether(animators);
        iconAnimatorSet.setDuration(1000);
    }

    private void fadeOutOptimalText() {
        AlphaAnimation animation = new AlphaAnimation(1.0f, 0);
        animation.setDuration(1000);
        // setFillAfter keeps both texts transparent after the fade ends.
        animation.setFillAfter(true);
        findViewById(TextView.class, R.id.tv_optimal).startAnimation(animation);
        findViewById(TextView.class, R.id.tv_boost_memory).startAnimation(animation);
    }

    /**
     * Slides view_scroll up from layout_top's bottom edge to its resting place over 1 s after a
     * 100 ms delay, then hides the top area and schedules the ad or feature panel.
     */
    private void slideScrollIn() {

        ValueAnimator valueAnim = ValueAnimator.ofInt(findViewById(R.id.layout_top).getBottom(), 0);
        valueAnim.setDuration(1000);
        valueAnim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                findViewById(R.id.view_scroll).setVisibility(View.VISIBLE);

                int value = (int) animation.getAnimatedValue();

                findViewById(R.id.view_scroll).animate().translationY(value).setDuration(0).start();

            }
        });

        valueAnim.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                // The freed share of total memory, raised to at least 1 when anything was cleaned,
                // e.g. 30 MB of 4,000 MB gives 0, shown as 1%.
                final int percent = totalMemory == 0 ? 0 : (int) (cleanableSize != 0 ? Math.max(cleanableSize * 100 / totalMemory, 1) : 0);
                ((TextView) findViewById(TextView.class, R.id.clean_text)).setText(Html.fromHtml(String.format(ResourceUtil.getString(R.string.boost_memory), percent + "%")));
                findViewById(R.id.view_scroll).setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                findViewById(R.id.view_scroll).setVisibility(View.VISIBLE);
                // The top area is hidden only after the scroll has covered it.
                findViewById(R.id.layout_top).setVisibility(View.INVISIBLE);

                // 显示功能推荐列表
                scheduleFeatureFill();
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }

            @Override
            public void onAnimationCancel(Animator animation) {
            }

        });
        valueAnim.setStartDelay(100);
        valueAnim.start();
    }

    @Override
    protected void onDestroy() {
        // Unregisters from EventBus and cancels the endlessly repeating arc spin so neither
        // outlives the screen.
        super.onDestroy();
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
        if (rotateAnimator != null) {
            rotateAnimator.cancel();
        }
    }

    /**
     * Runs when the first half of the flip ends: hides the wave and arc, shows the big check mark,
     * flips back into view and, after 1 s, starts the fade and icon scale-out that lead to
     * slideScrollIn.
     */
    class ResultAnimationListener implements Animation.AnimationListener {

        @Override
        public void onAnimationStart(Animation animation) {
        }

        @Override
        public void onAnimationEnd(Animation animation) {
            float cXTop = findViewById(RelativeLayout.class, R.id.layout_top_view).getWidth() / 2.0f;
            float cYTop = findViewById(RelativeLayout.class, R.id.layout_top_view).getHeight() / 2.0f;
            findViewById(R.id.layout_wave).setVisibility(View.GONE);
            findViewById(R.id.layout_arc).setVisibility(View.GONE);
            findViewById(R.id.iv_accept_big).setVisibility(View.VISIBLE);
            Rotate3dAnimation rotateAnimation = new Rotate3dAnimation(270, 360, cXTop, cYTop, 310.0f, false);
            rotateAnimation.setDuration(500);
            rotateAnimation.setFillAfter(true);
            rotateAnimation.setInterpolator(new AccelerateInterpolator());
            findViewById(R.id.layout_top_view).startAnimation(rotateAnimation);

            ((TextView) findViewById(TextView.class, R.id.tv_optimal)).setVisibility(View.VISIBLE);
            findViewById(TextView.class, R.id.tv_boost_memory).setVisibility(View.VISIBLE);
            // Zero cleanable size shows the good-state text; otherwise the freed size is appended
            // to the promotion text.
            if (cleanableSize == 0) {
                findViewById(TextView.class, R.id.tv_boost_memory).setText(ResourceUtil.getString(R.string.boost_result_good_promotion));
            } else {
                findViewById(TextView.class, R.id.tv_boost_memory).setText(ResourceUtil.getString(R.string.boost_result_promote) + " " +
                        (cleanableSize > 0 ? NumberFormatUtil.formatFileSize(ApplicationEx.getInstance(), cleanableSize, true, "0B") : ""));
            }

            // Waits 1 s so the flipped result is visible before it fades and shrinks.
            TaskScheduler.scheduleTaskOnUiThread(1000, new Runnable() {
                @Override
                public void run() {
                    fadeOutOptimalText();

                    scaleOutIcons(findViewById(R.id.iv_accept_big), findViewById(R.id.iv_accept_small));
                    iconAnimatorSet.start();
                    // Only the end of the icon scale-out continues the sequence into
                    // slideScrollIn.
                    iconAnimatorSet.addListener(new Animator.AnimatorListener() {
                        @Override
                        public void onAnimationStart(Animator animation) {
                        }

                        @Override
                        public void onAnimationEnd(Animator animation) {
                            slideScrollIn();
                        }

                        @Override
                        public void onAnimationCancel(Animator animation) {
                        }

                        @Override
                        public void onAnimationRepeat(Animator animation) {
                        }
                    });
                }
            });

        }

        @Override
        public void onAnimationRepeat(Animation animation) {
        }
    }

    /**
     * 1.5 s after the scroll slides in, shows the ad if one has appeared; otherwise it shows the
     * feature panel and prepares the ad view within it.
     */
    private void scheduleFeatureFill() {

        TaskScheduler.scheduleTaskOnUiThread(1500, new Runnable() {
            @Override
            public void run() {
                if (adShown.get()) {
                    showAdSection(true);
                } else {
                    showAdSection(false);
                    ((FeatureFillView) findViewById(FeatureFillView.class,
                            R.id.view_feature_fill_view)).prepareAdView();
                }
            }
        });
    }

    /**
     * Slides ad_view from its place down by one screen height over 1 s; with showFeature true the
     * panel then comes back in with the feature cards.
     */
    private void hideAdView(final boolean showFeature) {

        ValueAnimator valueAnim = ValueAnimator.ofInt(0, ScreenUtils.getScreenHeight());
        valueAnim.setDuration(1000);
        valueAnim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                findViewById(R.id.ad_view).setVisibility(View.VISIBLE);

                int value = (int) animation.getAnimatedValue();

                findViewById(R.id.ad_view).animate().translationY(value).setDuration(0).start();
            }
        });

        valueAnim.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                if (showFeature) {
                    showAdSection(false);
                }
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }

            @Override
            public void onAnimationCancel(Animator animation) {
            }

        });
        valueAnim.setStartDelay(100);
        valueAnim.start();
    }

    /**
     * Places ad_view 16 dp below layout_des and sizes view_ad to the screen height minus 112 dp
     * minus layout_des's height, then slides ad_view up from one screen height below to its place
     * over 1 s.
     */
    private void showAdSection(final boolean adMode) {
        RelativeLayout layout = (RelativeLayout) findViewById(R.id.ad_view);
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) (layout.getLayoutParams());
        params.topMargin = findViewById(R.id.layout_des).getBottom() + ScreenUtils.dp2Px(16);
        layout.setLayoutParams(params);

        (findViewById(R.id.view_ad)).getLayoutParams().height =
                ScreenUtils.getScreenHeight() - ScreenUtils.dp2Px(112) - (findViewById(R.id.layout_des)).getHeight();

        ValueAnimator valueAnim = ValueAnimator.ofInt(ScreenUtils.getScreenHeight(), 0);
        valueAnim.setDuration(1000);
        valueAnim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                findViewById(R.id.ad_view).setVisibility(View.VISIBLE);

                int value = (int) animation.getAnimatedValue();

                findViewById(R.id.ad_view).animate().translationY(value).setDuration(0).start();
            }
        });

        valueAnim.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                // The feature cards are shown only when adMode is false and cards exist; any other
                // case shows the ad.
                if (!adMode && featureCount != 0) {
                    findViewById(FeatureFillView.class, R.id.view_feature_fill_view).setVisibility(View.VISIBLE);
                    findViewById(R.id.view_ad).setVisibility(View.GONE);

                    Analytics.logEvent("\u5bfc\u91cf-\u52a0\u901f\u9875\u9762\u7ed3\u679c\u9875\u663e\u793a");
                    final FeatureFillView fillView = ((FeatureFillView) findViewById(FeatureFillView.class,
                            R.id.view_feature_fill_view));
                    if (fillView.hasShowSmartLock()) {
                        Analytics.logEvent("\u663e\u793aSmartLock\u5f00\u542f\u5361\u7247");
                    }
                } else {
                    findViewById(R.id.view_ad).setVisibility(View.VISIBLE);
                    findViewById(FeatureFillView.class, R.id.view_feature_fill_view).setVisibility(View.GONE);
                }
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // Only here does exit become possible again after showResult.
                canExit = true;
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }

            @Override
            public void onAnimationCancel(Animator animation) {
            }

        });
        valueAnim.setStartDelay(100);
        valueAnim.start();
    }

    /**
     * EventBus delivers this on the main thread because of the onEventMainThread method name.
     */
    public void onEventMainThread(FeatureExitEvent event) {
        // Finishes when the event's nonzero feature equals the chosen feature type and cancelled is
        // false.
        if (event.feature != 0 && selectedFeature == event.feature && !isFinishing() && !event.cancelled) {
            finish();
        }
    }
}
