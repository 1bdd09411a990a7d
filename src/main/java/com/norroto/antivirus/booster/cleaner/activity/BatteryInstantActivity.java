/*
 * Builds a screen that lists each app's current battery power and drain rate, with totals and a
 * status header, and refreshes it as stats events arrive. onCreate first clears a stale
 * fast-draining package and loads the manager's real-time snapshot into statsData and powerItems.
 * It then builds the views from those fields, starts real-time stats and registers on the
 * EventBus. Each event replaces both fields, moves or inserts the stored fast-draining package at
 * index 0, and rebinds the adapter, totals and header. The header color, the status text and the
 * row tag read the preference on each call, while the pinning step reads the drainingPackage
 * field.
 */
package com.norroto.antivirus.booster.cleaner.activity;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.battery.model.AppBatteryInfo;
import com.battery.model.BatteryStatsData;
import com.battery.stats.BatteryStatsManager;
import com.norroto.antivirus.booster.cleaner.R;
import com.norroto.antivirus.booster.cleaner.ads.AdViewConfig;
import com.norroto.antivirus.booster.cleaner.ads.NativeAdManager;
import com.norroto.antivirus.booster.cleaner.app.ApplicationEx;
import com.norroto.antivirus.booster.cleaner.manager.FontUtils;
import com.norroto.antivirus.booster.cleaner.manager.Prefs;
import com.norroto.antivirus.booster.cleaner.manager.RealTimeStatsManager;
import com.norroto.antivirus.booster.cleaner.model.event.BatteryStatsEvent;
import com.norroto.antivirus.booster.cleaner.util.BatteryFormatter;
import com.norroto.antivirus.booster.cleaner.util.IntentUtil;
import com.norroto.antivirus.booster.cleaner.util.PackageUtils;
import com.norroto.antivirus.booster.cleaner.util.ResourceUtil;
import com.norroto.antivirus.booster.cleaner.util.ScreenUtils;
import com.norroto.antivirus.booster.cleaner.util.StringUtil;
import com.norroto.antivirus.booster.cleaner.view.ViewFinder;
import de.greenrobot.event.EventBus;

import java.util.ArrayList;

/**
 * Shows live per-app battery usage. The list, the totals and the header come from
 * BatteryStatsManager when the page opens, then from each BatteryStatsEvent while the activity is
 * registered.
 */
public class BatteryInstantActivity extends LocaleBaseActivity {

    /**
     * Created in loadStatsAndAd and read back by InstantBannerAd.onRefreshClicked to force a
     * reload.
     */
    private NativeAdManager adBanner;
    /**
     * After each load this is the same list object as statsData.appList. The adapter holds this
     * reference, so each replacement has to be passed through setList.
     */
    private ArrayList<AppBatteryInfo> powerItems = new ArrayList<>();
    private ListView powerList;
    private BatteryStatsData statsData = new BatteryStatsData();
    private PowerListAdapter powerAdapter;

