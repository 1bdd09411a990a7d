/*
 * Lists apps with their share of battery use, lets the user uncheck some, and on the stop button
 * runs a memory clean on the checked ones before opening the battery-save result page. Unchecked
 * apps are stored in CleanListManager.excludedApps, and that list decides whether the next visit
 * shows them again or loads a fresh clean list. When the clean starts, unchecked rows are dropped
 * and the remaining rows slide off screen one after another. The result page opens only after both
 * the clean and the slide-out have finished; two atomic flags record each side. A visit within 30
 * minutes of a completed save, with no excluded apps, goes straight to the result page.
 */
package com.norroto.antivirus.booster.cleaner.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.batterystats.manager.StatsManager;
import com.batterystats.model.StatsData;
import com.batterystats.model.StatsItem;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.norroto.antivirus.booster.cleaner.R;
import com.norroto.antivirus.booster.cleaner.manager.CleanListManager;
import com.norroto.antivirus.booster.cleaner.manager.MemoryCleaner;
import com.norroto.antivirus.booster.cleaner.manager.HotDotHelper;
import com.norroto.antivirus.booster.cleaner.manager.Prefs;
import com.norroto.antivirus.booster.cleaner.manager.BatteryMonitor;
import com.norroto.antivirus.booster.cleaner.async.TaskScheduler;
import com.norroto.antivirus.booster.cleaner.util.Analytics;
import com.norroto.antivirus.booster.cleaner.util.IntentUtil;
import com.norroto.antivirus.booster.cleaner.util.ScreenUtils;
import com.norroto.antivirus.booster.cleaner.util.NumberFormatUtil;
import com.norroto.antivirus.booster.cleaner.util.ResourceUtil;
import com.norroto.antivirus.booster.cleaner.util.BatteryFormatter;
import com.norroto.antivirus.booster.cleaner.util.PackageUtils;
import com.norroto.antivirus.booster.cleaner.model.pojo.ConfigItem;
import com.norroto.antivirus.booster.cleaner.model.event.FeatureExitEvent;
import com.norroto.antivirus.booster.cleaner.diagnostics.Logger;
import com.norroto.antivirus.booster.cleaner.view.FeatureFillView;
import com.norroto.antivirus.booster.cleaner.view.ViewFinder;
import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Screen that drives one battery-save pass and receives MemoryCleaner's start and finish
 * callbacks.
 */
public class BatterySaveActivity extends LocaleBaseActivity implements MemoryCleaner.CleanListener {

    private TextView currentValueText;
    private ListView batteryListView;
    private Button stopButton;
    /**
     * Set when the stop button is pressed and cleared only in showResultPage; while it is true,
     * onFinish does nothing.
     */
    private boolean cleanStarted;
    private AppListAdapter appAdapter;
    /**
     * Filled with the checked items when the stop button is pressed; the cleaner gets a shallow
     * clone of it.
     */
    private ArrayList<ConfigItem> selectedApps = new ArrayList<ConfigItem>();
    /**
     * Backs the adapter, so list indices here are the row positions stored as view tags.
     */
    private ArrayList<AppItem> appItems = new ArrayList<AppItem>();
    /**
     * Lets onFinish skip the back-destination intent once the result page has been started.
     */
    private boolean resultShown;
    /**
     * A small number from computeIntentData, sent to the result page as the "intent_data" extra.
     */
    private long intentData;
    private StatsData statsData;

    /**
     * Counts dot-animation ticks and is reduced modulo 4 to pick one of the four dotSuffixes.
     */
    private int dotIndex = 0;
    String[] dotSuffixes = new String[]{
            "",
            " .",
            " ..",
            " ..."
    };

