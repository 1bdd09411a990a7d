/*
 * Runs a security scan opened from a shortcut. onCreate sets up the views and a native ad, then
 * startScanQueue builds a ScanSequence whose listener stores each ScanResult, drives an animated
 * percentage counter and collects packages flagged by the virus action. While the queue runs,
 * iconAdder and iconsSlideOutTask take turns: up to five app icons fill a grid, slide up and are
 * cleared, until scanning is turned off. When the last action reports, the counter moves toward
 * 100 and a danger or safe panel slides in. The danger panel's button forwards every result to a
 * follow-up screen, while the safe panel closes itself unless an ad has shown.
 */
package com.norroto.antivirus.booster.cleaner.activity;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.norroto.antivirus.booster.cleaner.R;
import com.norroto.antivirus.booster.cleaner.ads.AdViewConfig;
import com.norroto.antivirus.booster.cleaner.ads.NativeAdManager;
import com.norroto.antivirus.booster.cleaner.diagnostics.Logger;
import com.norroto.antivirus.booster.cleaner.async.TaskScheduler;
import com.norroto.antivirus.booster.cleaner.request.ScanSequence;
import com.norroto.antivirus.booster.cleaner.request.ScanTask;
import com.norroto.antivirus.booster.cleaner.filter.config.AppConfig;
import com.norroto.antivirus.booster.cleaner.manager.AppListManager;
import com.norroto.antivirus.booster.cleaner.manager.FontUtils;
import com.norroto.antivirus.booster.cleaner.model.event.LongPressFlag;
import com.norroto.antivirus.booster.cleaner.model.pojo.ScanResult;
import com.norroto.antivirus.booster.cleaner.model.pojo.SecurityProblemInfo;
import com.norroto.antivirus.booster.cleaner.util.IntentUtil;
import com.norroto.antivirus.booster.cleaner.util.NumberFormatUtil;
import com.norroto.antivirus.booster.cleaner.util.PackageUtils;
import com.norroto.antivirus.booster.cleaner.util.ScreenUtils;
import com.norroto.antivirus.booster.cleaner.view.FeatureFillView;
import com.norroto.antivirus.booster.cleaner.view.MyGridView;
import com.norroto.antivirus.booster.cleaner.view.ViewFinder;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import de.greenrobot.event.EventBus;

public class ShortcutSecurityActivity extends LocaleBaseActivity {
    LinearLayout layoutScan;
    ImageView ivScan;
    TextView tvPercent;
    LinearLayout layoutResultSafe;
    LinearLayout layoutResultDanger;
    /**
     * Number of counter steps still to run before the displayed percentage reaches its current
     * goal. progressTicker decrements it once per tick and removes itself once it drops below
     * zero.
     */
    private int remainingPercent;
    /**
     * Latches to true once handleScanResult reports problems for a finished or failed action.
     * showResultLayout reads it to choose the danger or safe panel.
     */
    private boolean hasDanger;

    /**
     * Holds one entry per action type, keyed by actionType.getType(). The danger button copies its
     * values, in key order, into the list sent to the next screen.
     */
    private SparseArray<ScanResult> scanResults = new SparseArray<>();
    /**
     * Value shown in tvPercent, advanced one step per progressTicker run. targetPercent is set to
     * a random value from 90 to 98 when the queue starts and raised to 100 when the last action
     * finishes.
     */
    private int displayedPercent = 0;
    private int targetPercent = 0;

    private Animation scanAnimation;

    private MyGridView scanAppsGrid; // horizontal icons
    private ScanAppsAdapter scanAppsAdapter; // data for horizontal icons

    private MyGridView dangerAppsGrid; // danger icons
    private DangerAppsAdapter dangerAppsAdapter; // data for danger icons