    /**
     * Read once when the activity is constructed, and emptied with the preference when
     * loadStatsAndAd clears it, so later list updates pin only a package that is still stored.
     */
    private String drainingPackage = Prefs.getString("draining_fast_package_name", "");

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_battery_instant);

        // loadStatsAndAd must run before initViews, because initViews reads statsData and
        // powerItems to build the adapter and the totals.
        loadStatsAndAd();
        initViews();

        bindBackButton();
        // Started with this activity here and stopped with the same argument in onDestroy.
        RealTimeStatsManager.getInstance().startRealTimeStats(this);

        // The click time is recorded with the stats manager only when the caller type matches this
        // constant.
        if(callerTypeEquals("\u5b9e\u65f6\u8017\u7535-\u5feb\u901f\u8017\u7535\u901a\u77e5\u70b9\u51fb")){
            BatteryStatsManager.getInstance(ApplicationEx.getInstance().
                    getApplicationContext()).markClickNotifyTime();
        }

        // The isRegistered check keeps a second register call from being made for the same
        // instance.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
        RealTimeStatsManager.getInstance().stopRealTimeStats(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    public void onBackPressed() {
        onFinish();
    }

    private void loadStatsAndAd() {

        // forget the fast-draining app after 30 minutes
        boolean needClean = System.currentTimeMillis() - Prefs.getLong("last_drain_fast_time", 0L) >= 30 * 60 * 1000;
        if (needClean) {
            // Both the preference and the field are emptied, because isDraining reads the
            // preference and the pinning in onEventMainThread reads the field.
            Prefs.setString("draining_fast_package_name", "");
            drainingPackage = "";
        }

        statsData = BatteryStatsManager.getInstance(ApplicationEx.getInstance().
                getApplicationContext()).getRealTimeStatsData();
        powerItems = statsData.appList;

        adBanner = new NativeAdManager(new InstantBannerAd(getWindow().getDecorView(), ""
                , "ca-app-pub-0000000000000000/0000000000", 0, "", true));
        // 1000 * 60 * 5 = 300,000 ms, so the banner reloads every five minutes, and clicks do not
        // trigger a reload.
        adBanner.setRefreshInterval(1000 * 60 * 5);
        adBanner.setRefreshWhenClicked(false);
        adBanner.refreshAD();
    }

    private void initViews() {

        ((TextView) findViewById(R.id.tv_title)).setText(R.string.page_battery_instant);

        updateHeader();

        powerAdapter = new PowerListAdapter(this, powerItems);
        powerList = findViewById(R.id.battery_power_list);
        powerList.setAdapter(powerAdapter);

        findViewById(TextView.class, R.id.instant_total_power_value)
                .setText(BatteryFormatter.powerFormat(statsData.totalPower));
        findViewById(TextView.class, R.id.instant_total_drain_value)
                .setText(BatteryFormatter.drainFormat(statsData.totalDrain));

        // With an empty snapshot, the loading view stays visible until an event with a non-empty
        // list arrives, because onEventMainThread returns early on empty lists.
        if (powerItems.size() > 0) {
            findViewById(TextView.class, R.id.loading_view).setVisibility(View.GONE);
        }

        FontUtils.setFontTypes(getWindow().getDecorView(),
                new int[]{R.id.tv_title, R.id.tv_status, R.id.tv_list_title});
    }

    private void updateHeader(){

        findViewById(R.id.layout_back_root).setBackgroundColor(getHeaderColor());
        findViewById(R.id.layout_header).setBackgroundColor(getHeaderColor());

        ((TextView) findViewById(R.id.tv_status))
                .setText(isDraining()? ResourceUtil.getString(R.string.battery_save_consumeh):
                        ResourceUtil.getString(R.string.battery_consume_normal));
    }

    /**
     * Reads the preference on every call rather than the drainingPackage field, so the header and
     * status follow the stored value.
     */
    private boolean isDraining(){
        return !TextUtils.isEmpty(Prefs.getString("draining_fast_package_name", ""));
    }

    private int getHeaderColor(){
        return isDraining()? ResourceUtil.getColor(R.color.color_FFE54646):
                ResourceUtil.getColor(R.color.color_FF072D3C);
    }

    public void onFinish() {

        finish();
    }

    private void bindBackButton() {

        findViewById(R.id.ll_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onFinish();
            }
        });
    }


    public void onListDataChanged() {
        View loadingView = findViewById(TextView.class, R.id.loading_view);
        loadingView.setVisibility(View.GONE);
        // setList swaps the adapter's reference to the list just taken from the event, and
        // notifyDataSetChanged then redraws the rows.
        powerAdapter.setList(powerItems);
        powerAdapter.notifyDataSetChanged();
    }


    public void onEventMainThread(BatteryStatsEvent ev) {
        // An empty app list leaves the previous list, totals and header on screen.
        if (ev.stats.appList.size() == 0) {
            return;
        }
        statsData = ev.stats;
        // powerItems now points at the event's own list, so the removal and the insert below
        // change ev.stats.appList itself.
        powerItems = statsData.appList;

        // keep the fast-draining app at the top of the list
        if (!StringUtil.isEmpty(drainingPackage)) {
            boolean findPack = false;
            AppBatteryInfo drainingApp = null;
            for (AppBatteryInfo e : powerItems) {
                if (e.packageName.equals(drainingPackage)) {
                    findPack = true;
                    drainingApp = e;
                    break;
                }
            }

            if (findPack) {
                // Removing the entry before the insert at index 0 keeps the package from appearing
                // twice.
                powerItems.remove(drainingApp);
            } else {
                // When the package is absent from this update, a placeholder entry is built, with
                // powerUsage drawn from [50, 250) and drainRate from [0, 1) by Math.random.
                drainingApp = new AppBatteryInfo();
                drainingApp.packageName = drainingPackage;
                drainingApp.powerUsage = 50 + Math.random() * 200;
                drainingApp.drainRate = Math.random();
            }
            powerItems.add(0, drainingApp);
        }
        onListDataChanged();

        findViewById(TextView.class, R.id.instant_total_power_value)
                .setText(BatteryFormatter.powerFormat(statsData.totalPower));
        findViewById(TextView.class, R.id.instant_total_drain_value)
                .setText(BatteryFormatter.drainFormat(statsData.totalDrain));

        updateHeader();
    }

    /**
     * Ad layout for this page: 16 dp padding on each side and an AdMob width 16 dp narrower than
     * the base value.
     */
    private class InstantBannerAd extends AdViewConfig{

        public InstantBannerAd(View view, String fbKey, String admobKey, int admobType,
                               String tag, boolean banner){
            super(view, fbKey, admobKey, admobType, tag, banner);
        }

        @Override
        public void onRefreshClicked() {
            adBanner.forceRefreshAD(true);
        }

        @Override
        public int getAdmobWidth(){
            return super.getAdmobWidth() - ScreenUtils.dp2Px(16);
        }

        @Override
        public int getAdViewPaddingLeft() {
            return ScreenUtils.dp2Px(16);
        }

        @Override
        public int getAdViewPaddingRight() {
            return ScreenUtils.dp2Px(16);
        }

        @Override
        public void onAdShow() {
            super.onAdShow();
            // The bottom separator is shown once an ad is displayed, and nothing here hides it
            // again.
            findViewById(R.id.ad_separator_bottom).setVisibility(View.VISIBLE);

        }

        @Override
        public void onAdClicked(boolean fromBypass) {
        }
    }

    /**
     * Holds a reference to the activity's list rather than a copy, so the activity and the adapter
     * see the same entries.
     */
    public class PowerListAdapter extends BaseAdapter {
        private ArrayList<AppBatteryInfo> items = new ArrayList<AppBatteryInfo>();

        public PowerListAdapter(Context context, ArrayList<AppBatteryInfo> powerItems) {
            this.items = powerItems;
        }

        public void setList(ArrayList<AppBatteryInfo> powerItems) {
            this.items = powerItems;
        }

        @Override
        public int getCount() {
            // A null list counts as zero rows.
            return items != null ? items.size() : 0;
        }

        @Override
        public Object getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            // The click listener is attached only when a row is inflated. It finds its item
            // through the view's tag, which is rewritten on every bind, so a recycled row opens
            // the app it currently shows.
            if (convertView == null) {

                convertView = LayoutInflater.from(BatteryInstantActivity.this).inflate(
                        R.layout.layout_battery_instant_item, null);
                View itemView = ViewFinder.get(convertView, R.id.layout_battery_instant_item);
                itemView.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        AppBatteryInfo item = items.get((Integer) v.getTag());
                        // No detail page is opened while the activity is finishing.
                        if (!isFinishing()) {

                            IntentUtil.showAppDetailPage(BatteryInstantActivity.this, 1,
                                    item.packageName, false, "App\u8be6\u60c5\u9875-\u4ece\u5b9e\u65f6\u8017\u7535\u8fdb\u5165");
                        }
                    }
                });


                FontUtils.setFontTypes(convertView, new int[]{R.id.id_battery_usage_title});

            }
            AppBatteryInfo powerItem = (AppBatteryInfo) this.getItem(position);
            ImageView popIconView = ViewFinder.get(convertView, R.id.id_battery_usage_icon);
            popIconView.setImageDrawable(PackageUtils.getPackageIcon(powerItem.packageName));

            TextView popTitleView = ViewFinder.get(convertView, R.id.id_battery_usage_title);
            popTitleView.setText(PackageUtils.getNameByPackage(powerItem.packageName));

            TextView powerView = ViewFinder.get(convertView, R.id.id_battery_power);

            powerView.setText(BatteryFormatter.powerFormat(powerItem.powerUsage));

            TextView drainView = ViewFinder.get(convertView, R.id.id_battery_drain);
            drainView.setText(BatteryFormatter.drainFormat(powerItem.drainRate));

            // add label
            if (powerItem.packageName.equals(Prefs.getString("draining_fast_package_name", ""))) {
                // The tag is shown by comparing with the preference read on each bind, not with
                // drainingPackage, so rows match the header's state.
                ViewFinder.get(convertView, R.id.layout_tag).setVisibility(View.VISIBLE);
            } else {
                ViewFinder.get(convertView, R.id.layout_tag).setVisibility(View.GONE);
            }
            View v = ViewFinder.get(convertView, R.id.layout_battery_instant_item);
            v.setTag(position);
            ViewFinder.get(convertView, R.id.layout_tag).setTag(position);

            return convertView;
        }

    }
}
