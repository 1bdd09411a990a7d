/*
 * Runs a one-shot memory boost screen, usually opened from a shortcut. If the last saved boost is
 * under 30 minutes old it goes straight to the result view. Otherwise a background scan collects
 * cleanable processes and is padded to at least two seconds, then the cleaner gets a copy of that
 * list and the scan view gives way to the boost view. In the boost view, four icon slots are
 * refilled from a list of package names once a second and each icon flies to the centre, while a
 * progress bar and percent counter run for a time derived from the name count. The result and a
 * sliding ad panel appear once both the flights and that timer report done, and the screen closes
 * after three seconds unless an ad was shown.
 */
package com.norroto.antivirus.booster.cleaner.activity;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.text.Html;
import android.util.SparseArray;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.view.animation.ScaleAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.norroto.antivirus.booster.cleaner.R;
import com.norroto.antivirus.booster.cleaner.ads.AdViewConfig;
import com.norroto.antivirus.booster.cleaner.ads.NativeAdManager;
import com.norroto.antivirus.booster.cleaner.diagnostics.Logger;
import com.norroto.antivirus.booster.cleaner.async.TaskScheduler;
import com.norroto.antivirus.booster.cleaner.manager.AppListManager;
import com.norroto.antivirus.booster.cleaner.manager.MemoryCleaner;
import com.norroto.antivirus.booster.cleaner.manager.Prefs;
import com.norroto.antivirus.booster.cleaner.model.event.LongPressFlag;
import com.norroto.antivirus.booster.cleaner.model.pojo.ConfigItem;
import com.norroto.antivirus.booster.cleaner.util.LanguageManager;
import com.norroto.antivirus.booster.cleaner.util.NumberFormatUtil;
import com.norroto.antivirus.booster.cleaner.util.PackageUtils;
import com.norroto.antivirus.booster.cleaner.util.ResourceUtil;
import com.norroto.antivirus.booster.cleaner.util.ScreenUtils;
import com.norroto.antivirus.booster.cleaner.view.CircleProgressBar;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.concurrent.atomic.AtomicBoolean;

public class ShortcutActivity extends LocaleBaseActivity implements MemoryCleaner.CleanListener {

    /**
     * Each scanned process name is kept once; the set's contents, in the set's own order, seed
     * packageNames, which startBoost may then pad with installed packages.
     */
    HashSet<String> scannedPackages = new HashSet<>();
    ArrayList<String> packageNames = new ArrayList<>();

    /**
     * Holds the scan result; its size picks the percentage range in getRandomCleanCount, and a
     * shallow clone of it is what the cleaner receives.
     */
    ArrayList<ConfigItem> cleanableApps = new ArrayList<>();

    RelativeLayout layoutScan;
    ImageView scanIcon;
    Animation scanAnimation;

    /**
     * Set when the scan rotation starts and read in startScan to pad the scan to at least two
     * seconds.
     */
    private long scanStartTime;

    RelativeLayout layoutBoost;
    CircleProgressBar boostProgressBar;
    TextView boostPercent;
    /**
     * Filled with keys 0 to 3 by initIconSlots only after the boost layout's enter animation ends,
     * so boostTask is never scheduled before it is populated.
     */
    SparseArray<IconSlot> iconSlots = new SparseArray<>();
    /**
     * Next position in packageNames to hand to a slot; it only grows, so each name is shown at
     * most once.
     */
    int iconIndex = 0;
    /**
     * Turns true on the tick that hands out the last name; the fly-animation listener needs it
     * before it can report the flights finished.
     */
    AtomicBoolean allIconsQueued = new AtomicBoolean(false);

    /**
     * One of the four flying icons: its ImageView, a reusable animator that moves it to the
     * centre, and a flag marking a new icon that has not flown yet.
     */
    class IconSlot {
        ImageView icon;
        AnimatorSet flyAnimator;
        boolean loaded;
    }

