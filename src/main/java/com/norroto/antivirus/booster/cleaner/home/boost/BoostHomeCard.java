/*
 * Runs the home page's boost card, which shows a memory wave, CPU temperature, battery level,
 * network speed and a per-app battery ranking. doInit builds the card into a MainPageScrollView,
 * binds clicks and registers a connectivity receiver. A repeating UpdateDataTask samples memory
 * and temperature every 2000 ms into atomic fields, then posts updateBoostView and
 * updateTemperatureView to the UI thread. The onEventMainThread overloads apply battery, speed,
 * network-name and battery-stats updates; some of them act only when the page is visible and
 * onScroll has marked it scrolled down. Several views switch between a normal and a "best" layout
 * by checking whether a stored timestamp lies within 30 minutes.
 */
package com.norroto.antivirus.booster.cleaner.home.boost;

import android.animation.ArgbEvaluator;
import android.animation.FloatEvaluator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.TransitionDrawable;
import android.net.ConnectivityManager;
import android.os.Build;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.battery.model.AppBatteryUsage;
import com.battery.stats.BatteryStatsManager;
import com.norroto.antivirus.booster.cleaner.R;
import com.norroto.antivirus.booster.cleaner.ads.AdViewConfig;
import com.norroto.antivirus.booster.cleaner.ads.NativeAdManager;
import com.norroto.antivirus.booster.cleaner.activity.BatteryInstantActivity;
import com.norroto.antivirus.booster.cleaner.activity.BatteryRankActivity;
import com.norroto.antivirus.booster.cleaner.activity.BatterySaveActivity;
import com.norroto.antivirus.booster.cleaner.activity.BoostResultActivity;
import com.norroto.antivirus.booster.cleaner.activity.CoolerActivity;
import com.norroto.antivirus.booster.cleaner.activity.NetworkStatusActivity;
import com.norroto.antivirus.booster.cleaner.app.ApplicationEx;
import com.norroto.antivirus.booster.cleaner.broadcast.NetworkChangeReceiver;
import com.norroto.antivirus.booster.cleaner.diagnostics.Logger;
import com.norroto.antivirus.booster.cleaner.async.TaskScheduler;
import com.norroto.antivirus.booster.cleaner.ui.page.BasePage;
import com.norroto.antivirus.booster.cleaner.manager.BatteryMonitor;
import com.norroto.antivirus.booster.cleaner.manager.CleanListManager;
import com.norroto.antivirus.booster.cleaner.manager.FontUtils;
import com.norroto.antivirus.booster.cleaner.manager.MemoryCleaner;
import com.norroto.antivirus.booster.cleaner.manager.NetworkSpeed;
import com.norroto.antivirus.booster.cleaner.manager.Prefs;
import com.norroto.antivirus.booster.cleaner.manager.RealTimeStatsManager;
import com.norroto.antivirus.booster.cleaner.manager.ServerConfigManager;
import com.norroto.antivirus.booster.cleaner.model.event.BatteryState;
import com.norroto.antivirus.booster.cleaner.model.event.NetworkInfoHolder;
import com.norroto.antivirus.booster.cleaner.model.event.SpeedSummary;
import com.norroto.antivirus.booster.cleaner.model.event.BatteryStatsEvent;
import com.norroto.antivirus.booster.cleaner.model.pojo.ConfigItem;
import com.norroto.antivirus.booster.cleaner.model.pojo.ItemRecord;
import com.norroto.antivirus.booster.cleaner.util.Analytics;
import com.norroto.antivirus.booster.cleaner.util.BatteryFormatter;
import com.norroto.antivirus.booster.cleaner.util.IntentUtil;
import com.norroto.antivirus.booster.cleaner.util.LayoutSizes;
import com.norroto.antivirus.booster.cleaner.util.MemoryUtils;
import com.norroto.antivirus.booster.cleaner.util.NetworkTypeNames;
import com.norroto.antivirus.booster.cleaner.util.NetworkUtil;
import com.norroto.antivirus.booster.cleaner.util.NumberFormatUtil;
import com.norroto.antivirus.booster.cleaner.util.PackageUtils;
import com.norroto.antivirus.booster.cleaner.util.ResourceUtil;
import com.norroto.antivirus.booster.cleaner.util.ScreenUtils;
import com.norroto.antivirus.booster.cleaner.util.SpeedUtils;
import com.norroto.antivirus.booster.cleaner.util.StringUtil;
import com.norroto.antivirus.booster.cleaner.util.TemperatureUtil;
import com.norroto.antivirus.booster.cleaner.util.ToastUtil;
import com.norroto.antivirus.booster.cleaner.view.BoostColorProgressBar;
import com.norroto.antivirus.booster.cleaner.view.CircleProgressBar;
import com.norroto.antivirus.booster.cleaner.view.MainPageScrollView;
import com.norroto.antivirus.booster.cleaner.view.wave.WaveView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

/**
 * The page is its own click listener for the bound card views and its own scroll listener for the
 * scroll view set up in init.
 */
public class BoostHomeCard extends BasePage implements View.OnClickListener, MainPageScrollView.ScrollListener {
    /**
     * Memory threshold for the red warning. updateBoostView turns the wave and button red when the
     * percent is at or above this value and there has been no boost in the last 30 minutes.
     */
    public static int boostWarnPercent = 60;
    /**
     * Created once in init. The same instance is handed to TaskScheduler to schedule in init and
     * becomeVisible, and to remove in becomeInVisible and onDestroy.
     */
    private UpdateDataTask updateTask;
    private TextView downSpeedView;
    private TextView upSpeedView;