    /**
     * Gates the icon loop: iconAdder and the slide-out end listener reschedule only while this is
     * true, so clearing it lets the current cycle run out.
     */
    private AtomicBoolean scanning = new AtomicBoolean(false);
    /**
     * Source of the scan grid icons, filled in startScan with packages that are neither system
     * apps nor on the whitelist.
     */
    private List<PackageInfo> installedApps = new ArrayList<>();
    /**
     * Icons now shown in the scan grid. The loop adds one at a time and clears the list after the
     * fifth has slid out.
     */
    private List<Drawable> iconList = new ArrayList<>();
    /**
     * Package names taken from the virus result's problem entries, drawn by DangerAppsAdapter.
     */
    private List<String> dangerPackages = new ArrayList<>();
    /**
     * Position in installedApps for the next icon, wrapped modulo the list size so it stays in
     * range.
     */
    private int iconIndex = 0;
    private boolean launching = false;
    private NativeAdManager adManager;
    /**
     * Set by ShortcutAd.onAdShow. While false, showSafeResult closes the screen a few seconds
     * after the safe panel appears.
     */
    private boolean adShown = false;
    private ScanSequence scanQueue;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Views are bound before the ad and the scan start because both paths touch layoutScan,
        // ivScan and the grid adapters. EventBus registration comes last, so LongPressFlag events
        // arrive only after the scan is running.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_shortcut_security);
        initViews();
        initAd();
        if (shouldSkipScan()) {
            showResultLayout(false);
        } else {
            startScanQueue();
        }
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancelling the queue and clearing scanning stop further scan callbacks and icon
        // rescheduling after the screen is gone. Unregistering matches the registration in
        // onCreate.
        if (scanQueue != null) {
            scanQueue.cancel();
        }
        stopAnimations();
        EventBus.getDefault().unregister(this);
        adManager = null;
    }

    /**
     * EventBus delivers each posted LongPressFlag here on the main thread. Any event whose
     * longPress is false closes this screen.
     */
    public void onEventMainThread(LongPressFlag event) {
        if (!event.longPress) {
            finish();
        }
    }

    /**
     * Builds the ad config on the window's decor view with the privacy policy hidden, then asks
     * the manager to load an ad at once.
     */
    private void initAd() {
        adManager = new NativeAdManager(new ShortcutAd(getWindow().getDecorView(),
                "", "YOUR_ADMOB_AD_UNIT_ID",
                2, "", false));
        adManager.refreshAD();
    }

    private void initViews() {
        layoutScan = findViewById(R.id.layout_scan);
        ivScan = findViewById(R.id.iv_scan);
        tvPercent = findViewById(R.id.tv_percent);
        layoutResultSafe = findViewById(R.id.layout_result_safe);
        layoutResultDanger = findViewById(R.id.layout_result_danger);
        // Clears any icons left over before the scan adapter is attached, so the grid starts
        // empty.
        iconList.clear();
        scanAppsGrid = findViewById(R.id.gv_scan_apps);
        scanAppsAdapter = new ScanAppsAdapter();
        scanAppsGrid.setAdapter(scanAppsAdapter);
        dangerAppsGrid = findViewById(R.id.grid_danger_apps);
        dangerAppsAdapter = new DangerAppsAdapter();
        dangerAppsGrid.setAdapter(dangerAppsAdapter);

        // Marks hasProblem when any stored result, whatever its action type, carries a non-empty
        // payload list. That flag chooses SecurityScanResultActivity over
        // SecurityResultAdActivity.
        findViewById(R.id.tv_danger_view).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ArrayList<ScanResult> scanResultList = new ArrayList<>();
                boolean hasProblem = false;
                for (int i = 0; i < scanResults.size(); i++) {
                    ScanResult scanResult = scanResults.valueAt(i);
                    scanResultList.add(scanResult);
                    if (scanResult.payload != null && ((List) scanResult.payload).size() > 0) {
                        hasProblem = true;
                    }
                }
                startResultActivity(hasProblem, scanResultList);
            }
        });
        // Applies the shared font to the listed text views under the decor view.
        FontUtils.setFontTypes(getWindow().getDecorView(), new int[]{
                R.id.tv_safe_desc,
                R.id.tv_danger_title,
                R.id.tv_danger_view,
                R.id.tv_virus_found,
                R.id.tv_percent,
                R.id.tv_virus_scanning
        });
    }

    /**
     * Returns false, so onCreate always takes the scan path.
     */
    private boolean shouldSkipScan() {
        return false;
    }

    /**
     * Carries parent_type over from the launching intent and adds the results, the security-scan
     * feature id and the back-to-main flag. The start runs 500 ms later on the UI thread, is
     * dropped if this activity is already finishing, and otherwise closes this screen after
     * launching the next one.
     */
    private void startResultActivity(boolean hasProblem, ArrayList<ScanResult> scanResults) {
        final Intent nextIntent = IntentUtil.createActivityStartIntent(this, hasProblem ? SecurityScanResultActivity.class : SecurityResultAdActivity.class);
        String parentType = getIntent().getStringExtra("parent_type");

        nextIntent.putExtra("scan_result", scanResults);
        nextIntent.putExtra("parent_type", parentType);
        nextIntent.putExtra(FeatureFillView.EXTRA_FEATURE, FeatureFillView.FEATURE_SECURITY_SCAN);
        nextIntent.putExtra("back_to_main", shouldBackToMain());
        launching = true;

        TaskScheduler.scheduleTaskOnUiThread(500, new Runnable() {
            @Override
            public void run() {
                if (isFinishing()) {
                    return;
                }
                startActivity(nextIntent);
                finish();
            }
        });

    }

    /**
     * Ad layout settings for this screen: it picks the shortcut-specific Facebook and AdMob
     * layouts, pads the media view by 8 dp on each side, records that an ad was displayed, and
     * closes the activity when the ad is clicked.
     */
    private class ShortcutAd extends AdViewConfig {

        public ShortcutAd(View rootView, String fbPlacementId, String admobPlacementId, int admobType, String adTag, boolean showPrivacyPolicy) {
            super(rootView, fbPlacementId, admobPlacementId, admobType, adTag, showPrivacyPolicy);
        }

        @Override
        public int getFbViewRes() {
            return R.layout.layout_facebook_ad_for_shortcut;
        }

        @Override
        public int getAdmobViewRes(int admobType, boolean isAppInstallAd) {
            return isAppInstallAd ? R.layout.layout_admob_advanced_app_install_ad_for_shortcut
                    : R.layout.layout_admob_advanced_content_ad_for_shortcut;
        }

        @Override
        public int getMediaViewPaddingLeft() {
            return ScreenUtils.dp2Px(8);
        }

        @Override
        public int getMediaViewPaddingRight() {
            return ScreenUtils.dp2Px(8);
        }

        @Override
        public void onAdShow() {
            super.onAdShow();
            // Once an ad has shown, showSafeResult no longer closes the screen on its own.
            adShown = true;
        }

        @Override
        public void onAdClicked(boolean isCustomAd) {
            super.onAdClicked(isCustomAd);
            finish();
        }
    }


    /**
     * The panel is made visible but fully transparent, so it takes part in layout and can be
     * measured before the slide-in. After 500 ms it becomes opaque and slides up. If no ad has
     * shown by then, a check 3000 ms later closes the screen, unless an ad appeared in between.
     */
    private void showSafeResult() {
        this.layoutResultSafe.setVisibility(View.VISIBLE);
        this.layoutResultSafe.setAlpha(0f);

        TaskScheduler.scheduleTaskOnUiThread(500, new Runnable() {
            @Override
            public void run() {
                layoutResultSafe.setAlpha(1f);
                animateSafeLayoutIn();
                if (!adShown) {
                    TaskScheduler.scheduleTaskOnUiThread(3000, new Runnable() {
                        @Override
                        public void run() {
                            if (!adShown) {
                                finish();
                            }
                        }
                    });
                }
            }
        });

    }

    /**
     * Same delayed reveal as the safe panel, but with no self-close: the user leaves through the
     * view button.
     */
    private void showDangerResult() {
        this.layoutResultDanger.setVisibility(View.VISIBLE);
        layoutResultDanger.setAlpha(0f);

        TaskScheduler.scheduleTaskOnUiThread(500, new Runnable() {
            @Override
            public void run() {
                layoutResultDanger.setAlpha(1f);
                animateDangerLayoutIn();
            }
        });
    }

    /**
     * Stops the rotating scan image and the icon loop before hiding the scan layout, so neither
     * keeps animating behind the result panel.
     */
    private void showResultLayout(boolean scan) {
        stopAnimations();
        layoutScan.setVisibility(View.GONE);
        if (hasDanger) {
            showDangerResult();
        } else {
            showSafeResult();
        }
    }

    /**
     * A linear interpolator keeps the rotation speed constant, with no easing at each repeat.
     */
    private void startScanAnimation() {
        scanAnimation = AnimationUtils.loadAnimation(this, R.anim.security_scan_rotate_animation);
        scanAnimation.setInterpolator(new LinearInterpolator());
        ivScan.startAnimation(scanAnimation);
    }

    private void stopScanAnimation() {
        ivScan.clearAnimation();
    }

    /**
     * Filters the installed-package list a single time when the scan starts. It then sets scanning
     * and posts the first iconAdder run after 1000 ms.
     */
    private void startScan() {
        List<PackageInfo> packageInfoList = AppListManager.getInstance().getPackageInfoList(false);
        //删除系统应用
        List<String> whiteLists = AppConfig.whiteList;
        for (PackageInfo packageInfo : packageInfoList) {
            if (!PackageUtils.isSystemApp(packageInfo.packageName) && !whiteLists.contains(packageInfo.packageName)) { // 去除白名单应用
                installedApps.add(packageInfo);
            }
        }

        scanning.set(true);
        TaskScheduler.schedule(1000, iconAdder);
    }

    private void stopScanning() {
        scanning.set(false);
    }

    private void beginScanning() {
        startScanAnimation();
        startScan();
    }

    /**
     * Each tick decrements remainingPercent on the scheduler's thread, then posts a UI step that
     * raises displayedPercent by one. The ticker removes itself when remainingPercent goes
     * negative, or when displayedPercent equals targetPercent while the queue is on its last
     * action. For example, with a target of 100 and 95 shown, remainingPercent starts at 5: five
     * ticks show 96 to 100, and the fifth removes the ticker.
     */
    Runnable progressTicker = new Runnable() {
        @Override
        public void run() {
            remainingPercent--;
            TaskScheduler.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (remainingPercent < 0) {
                        TaskScheduler.removeScheduledTask(progressTicker);
                        return;
                    }
                    ++displayedPercent;
                    boolean lastActionFinished = scanQueue.isLastAction();
                    if (displayedPercent == targetPercent & lastActionFinished) {
                        displayedPercent = targetPercent;
                        TaskScheduler.removeScheduledTask(progressTicker);
                    }

                    // Formats the number with the locale's digits before placing it in the percent
                    // pattern.
                    String fomat = getString(R.string.format_percent);
                    String percentStr = String.format(fomat, NumberFormatUtil.formatLocaleInteger(displayedPercent));
                    tvPercent.setText(percentStr);
                }
            });
        }
    };

    /**
     * Replaces any running ticker with a new one that first runs at once and then every delay
     * milliseconds. The old ticker is removed before scheduling, so if scheduling throws, the
     * exception is printed and the counter stops.
     */
    public void updatePercentage(long delay) {
        try {
            TaskScheduler.removeScheduledTask(progressTicker);
            TaskScheduler.scheduleTaskAtFixedRateIgnoringTaskRunningTime(0, delay, progressTicker);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Slides the panel's y from the bottom of the screen to the position that centers it
     * vertically, over 1000 ms. For example, on a 1920 px screen a 600 px panel ends at 960 - 300
     * = 660.
     */
    private void animateSafeLayoutIn() {
        float finalY;
        float h = layoutResultSafe.getHeight();
        float screenHeight = ScreenUtils.getScreenHeight();
        float center = screenHeight / 2f;
        // fall back to a fixed height while the layout is not measured yet
        if (h == 0f) {
            h = ScreenUtils.dp2Px(300);
        }
        finalY = center - h / 2f;
        ObjectAnimator containerSlide = ObjectAnimator.ofFloat(layoutResultSafe, "y", screenHeight, finalY);
        containerSlide.setDuration(1000);
        containerSlide.start();
    }

    /**
     * Same vertical centering as the safe panel, but falls back to 176 dp, the height used for the
     * danger layout.
     */
    private void animateDangerLayoutIn() {
        float finalY;

        float screenHeight = ScreenUtils.getScreenHeight();
        ViewGroup.LayoutParams layoutParams = layoutResultDanger.getLayoutParams();
        float h = layoutResultDanger.getHeight();
        float center = screenHeight / 2f;
        // fall back to a fixed height while the layout is not measured yet
        if (h == 0) {
            h = ScreenUtils.dp2Px(176);
        }
        finalY = center - h / 2f;
        ObjectAnimator containerSlide = ObjectAnimator.ofFloat(layoutResultDanger, "y", screenHeight, finalY);
        containerSlide.setDuration(1000);
        containerSlide.start();
    }

    /**
     * Binds iconList to the scan grid. Only the last position gets a 500 ms scale from 0 to 1, so
     * each newly added icon pops in. The animation replays whenever that last position is bound
     * again.
     */
    private class ScanAppsAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return iconList.size();
        }

        @Override
        public Object getItem(int i) {
            return iconList.get(i);
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            if (view == null) {
                view = getLayoutInflater().inflate(R.layout.layout_shortcut_app_grid_item, null);
            }

            Drawable appIcon = (Drawable) getItem(i);
            ImageView container = ViewFinder.get(view, R.id.iv_image);
            container.setImageDrawable(appIcon);
            if (i == getCount() - 1) {
                ObjectAnimator animx = ObjectAnimator.ofFloat(view, "scaleX", 0f, 1f);
                ObjectAnimator animy = ObjectAnimator.ofFloat(view, "scaleY", 0f, 1f);
                AnimatorSet animSet = new AnimatorSet();
                animSet.setDuration(500);
                animSet.play(animx).with(animy);
                animSet.start();
            }
            return view;
        }
    }

    /**
     * Binds dangerPackages to the danger grid, looking up each package's icon every time a cell is
     * bound.
     */
    private class DangerAppsAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return dangerPackages.size();
        }

        @Override
        public Object getItem(int i) {
            return dangerPackages.get(i);
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            if (view == null) {
                view = getLayoutInflater().inflate(R.layout.layout_shortcut_app_grid_item, null);
            }

            String appPackage = (String) getItem(i);
            Drawable appIcon = PackageUtils.getPackageIcon(appPackage);
            ImageView container = ViewFinder.get(view, R.id.iv_image);
            container.setImageDrawable(appIcon);
            return view;
        }
    }


    /**
     * Acts only when exactly five icons are present. After a 300 ms delay, it moves every grid
     * child that exists up by its own height plus 50 px over 300 ms. For example, a child at y 40
     * with height 100 ends at -110. When the animation ends, the grid is emptied and the adding
     * loop restarts after 300 ms if scanning is still on.
     */
    Runnable iconsSlideOutTask = new Runnable() {
        @Override
        public void run() {
            if (iconList.size() == 5) {
                // animate all the views
                Collection<Animator> animatorList = new ArrayList<>();
                AnimatorSet animatorSet = new AnimatorSet();
                for (int i = 0; i < scanAppsAdapter.getCount(); i++) {
                    View v = scanAppsGrid.getChildAt(i);
                    if (v != null) {
                        float y = v.getY() - v.getHeight() - 50;
                        ObjectAnimator objectAnimator = ObjectAnimator.ofFloat(v, "y", v.getY(), y);
                        objectAnimator.setDuration(300);
                        animatorList.add(objectAnimator);
                    }
                }
                animatorSet.playTogether(animatorList);
                animatorSet.addListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        iconList.clear();
                        scanAppsAdapter.notifyDataSetChanged();
                        // do the icons added loop again
                        if (scanning.get()) {
                            TaskScheduler.schedule(300, iconAdder);
                        }
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {

                    }

                    @Override
                    public void onAnimationRepeat(Animator animation) {

                    }
                });
                animatorSet.setStartDelay(300);
                animatorSet.start();
            }
        }
    };

    /**
     * Scheduled off the UI thread, so it hops to the UI thread before touching iconList and the
     * adapter. It adds one icon every 200 ms until there are five, then hands off to the
     * slide-out. If scanning is cleared, the loop stops either at the next add or when the
     * slide-out ends.
     */
    Runnable iconAdder = new Runnable() {
        @Override
        public void run() {
            TaskScheduler.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Requires at least one non-system, non-whitelisted app; with none there is no
                    // icon to show. The index wraps, so with 3 apps the icons cycle 0, 1, 2, 0,
                    // and so on.
                    if (installedApps.isEmpty()) {
                        return;
                    }
                    PackageInfo packageInfo = installedApps.get(iconIndex % installedApps.size());
                    iconList.add(PackageUtils.getPackageIcon(packageInfo.packageName));
                    scanAppsAdapter.notifyDataSetChanged();
                    iconIndex = (iconIndex + 1) % installedApps.size();
                    if (iconList.size() < 5) {
                        if (scanning.get()) {
                            TaskScheduler.schedule(200, iconAdder);
                        }
                    } else if (iconList.size() == 5) {
                        TaskScheduler.runOnUiThread(iconsSlideOutTask);
                    }
                }
            });
        }
    };

    /**
     * Stops the rotating image and clears scanning. Icon animations already running finish on
     * their own.
     */
    private void stopAnimations() {
        stopScanAnimation();
        stopScanning();
    }

    /**
     * Any earlier queue is cancelled so its callbacks stop. The new queue is initialized and
     * started before beginScanning starts the rotation and the icon loop.
     */
    private void startScanQueue() {
        // Math.random() is in [0, 1), so the product is in [0, 9) and the cast truncates it,
        // giving a value from 90 to 98.
        targetPercent = (int) (90 + Math.random() * 9);

        if (scanQueue != null) {
            scanQueue.cancel();
        }

        scanQueue = new ScanSequence(new ScanTask.ScanTaskListener() {
            @Override
            public void onScanActionStart(final ScanResult scanResult) {
                // Results are keyed by the actionType's type, so the start, update and finish calls
                // for one action overwrite a single entry.
                scanResults.put(scanResult.actionType.getType(), scanResult);
                // Spreads the gap between the queue's percentage and the displayed value over the
                // action's minDuration. For example, 2000 / (60 - 20) gives one step every 50 ms. A
                // zero gap is skipped to avoid dividing by zero.
                remainingPercent = scanQueue.getPercentage() - displayedPercent;
                if (remainingPercent != 0) {
                    updatePercentage(scanResult.minDuration / remainingPercent);
                }

            }

            @Override
            public void onScanActionUpdated(final ScanResult scanResult) {
                // Updates only replace the stored result. They do not touch the counter or the
                // danger state.
                scanResults.put(scanResult.actionType.getType(), scanResult);
            }

            @Override
            public void onScanActionFinish(final ScanResult scanResult) {
                // Stores the final result, then does the danger check and the queue step on the UI
                // thread.
                scanResults.put(scanResult.actionType.getType(), scanResult);

                TaskScheduler.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        // Once hasDanger is set, later results skip handleScanResult, so
                        // dangerPackages keeps only the packages from the first result that had
                        // problems.
                        if (!hasDanger) {
                            hasDanger = !handleScanResult(scanResult);
                        }
                        if (scanQueue.isLastAction()) {
                            // Runs the counter up to 100 within about a second, past the target it
                            // held at while scanning. At 80 displayed, 1000 / 20 gives 50 ms per
                            // step. A gap of 0 is raised to 1 so the division stays valid.
                            targetPercent = 100;
                            remainingPercent = 100 - displayedPercent;
                            if (0 == remainingPercent) {
                                remainingPercent = 1;
                            }
                            updatePercentage(1000 / remainingPercent);
                            // The 1200 ms wait gives the roughly one-second run-up to 100 time to
                            // finish before the panel replaces the counter.
                            TaskScheduler.scheduleTaskOnUiThread(1200, new Runnable() {
                                @Override
                                public void run() {
                                    showResultLayout(true);
                                }
                            });
                        }
                        // Called after every finished action, the last one included, to keep the
                        // queue moving.
                        scanQueue.runNextAction();
                    }
                });
            }

            // Handled like a finish, except targetPercent is left as it is and the result layout
            // appears at once, without the 1200 ms wait.
            @Override
            public void onError(final ScanResult scanResult) {
                scanResults.put(scanResult.actionType.getType(), scanResult);

                TaskScheduler.scheduleTaskOnUiThread(0, new Runnable() {
                    @Override
                    public void run() {
                        if (!hasDanger) {
                            hasDanger = !handleScanResult(scanResult);
                        }
                        if (scanQueue.isLastAction()) {
                            remainingPercent = 100 - displayedPercent;
                            if (0 == remainingPercent) {
                                remainingPercent = 1;
                            }
                            updatePercentage(1000 / remainingPercent);
                            showResultLayout(true);
                        }
                        scanQueue.runNextAction();
                    }
                });
            }
        }, 4);
        scanQueue.init();

        scanQueue.start();
        beginScanning();
    }

    /**
     * Returns false only for a virus action with a non-empty payload, after adding each problem's
     * package name and refreshing the danger grid. A null or empty virus payload returns true, and
     * any other action type is logged as an error and also returns true. Callers negate the value
     * into hasDanger.
     */
    private boolean handleScanResult(ScanResult scanResult) {

        switch (scanResult.actionType) {

            case ACTION_VIRUS: {
                if (scanResult.payload != null && ((List) scanResult.payload).size() > 0) {
                    for (Object object : (List) scanResult.payload) {
                        SecurityProblemInfo problemInfo = (SecurityProblemInfo) object;
                        dangerPackages.add(problemInfo.packageName);
                    }
                    dangerAppsAdapter.notifyDataSetChanged();
                    return false;
                }
                break;
            }

            default:
                Logger.error(new Exception("unhandled Action Result" + scanResult.actionType));
                break;
        }
        return true;
    }
}