    /**
     * Used as the distance a removed row slides left.
     */
    private int screenWidth;
    // The result page is shown once both the clean and the removal animation have finished.
    private AtomicBoolean cleanFinished = new AtomicBoolean(false);
    /**
     * Whichever callback finds both flags true resets them and shows the result, so the page opens
     * once per pass.
     */
    private AtomicBoolean animFinished = new AtomicBoolean(false);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The list is built unless excludedApps is empty and the last save was under 1800000 ms
        // (30 minutes) ago. For example, a save 600000 ms ago with nothing excluded jumps to the
        // result page.
        if (!(CleanListManager.excludedApps.size() == 0 &&
                System.currentTimeMillis() - Prefs.getLong("last_battery_save", 0) < 1800000L)) {
            setContentView(R.layout.activity_battery_save);
            initAdsBanner();
            initViews();
            loadAppList();
            bindStopButton();
        } else {
            Intent resultIntent = IntentUtil.createActivityStartIntent(this, BatterySaveResultActivity.class);
            resultIntent.putExtra("intent_data", intentData);
            resultIntent.putExtra("back_to_main", shouldBackToMain());
            startActivity(resultIntent);
            // Marked before onFinish so that onFinish does not also start the back-destination
            // intent.
            resultShown = true;
            onFinish();
        }

    }

    public void initAdsBanner() {
        AdView adView = findViewById(R.id.bannerAdView);
        AdRequest adRequest = new AdRequest.Builder()
                .build();
        adView.loadAd(adRequest);
    }

    /**
     * The stop button stays disabled until loadAppList has filled the list.
     */
    final private void initViews() {
        setPageTitle(R.string.page_battery_save);
        currentValueText = findViewById(R.id.current_value);
        stopButton = findViewById(R.id.stop_btn);
        stopButton.setEnabled(false);
        batteryListView = findViewById(R.id.battery_list);
        appAdapter = new AppListAdapter();
        batteryListView.setAdapter(appAdapter);
        String currentValue = ResourceUtil.getString(R.string.format_percent);
        BatteryMonitor.getInstance();
        // The format string from R.string.format_percent is filled with the locale-formatted
        // available battery percent.
        currentValue = String.format(currentValue, NumberFormatUtil.formatLocaleInteger(BatteryMonitor.availBatteryPercent()));
        currentValueText.setText(currentValue);
        screenWidth = ScreenUtils.getScreenWidth();
    }

    final private void bindStopButton() {
        findViewById(R.id.stop_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Ignores further taps once a clean is running.
                if (!cleanStarted) {
                    findViewById(R.id.stop_btn).setEnabled(false);
                    cleanStarted = true;
                    // Only rows that are still checked go to the cleaner.
                    for (AppItem item : appItems) {
                        if (item.appInfo.enabled)
                            selectedApps.add(item.appInfo);
                    }
                    computeIntentData(selectedApps);
                    // Passing a clone keeps the cleaner's list apart from selectedApps, which
                    // showAnimResult later clears.
                    MemoryCleaner.getInstance().doMemoryClean(BatterySaveActivity.this, (ArrayList<ConfigItem>) selectedApps.clone(), 0);
                }
            }
        });


    }

    /**
     * Fills appItems in one of two ways: with no excluded apps, the list comes from a background
     * load; otherwise the excluded apps from the last pass are shown again straight away.
     */
    final private void loadAppList() {
        statsData = StatsManager.getInstance(this).getStatsData();
        if (CleanListManager.excludedApps.size() == 0) {
            toggleDotAnimation(true);
            // The "app_list" intent extra is used if it holds items; otherwise CleanListManager
            // supplies the list, off the UI thread.
            TaskScheduler.run(new Runnable() {
                @Override
                public void run() {
                    Intent i = getIntent();
                    List<ConfigItem> l = (List<ConfigItem>) i.getSerializableExtra("app_list");
                    if (l == null || l.size() == 0)
                        l = CleanListManager.getInstance().getCleanList();
                    final List<ConfigItem> items = l;
                    TaskScheduler.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Does nothing if the activity closed while the list was loading.
                            if (isFinishing())
                                return;

                            for (ConfigItem item : items) {
                                // Every loaded app starts out checked.
                                item.enabled = true;
                                AppItem appItem = new AppItem();
                                appItem.packageName = item.processName;
                                appItem.percent = getPercentByPackage(item.processName);
                                appItem.appInfo = item;
                                appItems.add(appItem);
                            }

                            sortAppItemsByPercent();
                            appAdapter.notifyDataSetChanged();
                            stopButton.setEnabled(true);
                            // Stops the scanning dots before the advice text replaces them.
                            toggleDotAnimation(false);
                            findViewById(TextView.class, R.id.tv_advice).setText(R.string.battery_save_advice);

                        }
                    });
                }
            });
        } else {
            findViewById(TextView.class, R.id.tv_advice).setText(R.string.battery_save_advice);
            for (ConfigItem item : CleanListManager.excludedApps) {
                // Apps unchecked last time are offered again, all checked.
                item.enabled = true;
                AppItem appItem = new AppItem();
                appItem.packageName = item.processName;
                appItem.percent = getPercentByPackage(item.processName);
                appItem.appInfo = item;
                appItems.add(appItem);
            }
            stopButton.setEnabled(true);
            sortAppItemsByPercent();
            appAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onCleanStart() {
        boolean itemEliminated = false;
        CleanListManager.excludedApps.clear();
        for (AppItem item : appItems) {
            if (!item.appInfo.enabled)
                CleanListManager.excludedApps.add(item.appInfo);
        }
        for (int i = appItems.size() - 1; i >= 0; i--) {
            if (!appItems.get(i).appInfo.enabled) {
                appItems.remove(i);
                itemEliminated = true;
            }
        }

        if (itemEliminated)
            appAdapter.notifyDataSetChanged();

        // When rows were removed, the 500 ms delay gives the list time to redraw before the
        // slide-out begins.
        long delay = itemEliminated ? 500L : 0L;
        TaskScheduler.scheduleTaskOnUiThread(delay, new Runnable() {
            @Override
            public void run() {
                int lastIndexEnabled = -1;
                // The last checked row is the one whose animation reports the end of the
                // slide-out.
                for (int i = appItems.size() - 1; i >= 0; i--) {
                    if (appItems.get(i).appInfo.enabled) {
                        lastIndexEnabled = i;
                        break;
                    }
                }
                // No rows remain to animate, so the animation side counts as done at once.
                if (lastIndexEnabled == -1) {
                    animFinished.set(true);
                    if (animFinished.get() && cleanFinished.get()) {
                        animFinished.set(false);
                        cleanFinished.set(false);
                        showAnimResult();
                    }
                } else
                    for (int i = 0; i < appItems.size(); i++) {
                        if (!appItems.get(i).appInfo.enabled)
                            continue;
                        final int index = i;
                        final int lastIndex = lastIndexEnabled;
                        // Starts are staggered by 100 ms per position; rows 0, 1 and 2 begin at 0,
                        // 100 and 200 ms.
                        TaskScheduler.scheduleTaskOnUiThread(100 * i, new Runnable() {

                            @Override
                            public void run() {
                                // getChildAt counts visible rows only, so the adapter position is made relative.
                                View itemView = batteryListView.getChildAt(index - batteryListView.getFirstVisiblePosition());
                                if (itemView == null) { // row off screen: nothing to slide
                                    // An off-screen last row still has to report completion, or
                                    // the result page would never open.
                                    if (index == lastIndex) onRemovalFinished();
                                    return;
                                }
                                itemView.clearAnimation();
                                animateItemRemoval(itemView, index == lastIndex);
                            }
                        });
                    }
            }
        });
    }

    @Override
    public void onClean(String pkg, long size) {

    }

    @Override
    public void onCleanFinish() {
        Logger.debug("jdoe", "clean finish");
        cleanFinished.set(true);
        if (animFinished.get() && cleanFinished.get()) {
            animFinished.set(false);
            cleanFinished.set(false);
            showAnimResult();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Keeps the repeating dot task from updating the view after the activity is destroyed.
        TaskScheduler.removeScheduledTask(dotAnimTask);
    }

    /**
     * Called for the last checked row, either at the end of its animation or right away when that
     * row is off screen.
     */
    private void onRemovalFinished() {
        Logger.debug("jdoe", "anim finish");
        animFinished.set(true);
        if (animFinished.get() && cleanFinished.get()) {
            animFinished.set(false);
            cleanFinished.set(false);
            showAnimResult();
        }
    }

    /**
     * Only an animated pass stores the "last_battery_save" time that onCreate checks.
     */
    private void showResultPage(boolean anim) {
        Logger.debug("jdoe", "show result");
        if (!isFinishing()) {
            if (anim)
                Prefs.setLong("last_battery_save", System.currentTimeMillis());
            // Cleared first so that the onFinish call below can actually finish the activity.
            cleanStarted = false;
            Intent resultIntent = IntentUtil.createActivityStartIntent(this, BatterySaveResultActivity.class);
            resultIntent.putExtra("intent_data", intentData);
            resultIntent.putExtra("back_to_main", shouldBackToMain());
            startActivity(resultIntent);
            resultShown = true;
            // Posts false here; the back press posts true with the same feature extra.
            EventBus.getDefault().post(new FeatureExitEvent(false, getIntent().getIntExtra(FeatureFillView.EXTRA_FEATURE, 0)));
            onFinish();
        }
    }

    @Override
    public void onBackPressed() {
        // The back press is recorded under an analytics event, and the event is posted before
        // finishing.
        Analytics.logEvent("\u7701\u7535\u9875\u9762-\u70b9\u51fb\u8fd4\u56de\u7684\u6b21\u6570");
        EventBus.getDefault().post(new FeatureExitEvent(true, getIntent().getIntExtra(FeatureFillView.EXTRA_FEATURE, 0)));
        onFinish();
    }

    /**
     * Does nothing during a clean. When finishing without having shown the result, it opens the
     * back-destination intent only if MainActivity is not active and shouldBackToMain allows it.
     */
    public void onFinish() {
        if (cleanStarted)
            return;
        if (!resultShown)
            if (!MainActivity.isActive)
                if (shouldBackToMain())
                    startActivity(HotDotHelper.getBackDestIntent(this));

        finish();
    }

    /**
     * Orders items by ascending percent; sortAppItemsByPercent reverses the result.
     */
    class AppPercentComparator implements Comparator<AppItem> {

        @Override
        public int compare(AppItem left, AppItem right) {
            if (left.percent == right.percent)
                return 0;
            else if (left.percent > right.percent)
                return 1;
            return -1;
        }
    }

    class AppItem {
        public String packageName;
        public double percent;
        public ConfigItem appInfo;
    }

    /**
     * Linear search of statsData for the package; a package with no entry gets 0.
     */
    private double getPercentByPackage(String packageName) {
        for (StatsItem item : statsData.items) {
            if (item.packageName.equals(packageName))
                return item.percent;
        }
        return 0;
    }

    /**
     * Buckets the number of checked apps: 0 gives 0, 1 to 3 gives 1 or 2, 4 to 8 gives 3 or 4, and
     * 9 or more gives 5 or 6. For example, 5 apps gives nextInt(2) + 3, so 3 or 4.
     */
    private void computeIntentData(ArrayList<ConfigItem> apps) {
        int count = apps.size();
        Random random = new Random();
        if (count == 0) {
            intentData = 0;
        } else if (count < 4) {
            intentData = random.nextInt(2) + 1;
        } else if (count < 9) {
            intentData = random.nextInt(2) + 3;
        } else {
            intentData = random.nextInt(2) + 5;
        }
    }

    /**
     * Sorting ascending and then reversing puts the heaviest battery users first; items with equal
     * percents also end up in reverse order.
     */
    final private void sortAppItemsByPercent() {
        synchronized (appItems) {
            AppPercentComparator comparator = new AppPercentComparator();
            Collections.sort(appItems, comparator);
            Collections.reverse(appItems);
        }
    }

    private void toggleDotAnimation(boolean enable) {
        if (enable) {
            // Runs every 400 ms from now until removed in loadAppList's UI callback or onDestroy.
            TaskScheduler.scheduleTaskAtFixedRateIgnoringTaskRunningTime(0L, 400L, dotAnimTask);
        } else {
            TaskScheduler.removeScheduledTask(dotAnimTask);
        }
    }

    /**
     * Each tick hops to the UI thread and shows the scanning text with 0 to 3 dots; four ticks
     * give "", " .", " .." and " ..." before the cycle repeats.
     */
    Runnable dotAnimTask = new Runnable() {
        @Override
        public void run() {
            TaskScheduler.runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    dotIndex = dotIndex % 4;
                    String value = getText(R.string.scanning) + dotSuffixes[dotIndex];
                    findViewById(TextView.class, R.id.tv_advice).setText(value);
                    dotIndex++;
                }
            });
        }
    };

    /**
     * Empties the list before the result page opens.
     */
    public void showAnimResult() {
        appItems.clear();
        selectedApps.clear();
        appAdapter.notifyDataSetChanged();
        showResultPage(true);
    }

    private class AppListAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return appItems.size();
        }

        @Override
        public Object getItem(int position) {
            return appItems.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            // Reuses a recycled row if there is one; otherwise inflates a new one.
            if (convertView == null)
                convertView = getLayoutInflater().inflate(R.layout.item_batterysave, null);
            AppItem item = appItems.get(position);
            ((TextView) ViewFinder.get(convertView, R.id.consume_value)).setText(" " + BatteryFormatter.percentFormat(item.percent));
            ((TextView) ViewFinder.get(convertView, R.id.app_item_name)).setText(PackageUtils.getNameByPackage(item.packageName));
            ((CheckBox) ViewFinder.get(convertView, R.id.app_item_check)).setTag(position);
            ((CheckBox) ViewFinder.get(convertView, R.id.app_item_check)).setChecked(item.appInfo.enabled);
            ((ImageView) ViewFinder.get(convertView, R.id.app_item_icon)).setImageDrawable(PackageUtils.getPackageIcon(item.packageName));


            LinearLayout linearLayout = ViewFinder.get(convertView, R.id.linear_layout_app_item);
            // The click reads the row position from the layout's tag, which is set below before
            // any click can happen.
            linearLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    CheckBox cb = v.findViewById(R.id.app_item_check);
                    boolean check = cb.isChecked();
                    check = !check;
                    int index = (Integer) v.getTag();
                    appItems.get(index).appInfo.enabled = check;
                    cb.setChecked(check);
                    // Counts the checked apps after the toggle; with none checked, the stop button
                    // is disabled.
                    Set<AppItem> apps = new HashSet<AppItem>();
                    for (AppItem item : appItems) {
                        if (item.appInfo.enabled)
                            apps.add(item);
                    }
                    if (apps.size() == 0) {
                        stopButton.setEnabled(false);
                    } else {
                        stopButton.setEnabled(true);
                    }
                    appAdapter.notifyDataSetChanged();
                }
            });
            linearLayout.setTag(position);
            return convertView;

        }
    }

    /**
     * Slides the row left by screenWidth over 600 ms and hides it at the end. With a width of
     * 1080, the row sits at -540 at interpolatedTime 0.5.
     */
    private void animateItemRemoval(final View theView, boolean lastItem) {


        Animation a = new Animation() {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                if (interpolatedTime == 1) {
                    theView.setVisibility(View.GONE);
                } else {
                    int desire = -(int) (screenWidth * interpolatedTime);
                    theView.setTranslationX(desire);
                    theView.requestLayout();
                }
            }

            @Override
            public boolean willChangeBounds() {
                return true;
            }
        };
        // Only the last row's animation gets a listener, so onRemovalFinished runs once per pass.
        if (lastItem) {
            a.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    onRemovalFinished();
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
        }
        a.setDuration(600);
        a.setRepeatCount(0);
        // Keeps the final transformation in place after the animation ends instead of snapping the
        // row back.
        a.setFillAfter(true);
        a.setFillBefore(false);
        theView.startAnimation(a);
    }
}