    private NativeAdManager boostAdLoader;
    /**
     * Set by BoostResultAdView.onAdShow. While it is false, becomeVisible tries to load and
     * refresh the ad again each time the page is shown.
     */
    private boolean adShown;
    private BroadcastReceiver networkReceiver;
    private BoostColorProgressBar batteryProgress;
    private BoostColorProgressBar batteryBestProgress;
    private BoostColorProgressBar temperatureProgress;
    private BoostColorProgressBar temperatureBestProgress;
    private TextView cpuTempDesView;
    /**
     * Cached pixel width for the temperature text. Zero means no width has been taken yet, and the
     * layout width is not forced until it is set.
     */
    private int cpuTempWidth;
    /**
     * Inflated card content that is handed to scrollView. Most card widgets are looked up on this
     * view rather than through the page's findViewById.
     */
    private ViewGroup cardRootView;
    private MainPageScrollView scrollView;
    /**
     * Filled on a worker thread in pageOnResume and cloned into the boost intent in
     * startBoostActivity. Both sides synchronize on the list itself, so a click never copies a
     * half-filled list.
     */
    private ArrayList<ConfigItem> cleanableApps = new ArrayList<ConfigItem>();
    /**
     * Filled on a worker thread by getCleanableCountText and cloned into the battery-save intent
     * in onClick. Both sides lock on the list's own monitor.
     */
    private ArrayList<ConfigItem> batterySaveApps = new ArrayList<ConfigItem>();
    /**
     * Last temperature written by updateData on the scheduler thread and read on the UI thread.
     * The atomic wrapper itself is sent to CoolerActivity as the org_temperature extra.
     */
    private AtomicInteger temperature = new AtomicInteger(0);
    private TextView networkNameView;
    /**
     * Tracks whether the card is scrolled away from the top. It is set only by onScroll and gates
     * the speed and battery-stats events, the wave animation and the ad refresh in becomeVisible.
     */
    private boolean scrolledDown = false;
    /**
     * Network totals, written both by updateNetworkSpeed's UI callback and by the SpeedSummary
     * handler on the main thread.
     */
    private long downSpeed;
    private long upSpeed;
    private ArrayList speedList;
    /**
     * Guards showAllAnim so the count-up animation starts once. Only pageOnResume's
     * forced-animation branch resets it, which lets a new animation run.
     */
    private AtomicBoolean animationRunning = new AtomicBoolean(false);
    /**
     * Becomes true when showAllAnim starts. From then on, each updateBoostView tick writes the
     * percent text and displayPercent directly instead of waiting for an animation.
     */
    private AtomicBoolean percentUpdating = new AtomicBoolean(false);

    /**
     * Percent currently shown on the card, used as the start value of the next animation. It
     * starts at 0, matching the "0" text set in init.
     */
    private AtomicInteger displayPercent = new AtomicInteger(0);
    private WaveView waveView;
    /**
     * totalMemory, usedMemory and boostPromotionValue are written by updateData on the scheduler
     * thread and read on the UI thread by updateBoostView, which derives memoryPercent from them.
     */
    private AtomicLong totalMemory = new AtomicLong(0L);
    private AtomicLong usedMemory = new AtomicLong(0L);
    private AtomicInteger boostPromotionValue = new AtomicInteger(0);
    private AtomicInteger memoryPercent = new AtomicInteger(0);

    public BoostHomeCard(Activity activity, int layoutId, boolean lazy) {
        super(activity, layoutId, lazy);
    }

    @Override
    protected void doInit() {
        // init must run first, because setupView and every handler rely on the views and the task
        // it creates. The receiver registered last is released in onDestroy.
        init();
        setupView();
        registerNetWorkStateChangeReceiver();
    }

    /**
     * Listens for connectivity changes on the host activity with a NetworkChangeReceiver. The
     * field keeps the receiver so onDestroy can unregister it.
     */
    public void registerNetWorkStateChangeReceiver() {
        // 检查网络状态
        networkReceiver = new NetworkChangeReceiver();
        final IntentFilter filter = new IntentFilter();
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        activityRef.get().registerReceiver(networkReceiver, filter);
    }

    /**
     * Wires the scroll view to this page, inflates and sizes the card, and caches its widgets. It
     * then fills each section once and starts the repeating data task.
     */
    public void init() {
        scrollView = findViewById(MainPageScrollView.class, R.id.view_suction_card_view);
        scrollView.setListener(this);
        // Inflated without a parent. The card becomes part of the page only through
        // scrollView.prepareContent below.
        cardRootView = (ViewGroup) LayoutInflater.from(ApplicationEx.getInstance()).inflate(R.layout.layout_boost_card_root, null);
        // The stub height and the wrapper's minimum height come from LayoutSizes at run time. The
        // stub's params are cast to LinearLayout params, so its parent in the layout must be a
        // LinearLayout.
        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) cardRootView.findViewById(R.id.layout_stub).getLayoutParams();
        layoutParams.height = LayoutSizes.stubHeight;
        cardRootView.findViewById(R.id.layout_stub).setLayoutParams(layoutParams);
        cardRootView.findViewById(R.id.layout_cardview_wrapper).setMinimumHeight(LayoutSizes.cardMinHeight);

        scrollView.prepareContent(activityRef.get(), cardRootView);
        scrollView.setShadowBrotherView(findViewById(R.id.shadow_brother_view));
        // Pairs stub ids inside the card with the page's wave view and memory button. This is why
        // updateBoostView writes the same text to both tv_memory_desc and tv_memory_desc_stub.
        scrollView.bindStubAction(new HashMap<Integer, View>() {
            {
                put(R.id.layout_wave_stub, findViewById(R.id.view_wave));
                put(R.id.tv_memory_desc_stub, findViewById(R.id.tv_memory_desc));
            }
        });
        scrollView.setVerticalScrollBarEnabled(false);

        waveView = findViewById(WaveView.class, R.id.view_wave);
        // The wave starts animating at once. onScroll and the visibility callbacks later switch it
        // between VISIBLE and GONE.
        waveView.onVisibleChanged(View.VISIBLE);

        // Starts the text at 0 to match displayPercent, so the first showAllAnim counts up from 0
        // to the first measured percent.
        findViewById(TextView.class, R.id.tv_memory_percent).setText(formatPercent(0));

        temperatureProgress = (BoostColorProgressBar) cardRootView.findViewById(R.id.view_temperature_progressbar);
        // The first level of 60 matches the 60-degree red threshold in updateTemperatureView. Both
        // progress colors here are the same translucent white.
        temperatureProgress.setFirstLevel(60);
        temperatureProgress.setFirstProgressColor(ResourceUtil.getColor(R.color.color_7AFFFFFF));
        temperatureProgress.setSecondProgressColor(ResourceUtil.getColor(R.color.color_7AFFFFFF));

        // The "best" bars sit in the layouts shown when a cooler or battery save ran within 30
        // minutes, and their second color is green.
        temperatureBestProgress =
                (BoostColorProgressBar) cardRootView.findViewById(R.id.view_temperature_progressbar_best);
        temperatureBestProgress.setSecondProgressColor(ResourceUtil.getColor(R.color.color_7A00C858));
        cpuTempDesView = (TextView) cardRootView.findViewById(R.id.tv_cpu_temp_des);

