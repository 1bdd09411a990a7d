/*
 * Shows a ranked list of apps by their share of battery use, read once from BatteryStatsManager's
 * stored stats, along with the stats' last update time and a banner ad. onCreate calls initPage,
 * which builds the adapter, starts the ad, copies the stored app list into rankItems and formats
 * the update time. RankListAdapter reads rankItems directly. Rows at positions 0 and 1 get red and
 * amber highlighting on top of the default styling.
 */
package com.norroto.antivirus.booster.cleaner.activity;

import android.os.Bundle;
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
import com.norroto.antivirus.booster.cleaner.util.BatteryFormatter;
import com.norroto.antivirus.booster.cleaner.util.PackageUtils;
import com.norroto.antivirus.booster.cleaner.util.ResourceUtil;
import com.norroto.antivirus.booster.cleaner.util.ScreenUtils;
import com.norroto.antivirus.booster.cleaner.view.CircleProgressBar;
import com.norroto.antivirus.booster.cleaner.view.ViewFinder;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class BatteryRankActivity extends LocaleBaseActivity {

    private ListView rankList;
    /**
     * Owned by this activity. It is filled once by addAll in initPage and read directly by
     * RankListAdapter, which keeps no list of its own.
     */
    private ArrayList<AppBatteryInfo> rankItems = new ArrayList<>();
    private RankListAdapter rankAdapter;
    /**
     * SimpleDateFormat keeps mutable state. This shared instance is used only from initPage
     * on the main thread.
     */
    private static final DateFormat dateFormat = new SimpleDateFormat("MM/dd/yyyy HH:mm");

    /**
     * Assigned in initPage, read by RankBannerAd.onRefreshClicked and set to null in onDestroy.
     */
    private NativeAdManager adBanner;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_battery_rank);

        initPage();

    }

    @Override
    protected void onResume() {
        super.onResume();
        // rankItems is filled after setAdapter in initPage. This notify always follows
        // onCreate, so the list draws the loaded items.
        rankAdapter.notifyDataSetChanged();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        adBanner = null;
    }

    private void initPage() {

        findViewById(TextView.class, R.id.tv_title).setText(R.string.battery_use_rank);

        rankList = findViewById(ListView.class, R.id.lv_battery_rank);
        rankAdapter = new RankListAdapter();
        rankList.setAdapter(rankAdapter);

        adBanner = new NativeAdManager(new RankBannerAd(getWindow().getDecorView(),
                "", "ca-app-pub-0000000000000000/0000000000", 0, "", true));
        // 1000 * 60 * 5 = 300,000 ms between banner reloads, with no reload on click.
        adBanner.setRefreshInterval(1000 * 60 * 5);
        adBanner.setRefreshWhenClicked(false);
        adBanner.refreshAD();

        // getStatsData returns the stored snapshot, unlike the real-time data that
        // BatteryInstantActivity reads.
        BatteryStatsData statsData = BatteryStatsManager.getInstance(ApplicationEx.getInstance().
                getApplicationContext()).getStatsData();

        // addAll copies the element references into rankItems, so later structural changes to
        // statsData.appList do not alter this page's list.
        rankItems.addAll(statsData.appList);

        // updateTime is taken as epoch milliseconds and printed as month/day/year with 24-hour
        // hours and minutes in the device's default time zone.
        String strTime = dateFormat.format(new Date(statsData.updateTime));
        // The formatted time fills the format argument of the last_update_time string.
        findViewById(TextView.class, R.id.tv_update_time)
                .setText(String.format(ResourceUtil.getString(R.string.last_update_time), strTime));

        FontUtils.setFontTypes(getWindow().getDecorView(), new int[]{R.id.tv_update_time});
    }

    private class RankListAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            // rankItems is set at declaration and only appended to, so it is never null here.
            return rankItems.size();
        }

        @Override
        public Object getItem(int position) {
            return rankItems.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            if(convertView == null){
                // Inflated with a null parent. Fonts are set only for newly inflated rows, and a
                // recycled row keeps them.
                convertView = getLayoutInflater().inflate(R.layout.layout_battery_rank_item, null);
                FontUtils.setFontTypes(convertView, new int[]{R.id.tv_app_name, R.id.tv_battery_percent});
            }

            // Each bind first applies the default colors and percent text size, then positions 0
            // and 1 override them. Without the reset, recycled rows would keep red or amber or the
            // larger size from an earlier position.
            // Progress is usagePercent * 100 truncated to int, so 0.376 gives 37.
            AppBatteryInfo item = (AppBatteryInfo) getItem(position);

            ((TextView)ViewFinder.get(convertView, R.id.tv_rank_num))
                    .setText(""+(position + 1));
            ((TextView)ViewFinder.get(convertView, R.id.tv_rank_num))
                    .setTextColor(ResourceUtil.getColor(R.color.color_3D4E586A));

            ((ImageView)ViewFinder.get(convertView, R.id.iv_app_icon))
                    .setImageDrawable(PackageUtils.getPackageIcon(item.packageName));
            ((TextView)ViewFinder.get(convertView, R.id.tv_app_name))
                    .setText(PackageUtils.getNameByPackage(item.packageName));

            ((TextView)ViewFinder.get(convertView, R.id.tv_battery_percent))
                    .setText(BatteryFormatter.percentFormatPrecise(item.usagePercent, 0));
            ((TextView)ViewFinder.get(convertView, R.id.tv_battery_percent))
                    .setTextColor(ResourceUtil.getColor(R.color.text_third_level_color));
            ((TextView)ViewFinder.get(convertView, R.id.tv_battery_percent))
                    .setTextSize(11);
            ((CircleProgressBar)ViewFinder.get(convertView, R.id.battery_consume_circle_bar))
                    .setCirclePaintColor(ResourceUtil.getColor(R.color.text_third_level_color));
            ((CircleProgressBar)ViewFinder.get(convertView, R.id.battery_consume_circle_bar))
                    .setCircleProgressBgColor(ResourceUtil.getColor(R.color.color_144E586A));
            ((CircleProgressBar)ViewFinder.get(convertView, R.id.battery_consume_circle_bar))
                    .setProgress((int) (item.usagePercent*100));


            // Position 0 gets red text and a red ring. Its percent text grows to px2Dp(30) only
            // when percentFormatPrecise with 0 decimals returns exactly "100%".
            if(position == 0){
                if(BatteryFormatter.percentFormatPrecise(item.usagePercent, 0).equals("100%")){
                    ((TextView)ViewFinder.get(convertView, R.id.tv_battery_percent))
                            .setTextSize(ScreenUtils.px2Dp(30.0F));
                }
                ((TextView)ViewFinder.get(convertView, R.id.tv_rank_num))
                        .setTextColor(ResourceUtil.getColor(R.color.color_FFE54646));
                ((TextView)ViewFinder.get(convertView, R.id.tv_battery_percent))
                        .setTextColor(ResourceUtil.getColor(R.color.color_E54646));
                ((CircleProgressBar)ViewFinder.get(convertView, R.id.battery_consume_circle_bar))
                        .setCirclePaintColor(ResourceUtil.getColor(R.color.color_E54646));
                ((CircleProgressBar)ViewFinder.get(convertView, R.id.battery_consume_circle_bar))
                        .setCircleProgressBgColor(ResourceUtil.getColor(R.color.color_144E586A));
            }

            // Position 1 gets amber on the percent and the ring and color_worst on the rank
            // number. Positions from 2 on keep the defaults set above.
            if(position == 1){
                ((TextView)ViewFinder.get(convertView, R.id.tv_rank_num))
                        .setTextColor(ResourceUtil.getColor(R.color.color_worst));
                ((TextView)ViewFinder.get(convertView, R.id.tv_battery_percent))
                        .setTextColor(ResourceUtil.getColor(R.color.color_FFB446));
                ((CircleProgressBar)ViewFinder.get(convertView, R.id.battery_consume_circle_bar))
                        .setCirclePaintColor(ResourceUtil.getColor(R.color.color_FFB446));
                ((CircleProgressBar)ViewFinder.get(convertView, R.id.battery_consume_circle_bar))
                        .setCircleProgressBgColor(ResourceUtil.getColor(R.color.color_144E586A));
            }

            return convertView;
        }
    }

    /**
     * Same sizing as the instant page's banner: 16 dp side padding and an AdMob width 16 dp
     * narrower than the base value.
     */
    private class RankBannerAd extends AdViewConfig{

        public RankBannerAd(View view, String fbKey, String admobKey, int admobType,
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

            // The top separator is shown once an ad is displayed, and nothing here hides it again.
            findViewById(R.id.ad_separator_top).setVisibility(View.VISIBLE);

        }

        @Override
        public void onAdClicked(boolean fromBypass) {
        }
    }

}