    private NativeAdManager adController;
    /**
     * Set by ShortcutAdView.onAdShow; once true, the three-second auto-finish in showResult does
     * nothing.
     */
    private boolean adShown = false;
    /**
     * Gates for showResult: boostDone belongs to the progress timer and animationDone to the fly
     * animations, and both must be true.
     */
    private boolean boostDone = true;
    private boolean animationDone = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A separate layout is used when the app language is "tr".
        setContentView(LanguageManager.get().getLanguage().equals("tr") ? R.layout.activity_shortcut_tr : R.layout.activity_shortcut);
        bindViews();
        initAd();
        // skip the boost if one ran within the last 30 minutes
        if (System.currentTimeMillis() - Prefs.getLong("last_boost_time", 0L) < 1800000L) {
            // Passes false so the earlier boost time is kept; both gate flags still hold their
            // initial true, so the result shows at once.
            showResult(false);
        } else {
            startScan();
        }
        // Registered after setup so onEventMainThread can close the screen for the rest of its
        // life.
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the fixed-rate icon ticker so it does not keep firing after the activity is gone.
        TaskScheduler.removeScheduledTask(boostTask);
        EventBus.getDefault().unregister(this);
        adController = null;
    }

    @SuppressWarnings("unused")
    public void onEventMainThread(LongPressFlag event) {
        if (!event.longPress) {
            finish();
        }
    }

    private void initAd() {
        // The whole decor view is the ad container; refreshAD starts loading, and ShortcutAdView's
        // callbacks report show and click back here.
        adController = new NativeAdManager(new ShortcutAdView(getWindow().getDecorView(),
                "", "ca-app-pub-0000000000000000/0000000000", 2, "", false));
        adController.refreshAD();
    }

    private void bindViews() {
        layoutScan = findViewById(R.id.layout_scan);
        layoutBoost = findViewById(R.id.layout_boost);
        scanIcon = findViewById(R.id.iv_scan);
        boostProgressBar = findViewById(R.id.cpb_boost_circle_bar);
        boostPercent = findViewById(R.id.tv_boost_percent);
        boostPercent.setText(NumberFormatUtil.formatLocaleInteger(0));
        findViewById(TextView.class, R.id.tv_percent_unit).setText("%");
        // The ad panel starts one screen height below the top, out of sight, until moveAdUp slides
        // it up.
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) findViewById(R.id.linAdView).getLayoutParams();
        layoutParams.topMargin = ScreenUtils.getScreenHeight();
        findViewById(R.id.linAdView).setLayoutParams(layoutParams);
    }

    private void startScan() {
        Logger.debug("ShortcutActivity", "startScan");
        layoutScan.setVisibility(View.VISIBLE);
        layoutBoost.setVisibility(View.INVISIBLE);
        startScanAnimation();
        TaskScheduler.run(new Runnable() {
            @Override
            public void run() {
                // Runs on a worker through TaskScheduler.run, so the list is built off the UI
                // thread.
                final List<ConfigItem> cleanList = MemoryCleaner.getInstance().getCanCleanList(true, true);
                // Pads the scan to two seconds from its start: a 600 ms scan waits 1400 ms more,
                // and a 2500 ms scan gets max(0, -500) = 0.
                TaskScheduler.scheduleTaskOnUiThread(Math.max(0L, 2000L - (System.currentTimeMillis() - scanStartTime)),
                        new Runnable() {
                            @Override
                            public void run() {
                                // The activity may have closed while the scan ran; then nothing is
                                // queued.
                                if (!isFinishing()) {
                                    cleanableApps.addAll(cleanList);
                                    for (ConfigItem cleanItem : cleanList) {
                                        // Deduplicates by processName, so two items for the same
                                        // process give one icon.
                                        scannedPackages.add(cleanItem.processName);
                                    }
                                    packageNames.addAll(scannedPackages);
                                    // The clean starts one second later on a shallow clone of the
                                    // list, passing this activity as the listener and 50 as given.
                                    TaskScheduler.scheduleTaskOnUiThread(1000L,
                                            new Runnable() {
                                                @Override
                                                public void run() {
                                                    MemoryCleaner.getInstance().doMemoryClean(ShortcutActivity.this,
                                                            (ArrayList) cleanableApps.clone(), 50L);
                                                }
                                            });

                                    // stop scan, start boost
                                    hideDescription();
                                }
                            }
                        });
            }
        });
    }

    private void startScanAnimation() {
        scanAnimation = AnimationUtils.loadAnimation(this, R.anim.boost_scan_rotate_animation);
        scanAnimation.setInterpolator(new LinearInterpolator());
        scanIcon.startAnimation(scanAnimation);

        // Taken right after the rotation starts, which is the moment the two-second minimum counts
        // from.
        scanStartTime = System.currentTimeMillis();
    }

    private void hideDescription() {
        findViewById(R.id.tv_desc).setVisibility(View.GONE);
        // Hides the description before the scan icon shrinks away, so only the icon is seen
        // leaving.
        playScanExitAnimation();
    }

    private void playScanExitAnimation() {
        // exit animation
        AlphaAnimation exitAlphaAnimation = new AlphaAnimation(1, 0);
        ScaleAnimation exitScaleAnim = new ScaleAnimation(
                1f, 0f,
                1f, 0f,
                Animation.RELATIVE_TO_SELF, 0.5f,
                Animation.RELATIVE_TO_SELF, 0.5f);
        // Shares one interpolator between the fade and the scale; fillAfter keeps the icon faded
        // and shrunk to nothing once the 800 ms end.
        AnimationSet exitSet = new AnimationSet(true);
        exitSet.addAnimation(exitAlphaAnimation);
        exitSet.addAnimation(exitScaleAnim);
        exitSet.setFillAfter(true);
        exitSet.setDuration(800);

        // enter animation
        final Runnable enterAnimation = new Runnable() {
            @Override
            public void run() {
                // entry animation
                AlphaAnimation enterAlphaAnimation = new AlphaAnimation(0, 1);
                ScaleAnimation enterScaleAnim = new ScaleAnimation(
                        0f, 1f,
                        0f, 1f,
                        Animation.RELATIVE_TO_SELF, 0.5f,
                        Animation.RELATIVE_TO_SELF, 0.5f);
                AnimationSet enterSet = new AnimationSet(true);
                enterSet.addAnimation(enterAlphaAnimation);
                enterSet.addAnimation(enterScaleAnim);
                enterSet.setDuration(1000);
                enterSet.setFillAfter(true);
                enterSet.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        // Slots must exist before startBoost schedules boostTask, which reads
                        // iconSlots on every tick.
                        initIconSlots();

                        startBoost();
                        // The progress bar, the percent counter and the result timer all use
                        // getBoostDuration, so they finish together.
                        startProgressAnimation();
                        startPercentCounter();
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }
                });
                layoutBoost.setVisibility(View.VISIBLE);
                View layoutAnimCenter = findViewById(R.id.layout_anim_center);
                layoutAnimCenter.startAnimation(enterSet);
            }
        };

        // start animation
        TaskScheduler.scheduleTaskOnUiThread(0L, enterAnimation);

        // Ends the endless scan rotation so the exit set is the only animation on the icon.
        scanIcon.clearAnimation();
        scanIcon.startAnimation(exitSet);
    }

    private float[] getCenterPoint() {
        RelativeLayout layoutAnimCenter = (RelativeLayout) findViewById(R.id.layout_anim_center);
        // The layout's centre in its parent; the sum is divided as an int, so left 10 and right
        // 111 give 60.
        float cx = (layoutAnimCenter.getLeft() + layoutAnimCenter.getRight()) / 2;
        float cy = (layoutAnimCenter.getTop() + layoutAnimCenter.getBottom()) / 2;

        return new float[] {cx, cy};
    }

    /**
     * Gives the top-left x and y that put the view's centre on that point: with centre (200, 300)
     * and an 80 by 80 view, the result is (160, 260). A null view gives (0, 0).
     */
    private float[] getCenterOffset(View view) {
        if (view == null) {
            return new float[] {0, 0};
        } else {
            float[] point = getCenterPoint();
            float offsetx = point[0] - view.getWidth() / 2;
            float offsety = point[1] - view.getHeight() / 2;

            return new float[] {offsetx, offsety};
        }
    }

    /**
     * Relies on the slots being keyed 0 to size-1, as initIconSlots puts them. Called from a fly
     * animation's end, where the ending set already reports not running, so at most one means
     * the last flight is ending or one other is still flying.
     */
    private boolean isAtMostOneAnimatorRunning() {
        // Locks iconSlots itself, so the count of running animators is taken under that one lock.
        synchronized (iconSlots) {
            int running = 0;
            for (int i = 0; i < iconSlots.size(); i++) {
                if (iconSlots.get(i).flyAnimator.isRunning()) {
                    running++;
                }
            }
            return running <= 1;
        }
    }

    /**
     * The target is worked out once, from the layout as it is when the slot is built; the start
     * values are fixed too, so every replay starts from the icon's original spot.
     */
    private AnimatorSet createFlyAnimator(View v) {
        float[] offset = getCenterOffset(v);
        ObjectAnimator moveX = ObjectAnimator.ofFloat(v, "x", v.getX(), offset[0]);
        ObjectAnimator moveY = ObjectAnimator.ofFloat(v, "y", v.getY(), offset[1]);
        ObjectAnimator fade = ObjectAnimator.ofFloat(v, "alpha", 1.0f, 0.0f);
        ObjectAnimator shrinkX = ObjectAnimator.ofFloat(v, "scaleX", 1.0f, 0.2f);
        ObjectAnimator shrinkY = ObjectAnimator.ofFloat(v, "scaleY", 1.0f, 0.2f);

        AnimatorSet set = new AnimatorSet();
        set.setInterpolator(new AccelerateInterpolator());
        set.play(moveX).with(moveY).with(fade).with(shrinkX).with(shrinkY);
        // Each flight lasts 500 ms and speeds up towards the centre while shrinking to 0.2 scale
        // and fading out.
        set.setDuration(500);
        // All four sets share this one listener, which is how the last flight to end can report
        // for the group.
        set.addListener(animationEndListener);
        return set;
    }

    private Animator.AnimatorListener animationEndListener = new Animator.AnimatorListener() {
        @Override
        public void onAnimationStart(Animator animation) {

        }

        @Override
        public void onAnimationEnd(Animator animation) {
            // Passes once every name has been handed to a slot and at most one fly animation is
            // still counted as running.
            if (allIconsQueued.get() && isAtMostOneAnimatorRunning()) {
                Logger.debug("shortcut", "all played ....");
                animationDone = true;
                showResult(true);
            }
        }

        @Override
        public void onAnimationCancel(Animator animation) {

        }

        @Override
        public void onAnimationRepeat(Animator animation) {

        }
    };

    /**
     * Maps index 0 to 3 onto the four icon views of the layout; the animator is built right away
     * from that view's current place.
     */
    private IconSlot createIconSlot(int index) {
        IconSlot slot = new IconSlot();
        switch (index) {
            case 0:
                slot.icon = (ImageView) findViewById(R.id.iv_object_0);
                break;
            case 1:
                slot.icon = (ImageView) findViewById(R.id.iv_object_1);
                break;
            case 2:
                slot.icon = (ImageView) findViewById(R.id.iv_object_2);
                break;
            case 3:
                slot.icon = (ImageView) findViewById(R.id.iv_object_3);
                break;
        }
        slot.flyAnimator = createFlyAnimator(slot.icon);
        slot.loaded = false;
        return slot;
    }

    private void initIconSlots() {
        // Exactly four slots with keys 0 to 3, which is the key range isAtMostOneAnimatorRunning
        // walks.
        for (int i = 0; i < 4; i++) {
            iconSlots.put(i, createIconSlot(i));
        }
    }

    private void startBoost() {
        Logger.debug("ShortcutActivity", "startBoostAnim");
        // Pads the list with installed packages up to 12 names, skipping names already present:
        // five scanned names gain up to seven more, and a list of 12 or more is left alone.
        if (packageNames.size() < 12) {
            List<PackageInfo> list = AppListManager.getInstance().getPackageInfoList(false);
            for (PackageInfo pkg : list) {
                if (!packageNames.contains(pkg.packageName)) {
                    packageNames.add(pkg.packageName);
                    if (packageNames.size() >= 12) {
                        break;
                    }
                }
            }
        }
        layoutScan.setVisibility(View.INVISIBLE);
        layoutBoost.setVisibility(View.VISIBLE);
        // Clearing boostDone makes showResult wait for the progress timer.
        boostDone = false;
        // With no icon to fly no fly animation can end, so the progress timer alone decides.
        animationDone = packageNames.isEmpty();
        // Fires at once and then every second; each tick hands up to four new names to the slots.
        TaskScheduler.scheduleTaskAtFixedRateIncludingTaskRunningTime(0L, 1000L, boostTask);
    }

    private Runnable boostTask = new Runnable() {
        @Override
        public void run() {
            // The ticker may not run on the UI thread, so the view work is posted there.
            TaskScheduler.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (!isFinishing()) {
                        synchronized (packageNames) {
                            // With 10 names, tick one fills slots 0 to 3 (names 0 to 3), tick two
                            // names 4 to 7, and tick three puts names 8 and 9 into slots 0 and 1
                            // while slots 2 and 3 stay unloaded.
                            for (int i = 0; i < iconSlots.size() && iconIndex < packageNames.size(); i++) {
                                String packageName = packageNames.get(iconIndex);
                                IconSlot slot = iconSlots.get(i);
                                slot.icon.setImageDrawable(PackageUtils.getPackageIcon(packageName));
                                slot.loaded = true;
                                iconIndex++;
                            }
                        }

                        // Later ticks load nothing and still call playSlotAnimations, which skips
                        // every slot not marked loaded.
                        if (iconIndex >= packageNames.size()) {
                            allIconsQueued.set(true);
                        }

                        playSlotAnimations();
                    }
                }
            });
        }
    };

    private void playSlotAnimations() {
        for (int i = 0; i < iconSlots.size(); i++) {
            final IconSlot slot = iconSlots.get(i);
            // Starts are spaced 200 ms apart (0, 200, 400, 600). Clearing loaded stops a later
            // tick from replaying an icon before it is refilled.
            TaskScheduler.scheduleTaskOnUiThread(i * 200, new Runnable() {
                @Override
                public void run() {
                    if (!isFinishing() && slot.loaded) {
                        slot.icon.setVisibility(View.VISIBLE);
                        slot.flyAnimator.start();
                        slot.loaded = false;
                    }
                }
            });
        }
    }

    private long getBoostDuration() {
        // Integer division by four: 10 names give 2 × 1000 + 500 = 2500 ms, 3 names give 500 ms
        // and 12 names 3500 ms.
        long duration = packageNames.size() / 4 * 1000L + 500L;
        Logger.debug("shortcut", "duration: " + duration);
        return duration;
    }

    private void startProgressAnimation() {
        boostProgressBar.setProgressAnim(100);
        boostProgressBar.setAnimationDuration(getBoostDuration());
        boostProgressBar.startCustomAnimation();
        // packageNames does not change after startBoost, so this second call gives the same
        // duration as the bar's.
        TaskScheduler.scheduleTaskOnUiThread(getBoostDuration(), new Runnable() {
            @Override
            public void run() {
                if (!isFinishing()) {
                    boostDone = true;
                    showResult(true);
                }
            }
        });
    }

    private void startPercentCounter() {
        // Counts 0 to 100 over the boost time, and each value is written in the locale's digits.
        ValueAnimator counter = ValueAnimator.ofInt(0, 100);
        counter.setDuration(getBoostDuration());
        counter.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animator) {
                int value = (int) animator.getAnimatedValue();
                boostPercent.setText(NumberFormatUtil.formatLocaleInteger(value));
            }
        });
        counter.start();
    }

    /**
     * Runs only when both animationDone and boostDone are true. Both start true, so the
     * recent-boost path in onCreate shows the result at once without saving a time. startBoost
     * clears both (animationDone stays true when there is no icon to fly), and the fly-animation
     * end and the progress timer each set their own flag, so
     * only the later of the two gets through.
     */
    private void showResult(boolean saveBoostTime) {
        Logger.debug("ShortcutActivity", "showResult");
        if (animationDone && boostDone) {
            if (saveBoostTime) {
                Prefs.setLong("last_boost_time", System.currentTimeMillis());
            }

            // Stops the icon ticker, since the boost view is hidden from here on.
            TaskScheduler.removeScheduledTask(boostTask);

            findViewById(R.id.linAdView).setVisibility(View.VISIBLE);
            layoutBoost.setVisibility(View.INVISIBLE);

            int count = getRandomCleanCount();
            if (count > 0) {
                // The string's format gets the count with a percent sign, and the text is rendered
                // as HTML.
                findViewById(TextView.class, R.id.tvAppOptimization).setText(Html.fromHtml(String.format(ResourceUtil.getString(R.string.boost_memory), count + "%")));
            } else {
                findViewById(TextView.class, R.id.tvAppOptimization).setText(R.string.best_performance);
            }

            moveAdUp();

            if (!adShown) {
                // Re-checks adShown when the delay ends, so an ad that appears during the three
                // seconds keeps the screen open.
                TaskScheduler.scheduleTaskOnUiThread(3000L, new Runnable() {
                    @Override
                    public void run() {
                        if (!adShown) {
                            finish();
                        }
                    }
                });
            }
        }
    }

    /**
     * No cleanable apps gives 0 (the best-performance text); 1 to 3 give 2 to 6; 4 to 8 give 7 to
     * 11; 9 or more give 12 to 16.
     */
    private int getRandomCleanCount() {
        int size = cleanableApps.size();
        Random random = new Random();

        if (size == 0) {
            return 0;
        } else if (size < 4) {
            return random.nextInt(5) + 2;
        } else if (size < 9) {
            return random.nextInt(5) + 7;
        } else {
            return random.nextInt(5) + 12;
        }
    }

    private void moveAdUp() {
        int height = ScreenUtils.getScreenHeight();
        ObjectAnimator objectAnimator = ObjectAnimator.ofFloat(findViewById(R.id.linAdView),
                "translationY", 0, -(height + ScreenUtils.dp2Px(300)) / 2);
        objectAnimator.setDuration(1000);
        objectAnimator.start();
    }

    /**
     * The clean's progress is not shown; the screen is driven only by its own timers and
     * animations.
     */
    @Override
    public void onCleanStart() { }

    @Override
    public void onClean(String pkg, long sizeFreed) { }

    @Override
    public void onCleanFinish() { }

    /**
     * Supplies the shortcut-specific ad layouts and padding, and passes ad show and click events
     * to this activity.
     */
    private class ShortcutAdView extends AdViewConfig {
        public ShortcutAdView(View adView, String fbPlacementId, String admobMatrixKey, int admobAdId, String moPubMatrixKey, boolean moPubAdAsBanner) {
            super(adView, fbPlacementId, admobMatrixKey, admobAdId, moPubMatrixKey, moPubAdAsBanner);
        }

        @Override
        public int getFbViewRes() {
            return R.layout.layout_facebook_ad_for_shortcut;
        }

        @Override
        public int getAdmobViewRes(int width, boolean mediaAsBanner) {
            // Picks the app-install layout when the media is shown as a banner, and the content
            // layout otherwise.
            return mediaAsBanner ?
                    R.layout.layout_admob_advanced_app_install_ad_for_shortcut :
                    R.layout.layout_admob_advanced_content_ad_for_shortcut;
        }

        @Override
        public int getMediaViewPaddingLeft() {
            // 8 dp of padding on each side of the media view, turned into pixels for this screen.
            return ScreenUtils.dp2Px(8);
        }

        @Override
        public int getMediaViewPaddingRight() {
            return ScreenUtils.dp2Px(8);
        }

        @Override
        public void onAdShow() {
            super.onAdShow();
            // Marks that an ad appeared, so the pending auto-finish from showResult is skipped.
            adShown = true;
        }

        @Override
        public void onAdClicked(boolean recommended) {
            super.onAdClicked(recommended);
            // Closes the screen once the ad's own click handling has run.
            finish();
        }
    }
}