        batteryProgress = (BoostColorProgressBar) cardRootView.findViewById(R.id.view_battery_progressbar);
        batteryProgress.setSecondProgressColor(ResourceUtil.getColor(R.color.color_7AFFFFFF));
        // Both battery bars start from BatteryMonitor's current value. After that,
        // onEventMainThread(BatteryState) keeps them in step.
        batteryProgress.setProgress(BatteryMonitor.getInstance().availBatteryPercent());
        batteryBestProgress = (BoostColorProgressBar) cardRootView.findViewById(R.id.view_battery_progressbar_best);
        batteryBestProgress.setSecondProgressColor(ResourceUtil.getColor(R.color.color_7A00C858));
        batteryBestProgress.setProgress(BatteryMonitor.getInstance().availBatteryPercent());

        downSpeedView = (TextView) cardRootView.findViewById(R.id.down_network_speed_txt);
        upSpeedView = (TextView) cardRootView.findViewById(R.id.up_network_speed_txt);
        networkNameView = (TextView) cardRootView.findViewById(R.id.tv_network_name);

        // First fill of every section, so the card is not empty before the first timer tick or
        // event arrives.
        updateBatteryCard();
        noop();
        updateNetworkSpeed();
        updateBatteryRank();

        // The null check keeps init from creating a second task. With a 0 delay, the first
        // updateData runs right away and then every 2000 ms.
        if (updateTask == null) {
            updateTask = new UpdateDataTask();
            TaskScheduler.scheduleTaskAtFixedRateIncludingTaskRunningTime(0, 2000, updateTask);
        }
        // loadBoostAd does nothing unless the page is already visible. In that case becomeVisible
        // tries again later.
        loadBoostAd();

        FontUtils.setFontTypes(getView(), new int[]{R.id.tv_app_num, R.id.tv_cpu_temp,
                R.id.tv_memory_percent, R.id.tv_memory_desc, R.id.tv_app_des, R.id.tv_ram_des, R.id.tv_cpu_temp_des,
                R.id.down_network_speed_txt, R.id.up_network_speed_txt, R.id.tv_network_name,
                R.id.tv_instant_battery_title, R.id.tv_boost_power, R.id.tv_boost_drain, R.id.tv_boost_instant_battery_check,
                R.id.tv_realtime_power, R.id.tv_realtime_drain, R.id.tv_battery_usage_rank, R.id.tv_battery_rank_app_name_0,
                R.id.tv_battery_rank_app_name_1, R.id.tv_battery_rank_app_name_2, R.id.tv_battery_rank_app_percent_0,
                R.id.tv_battery_rank_app_percent_1, R.id.tv_battery_rank_app_percent_2, R.id.tv_battery_rank_view_more,
                R.id.tv_network_security, R.id.tv_network_security_more,R.id.tv_network_name_title});
    }

    /**
     * Routes clicks on the listed views to onClick. Each view id chooses one target screen there.
     */
    private void setupView() {
        bindClicks(new int[]{R.id.layout_cpu_cooler, R.id.layout_battery_save, R.id.layout_network_security, R.id.view_wave,
                        R.id.tv_memory_desc, R.id.layout_draining_battery, R.id.layout_boost_card_battery_usage_rank}
                , this);
    }

    /**
     * Creates at most one ad loader, and only when the server config enables the boost ad and the
     * page is visible. Once the loader exists, this method does nothing, and becomeVisible calls
     * refreshAD on it directly.
     */
    private void loadBoostAd() {
        if (boostAdLoader == null && ServerConfigManager.getInstance().isMainBoostAdEnable() && visible) {
            boostAdLoader = new NativeAdManager(new BoostResultAdView(getView(), "", "ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX", 2, "", false));
            // With refresh-on-click set, clicking the ad makes the loader fetch a new one.
            boostAdLoader.setRefreshWhenClicked(true);
            boostAdLoader.refreshAD();
        }
    }

    @Override
    public void becomeVisible() {
        super.becomeVisible();
        RealTimeStatsManager.getInstance().startRealTimeStats(this);
        if (didInit()) {
            // The ad is reloaded when none has been shown yet, or when the user is scrolled down.
            if (!adShown || scrolledDown) {
                loadBoostAd();
                if (boostAdLoader != null) {
                    boostAdLoader.refreshAD();
                }
            }
            // The wave is restarted only at the top, because onScroll hides it while the card is
            // scrolled down.
            if (!scrolledDown) {
                waveView.onVisibleChanged(View.VISIBLE);
            }

            updateBatteryCard();
            updateTemperatureView();
            // Puts the sampling task back on the scheduler after becomeInVisible removed it.
            TaskScheduler.scheduleTaskAtFixedRateIncludingTaskRunningTime(0, 2000, updateTask);
        }
    }

    @Override
    public void becomeInVisible() {
        super.becomeInVisible();
        RealTimeStatsManager.getInstance().stopRealTimeStats(this);
        if (didInit()) {
            waveView.onVisibleChanged(View.GONE);
            TaskScheduler.removeScheduledTask(updateTask);
        }
    }

    @Override
    public void pageOnResume() {
        super.pageOnResume();
        if (didInit()) {
            TaskScheduler.run(new Runnable() {
                @Override
                public void run() {
                    ArrayList<ConfigItem> canCleanList = MemoryCleaner.getInstance().getCanCleanList(true, true);
                    // Locks the same monitor that startBoostActivity uses when it clones this
                    // list.
                    synchronized (cleanableApps) {
                        cleanableApps.clear();
                        cleanableApps.addAll(canCleanList);
                    }
                }
            });
            if (didInit()) {
                if (Prefs.getBoolean("boost_show_main_anim", false)) {
                    // Worked case: displayPercent is set to 100 and memoryPercent is 42 from the
                    // last tick. showAllAnim below then counts the text and wave down from 100 to
                    // 42 over 1000 ms and fades the wave from red to green over 3000 ms.
                    displayPercent.set(100);
                    waveView.setProgress(displayPercent.get());
                    waveView.setAboveWaveColor(ResourceUtil.getColor(R.color.color_FFE54646));
                    waveView.setBelowWaveColor(ResourceUtil.getColor(R.color.color_FF4C323B));
                    findViewById(TextView.class, R.id.tv_memory_desc).setBackgroundResource(R.drawable.btn_red_selector_round100dp);
                    // Clearing both flags lets the showAllAnim call below run again instead of
                    // being skipped.
                    animationRunning.set(false);
                    percentUpdating.set(false);
                    findViewById(TextView.class, R.id.tv_memory_percent).setText(formatPercent(displayPercent.get()));
                }
                updateBatteryCard();
                updateTemperatureView();
                noop();
                updateBatteryRank();
                showAllAnim();
            }
        }
    }

    @Override
    public void onDestroy() {
        // Removes the repeating task. The receiver is unregistered only while the field is
        // non-null, and the field is cleared afterwards, so a second onDestroy does not unregister
        // it twice.
        super.onDestroy();
        TaskScheduler.removeScheduledTask(updateTask);

        if (networkReceiver != null) {
            activityRef.get().unregisterReceiver(networkReceiver);
            networkReceiver = null;
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.layout_draining_battery:
                final Intent intent = IntentUtil.createActivityStartIntent(activityRef.get(), BatteryInstantActivity.class);
                intent.putExtra("parent_type", "实时耗电-主页");
                TaskScheduler.scheduleTaskOnUiThread(200, new Runnable() {
                    @Override
                    public void run() {
                        activityRef.get().startActivity(intent);
                    }
                });
                break;
            case R.id.layout_boost_card_battery_usage_rank:
                final Intent batteryRankIntent =
                        IntentUtil.createActivityStartIntent(activityRef.get(), BatteryRankActivity.class);
                batteryRankIntent.putExtra("parent_type", "耗电排行-主页");
                TaskScheduler.scheduleTaskOnUiThread(200, new Runnable() {
                    @Override
                    public void run() {
                        activityRef.get().startActivity(batteryRankIntent);
                    }
                });
                break;
            // Both the wave and the memory button open the boost screen.
            case R.id.view_wave:
            case R.id.tv_memory_desc:
                startBoostActivity();
                break;
            case R.id.layout_battery_save:
                {
                    // The lock is held while cloning, so the intent gets a shallow copy that
                    // getCleanableCountText cannot change afterwards.
                    synchronized (batterySaveApps) {
                        final Intent batteryIntent = IntentUtil.createActivityStartIntent(activityRef.get(), BatterySaveActivity.class);
                        batteryIntent.putExtra("parent_type", "省电页面-首页按钮");
                        batteryIntent.putExtra("app_list", (ArrayList) batterySaveApps.clone());
                        TaskScheduler.scheduleTaskOnUiThread(150, new Runnable() {
                            @Override
                            public void run() {
                                activityRef.get().startActivity(batteryIntent);
                            }
                        });
                    }
                    break;
                }
            case R.id.layout_cpu_cooler:
                startCoolerActivity();
                break;
            case R.id.layout_network_security:
                openNetworkStatus();
                break;
            default:
                break;
        }
    }

    /**
     * Without a connection it only shows a toast. Otherwise it opens the network screen and passes
     * the network name currently shown on the card, with back_to_main set to true.
     */
    private void openNetworkStatus() {
        if (!NetworkUtil.isConnected(activityRef.get())) {
            ToastUtil.showToast(R.string.scan_need_network_tips, Toast.LENGTH_LONG);
        } else {
            final Intent intent = IntentUtil.createActivityStartIntent(activityRef.get(), NetworkStatusActivity.class);
            intent.putExtra("network_currnet_status", networkNameView.getText());
            intent.putExtra("parent_type", "实时网速-从主页卡片进入");
            intent.putExtra("back_to_main",true);
            TaskScheduler.scheduleTaskOnUiThread(200, new Runnable() {
                @Override
                public void run() {
                    activityRef.get().startActivity(intent);
                }
            });

        }

    }

    /**
     * Runs on the scheduler thread every 2000 ms. Used memory is total minus available. The stored
     * boost promotion is kept for updateBoostView to use as a cap. The view update is then posted
     * to the UI thread.
     */
    public void updateData() {

        totalMemory.set(MemoryUtils.total());
        long available = MemoryUtils.available();
        usedMemory.set(totalMemory.get() - available);

        boostPromotionValue.set(Prefs.getKeepBoostPromotion());

        int newTemp = TemperatureUtil.getDeviceTemperature(activityRef.get());
        int keepTemperature = Prefs.getKeepTemperature();
        // A stored temperature of 0 means no cap. Otherwise the reading is capped and jittered by
        // 0 to 2: a reading of 48 with a stored 40 gives 40, 41 or 42.
        if (keepTemperature != 0) {
            newTemp = Math.min(newTemp, keepTemperature) + (int) (Math.random() * 3);
        }
        temperature.set(newTemp);

        TaskScheduler.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                updateBoostView();
                updateTemperatureView();
            }
        });
    }

    public void updateBoostView() {
        // True when the last boost was under 30 minutes (1,800,000 ms) ago. With no stored time
        // the default 0 makes the gap huge, so the result is false.
        boolean isOptimalBoost = (System.currentTimeMillis() - Prefs.getLong("last_boost_time", 0) < 30 * 60 * 1000);

        // Skips the percent work until updateData has read a total, which also avoids dividing by
        // zero before the first tick.
        if (totalMemory.get() != 0) {
            // The long multiply happens before the divide. For example, 2,800,000,000 used of
            // 4,000,000,000 gives 70.
            memoryPercent.set((int) (usedMemory.get() * 100 / totalMemory.get()));

            if (boostPromotionValue.get() != 0) {
                // 以保存的加速结果为上限，并加入少量随机波动
                memoryPercent.set(Math.min(memoryPercent.get(), boostPromotionValue.get()) + (int) (Math.random() * 2));
            }

            waveView.setProgress(memoryPercent.get());

            // The warning needs both conditions. At 70% the wave turns red unless a boost ran
            // within 30 minutes, in which case it stays green.
            if (memoryPercent.get() >= boostWarnPercent && !isOptimalBoost) {
                waveView.setAboveWaveColor(ResourceUtil.getColor(R.color.color_FFE54646));
                waveView.setBelowWaveColor(ResourceUtil.getColor(R.color.color_FF4C323B));
                findViewById(TextView.class, R.id.tv_memory_desc).setBackgroundResource(R.drawable.btn_red_selector_round100dp);
            } else {
                waveView.setAboveWaveColor(ResourceUtil.getColor(R.color.color_FF17E269));
                waveView.setBelowWaveColor(ResourceUtil.getColor(R.color.color_3217E269));
                findViewById(TextView.class, R.id.tv_memory_desc).setBackgroundResource(R.drawable.btn_green_selector_round100dp);
            }
            // Only the first call after the flags are reset starts the animations. Later ticks
            // reach showAllAnim but skip it.
            showAllAnim();

            // Once percentUpdating is set, each tick writes the text and records the value as
            // displayPercent, so any later animation starts from what is on screen.
            if (percentUpdating.get()) {
                findViewById(TextView.class, R.id.tv_memory_percent).setText(formatPercent(memoryPercent.get()));
            }

            if (percentUpdating.get()) {
                displayPercent.set(memoryPercent.get());
            }
        }
        // This runs even when the total is still 0. The button label reflects only the 30-minute
        // boost window, never the memory value.
        findViewById(TextView.class, R.id.tv_memory_desc).setText(isOptimalBoost ? ResourceUtil.getString(R.string.optimal) : ResourceUtil.getString(R.string.boost_do_boost));
        findViewById(TextView.class, R.id.tv_memory_desc_stub).setText(isOptimalBoost ? ResourceUtil.getString(R.string.optimal) : ResourceUtil.getString(R.string.boost_do_boost));
    }

    /**
     * The list is read on a worker thread. Totals and text are set on the UI thread, where the
     * SpeedSummary handler also writes downSpeed and upSpeed.
     */
    private void updateNetworkSpeed() {
        // Every call recomputes the totals from scratch from the list NetworkSpeed currently
        // shows.
        TaskScheduler.run(new Runnable() {
            @Override
            public void run() {
                final ArrayList list = NetworkSpeed.instance().getShowList();
                TaskScheduler.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Resetting to 0 keeps totals from adding up across calls. An empty list
                        // shows zero for both directions.
                        downSpeed = upSpeed = 0;
                        for (ItemRecord item : (ArrayList<ItemRecord>) list) {
                            downSpeed += item.downSpeed;
                            upSpeed += item.upSpeed;
                        }
                        // SpeedUtils formats the speed with the green color resource, after a
                        // leading space.
                        downSpeedView.setText(" " + SpeedUtils.speedToStringForColor(downSpeed, R.color.color_7A00C858));
                        upSpeedView.setText(" " + SpeedUtils.speedToStringForColor(upSpeed, R.color.color_7A00C858));
                    }
                });
            }
        });
    }

    /**
     * Runs only when no animation has been armed. It sets both flags, then animates the text and
     * the wave from displayPercent to memoryPercent over 1000 ms each.
     */
    public void showAllAnim() {
        if (!animationRunning.get()) {
            animationRunning.set(true);
            percentUpdating.set(true);
            animatePercentText(displayPercent.get(), memoryPercent.get());
            animateProgress(displayPercent.get(), memoryPercent.get());
            if (Prefs.getBoolean("boost_show_main_anim", false)) {
                // The flag is cleared before the color animations start, so each time it is set,
                // the button and wave color transitions play once.
                Prefs.setBoolean("boost_show_main_anim", false);
                animateButtonBackground();
                animateWaveColor();
            }
        }
    }

    /**
     * Writes the temperature as a number and with a ℃ suffix. It fixes the width of the ℃ text,
     * picks red or yellow styling, and switches between the normal and best layouts using the
     * 30-minute cooler window.
     */
    public void updateTemperatureView() {
        findViewById(TextView.class, R.id.tv_cpu_temp).setText(NumberFormatUtil.formatLocaleInteger(temperature.get()));
        findViewById(TextView.class, R.id.tv_cpu_temp_des).setText(NumberFormatUtil.formatLocaleInteger(temperature.get()) + "℃");
        TextView tempView = findViewById(TextView.class, R.id.tv_cpu_temp_des);
        // A width is taken only once, and only after the view has been laid out wider than 24 dp.
        // Until then the layout width is left alone.
        if (cpuTempWidth == 0 && tempView.getWidth() > ScreenUtils.dp2Px(24)) {
            // The width spec is built by adding the EXACTLY mode bit to the size, which matches
            // MeasureSpec.makeMeasureSpec for these sizes. The cached value is then read from
            // getWidth, the current laid-out width.
            tempView.measure(tempView.getWidth() + View.MeasureSpec.EXACTLY, View.MeasureSpec.EXACTLY);
            cpuTempWidth = tempView.getWidth();
        }
        // Forcing the cached width every time keeps the text box the same size as the digits
        // change.
        if (cpuTempWidth != 0) {
            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) cpuTempDesView.getLayoutParams();
            layoutParams.width = cpuTempWidth;
            cpuTempDesView.setLayoutParams(layoutParams);
        }

        temperatureProgress.setProgress(temperature.get());
        temperatureBestProgress.setProgress(temperature.get());

        // The cooler result counts as expired after 30 minutes. With no stored time it is always
        // expired.
        boolean coolingExpired = System.currentTimeMillis() - Prefs.getLong("last_cooler_time", 0) > 30 * 60 * 1000;
        if (coolingExpired) {
            cardRootView.findViewById(R.id.layout_boost_temperature_best).setVisibility(View.GONE);
            cardRootView.findViewById(R.id.layout_boost_temperature_normal).setVisibility(View.VISIBLE);
            // The red styling applies strictly above 60, so 61 is red and 60 is yellow.
            if (temperature.get() > 60) {
                findViewById(TextView.class, R.id.tv_cpu_temp).setTextColor(ResourceUtil.getColor(R.color.color_FFE54646));
                findViewById(ImageView.class, R.id.img_boost_temp_front_bg).setBackgroundResource(R.drawable.ico_boost_temp_red);
                findViewById(ImageView.class, R.id.iv_boost_temperature_bg).setBackgroundResource(R.drawable.ico_boost_red_dot);
                findViewById(TextView.class, R.id.tv_temperature_des).setTextColor(ResourceUtil.getColor(R.color.color_FFE54646));
            } else {
                findViewById(TextView.class, R.id.tv_cpu_temp).setTextColor(ResourceUtil.getColor(R.color.color_E0FFB446));
                findViewById(ImageView.class, R.id.img_boost_temp_front_bg).setBackgroundResource(R.drawable.ico_boost_temp_yellow);
                findViewById(ImageView.class, R.id.iv_boost_temperature_bg).setBackgroundResource(R.drawable.ico_boost_yellow_dot);
                findViewById(TextView.class, R.id.tv_temperature_des).setTextColor(ResourceUtil.getColor(R.color.color_E0FFB446));
            }
        } else {
            cardRootView.findViewById(R.id.layout_boost_temperature_best).setVisibility(View.VISIBLE);
            cardRootView.findViewById(R.id.layout_boost_temperature_normal).setVisibility(View.GONE);
        }
    }

    private void noop() {
        // 暂时先空着
    }

    /**
     * With no battery save in the last 30 minutes, it shows the normal layout and counts apps on a
     * worker thread, then posts the text to the UI thread. Otherwise it shows the best layout and
     * leaves the count untouched.
     */
    private void updateBatteryCard() {
        boolean batterySaveExpired = (System.currentTimeMillis() - Prefs.getLong("last_battery_save", 0) > 30 * 60 * 1000);
        if (batterySaveExpired) {
            cardRootView.findViewById(R.id.layout_boost_battery_best).setVisibility(View.GONE);
            cardRootView.findViewById(R.id.layout_boost_battery_normal).setVisibility(View.VISIBLE);

            TaskScheduler.run(new Runnable() {
                @Override
                public void run() {
                    final String count = getCleanableCountText();
                    TaskScheduler.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            findViewById(TextView.class, R.id.tv_app_num).setText(count);
                        }
                    });
                }
            });
        } else {
            cardRootView.findViewById(R.id.layout_boost_battery_best).setVisibility(View.VISIBLE);
            cardRootView.findViewById(R.id.layout_boost_battery_normal).setVisibility(View.GONE);
        }
    }

    private String getCleanableCountText() {
        int count = 0;
        // When CleanListManager has no excluded apps and the battery save has expired, the clean
        // list is copied into batterySaveApps and counted. For example, 7 apps gives "7".
        if (CleanListManager.excludedApps.size() == 0 && System.currentTimeMillis() - Prefs.getLong("last_battery_save", 0) > 30 * 60 * 1000) {
            List<ConfigItem> cleanableApps = CleanListManager.getInstance().getCleanList();
            synchronized (batterySaveApps) {
                batterySaveApps.clear();
                batterySaveApps.addAll(cleanableApps);
            }
            count = batterySaveApps.size();
        } else {
            // With 3 excluded apps the count is 3, and batterySaveApps keeps whatever it held
            // before.
            if (CleanListManager.excludedApps.size() != 0) {
                count = CleanListManager.excludedApps.size();
            }
        }
        return count > 0
                ? NumberFormatUtil.formatLocaleInteger(count)
                : NumberFormatUtil.formatLocaleInteger(count);
    }

    /**
     * Opens BoostResultActivity after 200 ms with a copy of cleanableApps. The timestamp decides
     * only whether Prefs.scanResultBackupCache is cleared first.
     */
    public void startBoostActivity() {
        long boostBackTimeStamp = Prefs.getLong("last_boost_time", 0);
        long boostBackInterval = System.currentTimeMillis() - boostBackTimeStamp;
        if (boostBackInterval > 30 * 60 * 1000) {
            final Intent intent = IntentUtil.createActivityStartIntent(activityRef.get(), BoostResultActivity.class);
            intent.putExtra("parent_type", "加速页面-主页");
            synchronized (cleanableApps) {
                intent.putExtra("intent_data", (ArrayList) cleanableApps.clone());
            }

            TaskScheduler.scheduleTaskOnUiThread(200, new Runnable() {
                @Override
                public void run() {
                    activityRef.get().startActivity(intent);
                }
            });

            // The cache is cleared only for a recorded boost more than an hour old. At 90 minutes
            // it is cleared, at 45 minutes it is kept, and with no boost ever recorded it is kept.
            if ((boostBackTimeStamp != 0) && (boostBackInterval > 60 * 60 * 1000)) {
                Prefs.scanResultBackupCache.clear();
            }
        } else {
            final Intent intent = IntentUtil.createActivityStartIntent(activityRef.get(), BoostResultActivity.class);
            intent.putExtra("parent_type", "加速页面-主页");
            synchronized (cleanableApps) {
                intent.putExtra("intent_data", (ArrayList) cleanableApps.clone());
            }

            TaskScheduler.scheduleTaskOnUiThread(200, new Runnable() {
                @Override
                public void run() {
                    activityRef.get().startActivity(intent);
                }
            });
        }
    }

    /**
     * Same pattern for CoolerActivity. Prefs.scanResultTempCache is cleared only when a recorded
     * cooler run is more than an hour old.
     */
    public void startCoolerActivity() {
        long coolBackTimeStamp = Prefs.getLong("last_cooler_time", 0);
        long coolerBackInterval = System.currentTimeMillis() - coolBackTimeStamp;
        if (coolerBackInterval > 30 * 60 * 1000) {
            final Intent intent = IntentUtil.createActivityStartIntent(activityRef.get(), CoolerActivity.class);
            intent.putExtra("parent_type", "降温页面-主页");
            // The AtomicInteger itself goes into the intent. Being a Number it is Serializable, so
            // the receiver gets that object rather than a plain int.
            intent.putExtra("org_temperature", temperature);
            TaskScheduler.scheduleTaskOnUiThread(200, new Runnable() {
                @Override
                public void run() {
                    activityRef.get().startActivity(intent);
                }
            });
            if ((coolBackTimeStamp != 0) && (coolerBackInterval > 60 * 60 * 1000)) {
                Prefs.scanResultTempCache.clear();
            }
        } else {
            final Intent intent = IntentUtil.createActivityStartIntent(activityRef.get(), CoolerActivity.class);
            intent.putExtra("parent_type", "降温页面-主页");
            intent.putExtra("org_temperature", temperature);
            TaskScheduler.scheduleTaskOnUiThread(200, new Runnable() {
                @Override
                public void run() {
                    activityRef.get().startActivity(intent);
                }
            });
        }
    }

    /**
     * Fades only the upper wave color from red to green over 3000 ms. The lower wave color is left
     * as set elsewhere, and the 2000 ms ticks in updateBoostView also set both colors.
     */
    private void animateWaveColor() {
        int red = ResourceUtil.getColor(R.color.color_FFE54646);
        int green = ResourceUtil.getColor(R.color.color_FF17E269);

        ValueAnimator colorAnimator = ValueAnimator.ofObject(new ArgbEvaluator(), red, green);
        colorAnimator.setDuration(3000);
        colorAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                waveView.setAboveWaveColor((Integer) animation.getAnimatedValue());
            }
        });
        colorAnimator.start();
    }

    private void animateProgress(int originPercent, int targetPercent) {
        // The Integer end values go through FloatEvaluator, so each frame yields a Float. It is
        // truncated for the wave, so 71.8 shows as 71.
        ValueAnimator animator = ValueAnimator.ofObject(new FloatEvaluator(), originPercent, targetPercent);
        animator.setDuration(1000);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                waveView.setProgress((int) ((Float) animation.getAnimatedValue()).floatValue());
            }
        });
        animator.start();
    }

    private void animatePercentText(int originPercent, int targetPercent) {
        // ofInt yields Integer frames, which go through formatPercent, so the text counts in whole
        // percents.
        ValueAnimator animator = ValueAnimator.ofInt(originPercent, targetPercent);
        animator.setDuration(1000);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                findViewById(TextView.class, R.id.tv_memory_percent).setText(formatPercent((Integer) animation.getAnimatedValue()));
            }
        });
        animator.start();
    }

    private void animateButtonBackground() {
        // Loads the button's transition drawable and starts it from its first layer.
        TransitionDrawable transition = (TransitionDrawable) ResourceUtil.getDrawable(R.transition.boost_btn_bg_transition);
        // setBackground exists only from API 16, so older devices use setBackgroundDrawable.
        if (Build.VERSION.SDK_INT < 16) {
            findViewById(TextView.class, R.id.tv_memory_desc).setBackgroundDrawable(transition);
        } else {
            findViewById(TextView.class, R.id.tv_memory_desc).setBackground(transition);
        }
        // Cross-fades the button background from the first layer to the second over 3000 ms.
        transition.startTransition(3000);
    }

    private String formatPercent(int percent) {
        // Puts a locale-formatted integer into the resource format string, so digits follow the
        // device locale.
        return String.format(ResourceUtil.getString(R.string.format_percent), NumberFormatUtil.formatLocaleInteger(percent));
    }

    public static boolean isOptimalForBatterySave() {
        // True within 30 minutes, inclusive. It is the complement of the expired check in
        // updateBatteryCard, which uses a strict greater-than.
        return (System.currentTimeMillis() - Prefs.getLong("last_battery_save", 0) <= 30 * 60 * 1000);
    }

    /**
     * The exact complement of coolingExpired in updateTemperatureView.
     */
    public static boolean isOptimalForCpuCooler() {
        // With no stored time, the default 0 makes the difference the whole epoch time, so this
        // returns false.
        return System.currentTimeMillis() - Prefs.getLong("last_cooler_time", 0) <= 30 * 60 * 1000;
    }


    /**
     * Applies the new battery percent to both bars whenever the card has been built, visible or
     * not.
     */
    public void onEventMainThread(BatteryState status) {
        int batteryPercent = status.batteryPercent();
        if (didInit()) {
            batteryProgress.setProgress(batteryPercent);
            batteryBestProgress.setProgress(batteryPercent);
        }
    }

    public void onEventMainThread(final SpeedSummary summary) {
        // Ignored unless the card is built, visible and scrolled down. When it runs, it replaces
        // the totals computed by updateNetworkSpeed.
        if (!didInit() || !visible || !scrolledDown) {
            return;
        }

        Logger.d("Speedxx", "OnNetworkSpeedDataUpdated: " + summary.totalUpSpeed + " " + summary.totalDownSpeed);
        // A shallow copy of the summary's items is kept.
        speedList = (ArrayList) summary.items.clone();
        downSpeed = summary.totalDownSpeed;
        upSpeed = summary.totalUpSpeed;

        downSpeedView.setText(" " + SpeedUtils.speedToStringForColor(downSpeed, R.color.color_7A00C858));
        upSpeedView.setText(" " + SpeedUtils.speedToStringForColor(upSpeed, R.color.color_7A00C858));

    }

    /**
     * Updates the network name by connection state. Unrecognized states leave the text as it was.
     */
    public void onEventMainThread(final NetworkInfoHolder info) {
        if (!didInit()) {
            return;
        }

        switch (info.getNetworkConnectType()) {
            case "scaning":
                networkNameView.setText(ResourceUtil.getString(R.string.scanning));
                break;

            case "connecting":
                networkNameView.setText(ResourceUtil.getString(R.string.connect_network));
                break;

            case "connected":
                // A "connected" state without a live connection shows the failure text. Wi-Fi
                // shows the title, and other types show the type name from NetworkUtil.
                if (!info.getInfo().isConnected()) {
                    networkNameView.setText(ResourceUtil.getString(R.string.connect_fail_network));
                } else {
                    if (info.getNetworkType() == ConnectivityManager.TYPE_WIFI) {
                        networkNameView.setText(info.getTitle());
                    } else {
                        networkNameView.setText(NetworkUtil.getNetWorkTypeName(activityRef.get(), info.getNetworkType()));
                    }
                }
                break;
            // This case matches the literal string "default". It looks up the type in
            // NetworkTypeNames and falls back to the disconnected text.
            case "default":
                if (NetworkTypeNames.names.containsKey(info.getNetworkType())) {
                    networkNameView.setText(NetworkTypeNames.names.get(info.getNetworkType()));
                } else {
                    networkNameView.setText(R.string.network_disconnect);
                }
                break;
            default:
                break;
        }
    }

    public void onEventMainThread(final BatteryStatsEvent holderItem) {
        // Ignored unless the card is built, visible and scrolled down.
        if (!didInit()||!visible||!scrolledDown) {
            return;
        }


        // After 30 minutes, or when no time was stored, the draining-app record is cleared. An
        // empty name then restores the default title below.
        if (System.currentTimeMillis() - Prefs.getLong("last_drain_fast_time", 0) >= 30 * 60 * 1000) {
            Prefs.setString("draining_fast_package_name", "");
            Prefs.setLong("last_drain_fast_time", 0);
        }

        String packageName = Prefs.getString("draining_fast_package_name", "");
        // With a stored package name, the title uses the harmful-app tips text filled with the
        // count 1 and rendered as HTML. Otherwise it shows the plain instant-battery title.
        scrollView.findViewById(TextView.class, R.id.tv_instant_battery_title)
                .setText((StringUtil.isEmpty(packageName)
                        ? ResourceUtil.getString(R.string.page_battery_instant) : Html.fromHtml(String.format(ResourceUtil.getString(R.string.battery_harmful_app_tips), NumberFormatUtil.formatLocaleInteger(1)))));

        double power = holderItem.stats.power;
        double drain = holderItem.stats.drain;
        scrollView.findViewById(TextView.class, R.id.tv_realtime_power).setText(BatteryFormatter.powerFormat(power));
        scrollView.findViewById(TextView.class, R.id.tv_realtime_drain).setText(BatteryFormatter.drainFormat(drain));
    }

    /**
     * Copies the usage list and fills up to three ranking rows. Any rows beyond the list size are
     * hidden.
     */
    private void updateBatteryRank() {
        ArrayList<AppBatteryUsage> apkStats = new ArrayList<AppBatteryUsage>();
        apkStats.addAll(BatteryStatsManager.getInstance(ApplicationEx.getInstance().getApplicationContext()).getStatsData().appUsageList);
        // An empty list shows the no-data tip and hides "view more" and all three rows.
        if (apkStats.size() > 0) {
            cardRootView.findViewById(R.id.tv_battery_rank_tips_nodata).setVisibility(View.GONE);
            cardRootView.findViewById(R.id.tv_battery_rank_view_more).setVisibility(View.VISIBLE);
            cardRootView.findViewById(R.id.img_battery_rank_app_0).setVisibility(View.VISIBLE);
            // Each row gets the app's icon and name, a circle progress of the usage fraction times
            // 100, and a percent text. A fraction of 0.237 gives a progress of 23.
            AppBatteryUsage usage = apkStats.get(0);
            ((ImageView) cardRootView.findViewById(R.id.img_battery_rank_app_icon_0)).setImageDrawable(PackageUtils.getPackageIcon(usage.packageName));
            ((TextView) cardRootView.findViewById(R.id.tv_battery_rank_app_name_0)).setText(PackageUtils.getNameByPackage(usage.packageName));
            ((CircleProgressBar) cardRootView.findViewById(R.id.view_battery_consume_circle_bar0)).setProgress((int) (usage.usagePercent * 100.0));
            ((TextView) cardRootView.findViewById(R.id.tv_battery_rank_app_percent_0)).setText(BatteryFormatter.percentFormatPrecise(usage.usagePercent, 0));
            if (apkStats.size() > 1) {
                cardRootView.findViewById(R.id.img_battery_rank_app_1).setVisibility(View.VISIBLE);
                usage = apkStats.get(1);
                ((ImageView) cardRootView.findViewById(R.id.img_battery_rank_app_icon_1)).setImageDrawable(PackageUtils.getPackageIcon(usage.packageName));
                ((TextView) cardRootView.findViewById(R.id.tv_battery_rank_app_name_1)).setText(PackageUtils.getNameByPackage(usage.packageName));
                ((CircleProgressBar) cardRootView.findViewById(R.id.view_battery_consume_circle_bar1)).setProgress((int) (usage.usagePercent * 100.0));
                ((TextView) cardRootView.findViewById(R.id.tv_battery_rank_app_percent_1)).setText(BatteryFormatter.percentFormatPrecise(usage.usagePercent, 0));
                if (apkStats.size() > 2) {
                    cardRootView.findViewById(R.id.img_battery_rank_app_2).setVisibility(View.VISIBLE);
                    usage = apkStats.get(2);
                    ((ImageView) cardRootView.findViewById(R.id.img_battery_rank_app_icon_2)).setImageDrawable(PackageUtils.getPackageIcon(usage.packageName));
                    ((TextView) cardRootView.findViewById(R.id.tv_battery_rank_app_name_2)).setText(PackageUtils.getNameByPackage(usage.packageName));
                    ((CircleProgressBar) cardRootView.findViewById(R.id.view_battery_consume_circle_bar2)).setProgress((int) (usage.usagePercent * 100.0));
                    ((TextView) cardRootView.findViewById(R.id.tv_battery_rank_app_percent_2)).setText(BatteryFormatter.percentFormatPrecise(usage.usagePercent, 0));
                } else {
                    cardRootView.findViewById(R.id.img_battery_rank_app_2).setVisibility(View.GONE);
                }
            } else {
                cardRootView.findViewById(R.id.img_battery_rank_app_1).setVisibility(View.GONE);
                cardRootView.findViewById(R.id.img_battery_rank_app_2).setVisibility(View.GONE);
            }
        } else {
            cardRootView.findViewById(R.id.tv_battery_rank_tips_nodata).setVisibility(View.VISIBLE);
            cardRootView.findViewById(R.id.tv_battery_rank_view_more).setVisibility(View.GONE);
            cardRootView.findViewById(R.id.img_battery_rank_app_0).setVisibility(View.GONE);
            cardRootView.findViewById(R.id.img_battery_rank_app_1).setVisibility(View.GONE);
            cardRootView.findViewById(R.id.img_battery_rank_app_2).setVisibility(View.GONE);
        }
    }

    /**
     * A change to STATE_SCROLLED marks the scrolled-down state, and a change to STATE_TOP the return
     * to the top. The analytics event fires only on the change into scrolled-down.
     */
    @Override
    public void onScroll(int scrollY, int state, boolean changed) {
        // Only state changes count, so repeated scroll callbacks in the same state do nothing.
        if (MainPageScrollView.STATE_SCROLLED == state && changed) {
            if (!scrolledDown) {
                Analytics.logEvent("加速主页上滑");
            }
            scrolledDown = true;
            // The wave is hidden while scrolled down and restored at the top. becomeVisible
            // follows the same rule.
            waveView.onVisibleChanged(View.GONE);
        } else if (MainPageScrollView.STATE_TOP == state && changed) {
            scrolledDown = false;
            waveView.onVisibleChanged(View.VISIBLE);
        }
    }


    /**
     * Supplies the ad layout resource and margins and paddings in pixels to AdViewConfig. It
     * records the first impression in adShown, which becomeVisible reads.
     */
    private class BoostResultAdView extends AdViewConfig {

        public BoostResultAdView(View rootView, String admobAdUnitID, String admobAdUnitIDWorldWide, int fbAdTag, String fbId, boolean isAppInstalled) {
            super(rootView, admobAdUnitID, admobAdUnitIDWorldWide, fbAdTag, fbId, isAppInstalled);
        }

        @Override
        public int getFbViewRes() {
            return R.layout.layout_facebook_ad_big_boost_result;
        }

        @Override
        public int getAdViewMarginLeft() {
            // 8 dp margins on the left and right, converted to pixels for the current screen
            // density.
            return ScreenUtils.dp2Px(8);
        }

        @Override
        public int getAdViewMarginRight() {
            return ScreenUtils.dp2Px(8);
        }

        @Override
        public int getMediaViewPaddingLeft() {
            // 24 dp padding on each side of the media view.
            return ScreenUtils.dp2Px(24);
        }

        @Override
        public int getMediaViewPaddingRight() {
            return ScreenUtils.dp2Px(24);
        }

        @Override
        public void onAdShow() {
            super.onAdShow();
            // Once set, adShown stays true for the life of this page, so becomeVisible reloads the
            // ad only while scrolled down.
            adShown = true;
        }
    }

    /**
     * A single Runnable, so the same object can be scheduled and removed. It runs updateData on
     * whatever thread TaskScheduler uses.
     */
    public class UpdateDataTask implements Runnable {
        @Override
        public void run() {
            updateData();
        }
    }
}
