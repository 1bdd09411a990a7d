/*
 * Displays per-app network traffic, the summed download and upload rates, and the name of the
 * current network. onCreate loads a banner ad and then calls init. init clears a stale high-usage
 * marker, wires the views and a native ad manager, and starts loadNetworkSpeed, which reads the
 * list on a background task and applies it on the UI thread. After that, SpeedSummary events
 * replace the list and the totals, and NetworkInfoHolder events rewrite the network label. Each
 * data path ends in refreshSpeedText and onListDataChanged. The activity stays subscribed to the
 * default EventBus from onCreate until onDestroy.
 */
package com.norroto.antivirus.booster.cleaner.activity;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.norroto.antivirus.booster.cleaner.R;
import com.norroto.antivirus.booster.cleaner.ads.AdViewConfig;
import com.norroto.antivirus.booster.cleaner.ads.NativeAdManager;
import com.norroto.antivirus.booster.cleaner.diagnostics.Logger;
import com.norroto.antivirus.booster.cleaner.async.TaskScheduler;
import com.norroto.antivirus.booster.cleaner.manager.HotDotHelper;
import com.norroto.antivirus.booster.cleaner.manager.NetworkSpeed;
import com.norroto.antivirus.booster.cleaner.manager.Prefs;
import com.norroto.antivirus.booster.cleaner.model.event.NetworkInfoHolder;
import com.norroto.antivirus.booster.cleaner.model.event.SpeedSummary;
import com.norroto.antivirus.booster.cleaner.model.pojo.ItemRecord;
import com.norroto.antivirus.booster.cleaner.util.Analytics;
import com.norroto.antivirus.booster.cleaner.util.IntentUtil;
import com.norroto.antivirus.booster.cleaner.util.NetworkTypeNames;
import com.norroto.antivirus.booster.cleaner.util.NetworkUtil;
import com.norroto.antivirus.booster.cleaner.util.NumberFormatUtil;
import com.norroto.antivirus.booster.cleaner.util.PackageUtils;
import com.norroto.antivirus.booster.cleaner.util.ResourceUtil;
import com.norroto.antivirus.booster.cleaner.util.ScreenUtils;
import com.norroto.antivirus.booster.cleaner.util.SpeedUtils;
import com.norroto.antivirus.booster.cleaner.view.ViewFinder;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Shows per-app network traffic with total download and upload figures. The list is filled once by
 * a background load and then replaced by SpeedSummary bus events.
 */
public class NetworkStatusActivity extends LocaleBaseActivity {
    /**
     * Each load or event assigns a new list here instead of changing this one, so an adapter keeps
     * the old reference until onListDataChanged builds a new adapter.
     */
    public ArrayList<ItemRecord> networkItems = new ArrayList();
    public TextView downSpeedView;
    public TextView upSpeedView;
    /**
     * Bytes-per-second totals for the header. The first load sums them from the list; after that
     * they are copied from each SpeedSummary.
     */
    private long totalDownSpeed;
    private long totalUpSpeed;
    private TextView downUnitView;
    private TextView upUnitView;
    public ListView blockList;
    private NativeAdManager adManager;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_network_status);
        initAdsBanner();
        init();
        // The isRegistered check stops the same subscriber from being registered twice on the bus.
        if (!EventBus.getDefault().isRegistered(this))
            EventBus.getDefault().register(this);
    }
    /**
     * Must run after setContentView so bannerAdView can be found; it requests an ad with a default
     * AdRequest.
     */
    public void initAdsBanner(){
        AdView adView = findViewById(R.id.bannerAdView);
        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);
    }
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
    }

    @Override
    public void onBackPressed() {
        handleBack();
    }

    /**
     * If MainActivity is not active and shouldBackToMain allows it, the HotDotHelper intent is
     * started before finishing, so going back lands on that screen instead. The timed Analytics
     * event is closed afterwards.
     */
    private void handleBack() {

        if (!MainActivity.isActive) {
            if (shouldBackToMain())
                startActivity(HotDotHelper.getBackDestIntent(this));
        }
        finish();
        Analytics.endTimedEvent("\u7ed3\u679c\u9875\u505c\u7559\u65f6\u95f4");
    }

    public TextView networkNameView;

    /**
     * 初始化
     */
    public void init() {
        // Forget the high-usage package after 30 minutes
        if (System.currentTimeMillis() - Prefs.getLong("last_high_network_use_time", 0) >= 30 * 60 * 1000) {
            // The window is 30*60*1000 = 1,800,000 ms. A mark set 40 minutes (2,400,000 ms) ago is
            // cleared, while one set 10 minutes ago stays. A missing time key defaults to 0, which
            // gives a huge difference and the same reset. An empty name matches no row in getView,
            // so every action button turns green.
            Prefs.setString("network_high_use_package_name", "");
            Prefs.setLong("last_high_network_use_time", 0);
        }
        setPageTitle(R.string.page_network);
        networkNameView = findViewById(R.id.tv_network_name);
        // The adapter starts over the still-empty list, so the ListView has an adapter before the
        // background load returns.
        adapter = new NetworkSpeedAdapter(this, networkItems);
        downSpeedView = findViewById(R.id.tv_network_down);
        upSpeedView = findViewById(R.id.tv_network_up);
        downUnitView = findViewById(R.id.tv_network_down_unit);
        upUnitView = findViewById(R.id.tv_network_up_unit);
        blockList = findViewById(R.id.block_list);
        blockList.setAdapter(adapter);
        // NetworkAdView supplies the layout hooks (16 dp side padding, a narrower AdMob width) and
        // sends its refresh button back to this same manager.
        adManager = new NativeAdManager(new NetworkAdView(getWindow().getDecorView(),
                "", "YOUR_ADMOB_AD_UNIT_ID", 0, "", true));
        // Ads refresh every 300,000 ms (5 minutes) and not on click; refreshAD starts the first
        // load.
        adManager.setRefreshInterval(5 * 60 * 1000);
        adManager.setRefreshWhenClicked(false);
        adManager.refreshAD();
        // Must come last, because loadNetworkSpeed writes to networkNameView, the speed views and
        // blockList, all assigned above.
        loadNetworkSpeed();
    }

    private void loadNetworkSpeed() {
        TaskScheduler.run(new Runnable() {
            @Override
            public void run() {
                // getShowList runs on the TaskScheduler background thread. Only the resulting list
                // crosses to the UI thread, where every field and view update happens.
                final ArrayList<ItemRecord> list = NetworkSpeed.instance().getShowList();
                TaskScheduler.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // This callback and the SpeedSummary handler both run on the main
                            // thread, so they never interleave, and whichever runs last decides
                            // what is shown.
                            networkItems = list;
                            // Totals are rebuilt from zero on each load.
                            totalDownSpeed = totalUpSpeed = 0;
                            // A null list makes this loop throw. The catch below absorbs the
                            // exception, so the header and the list are left as they were.
                            for (ItemRecord record : networkItems) {
                                totalDownSpeed += record.downSpeed;
                                totalUpSpeed += record.upSpeed;
                            }
                            refreshSpeedText();
                            onListDataChanged();
                        } catch (Exception e) {
                            if (list != null && networkItems != null) {
                            }
                        }
                    }
                });
            }
        });
        // The name from the launching intent's extra is shown at once, without waiting for the
        // background load; a missing extra shows empty text.
        String currentConnectNetwork = getIntent().getStringExtra("network_currnet_status");
        networkNameView.setText(currentConnectNetwork);
    }

    public NetworkSpeedAdapter adapter;

    /**
     * A new adapter is always built over the current networkItems, but it is attached only when
     * that list is non-null. With a null list, the previous adapter stays on screen.
     */
    public void onListDataChanged() {

        adapter = new NetworkSpeedAdapter(NetworkStatusActivity.this, networkItems);
        if(networkItems != null){
            blockList.setAdapter(adapter);
        }
    }

    private void refreshSpeedText() {
        // Element 0 of each array goes to the number view, and element 1, with "/s" appended, goes
        // to the unit view.
        String[] downSpeedArrs = NumberFormatUtil.formatSizeByteToArray(this, totalDownSpeed, true);
        String[] upSpeedArrs = NumberFormatUtil.formatSizeByteToArray(this, totalUpSpeed, true);
        downSpeedView.setText(downSpeedArrs[0]);
        downUnitView.setText(downSpeedArrs[1] + "/s");
        upSpeedView.setText(upSpeedArrs[0]);
        upUnitView.setText(upSpeedArrs[1] + "/s");
    }

    /**
     * Holds the list reference it is given without copying it; getCount treats a null list as
     * empty.
     */
    public class NetworkSpeedAdapter extends BaseAdapter {
        private ArrayList<ItemRecord> items;

        public NetworkSpeedAdapter(Context context, ArrayList<ItemRecord> items) {
            this.items = items;
        }

        @Override
        public int getCount() {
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
            // Click listeners are attached only when a row is first inflated. Recycled rows keep
            // them, so each click reads its position from the view tag that every getView call
            // resets, never from a captured variable.
            if (convertView == null) {
                convertView = LayoutInflater.from(NetworkStatusActivity.this).inflate(R.layout.layout_network_speed_item, null);
                LinearLayout item = ViewFinder.get(convertView, R.id.id_netspeed_item);
                item.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        int position = (Integer) v.getTag();
                        ItemRecord record = (ItemRecord) getItem(position);
                        Logger.d("speed", "item: " + record.name);

                        // record.name is a package name; the icon and label lookups below use it
                        // the same way.
                        IntentUtil.showAppDetailPage(NetworkStatusActivity.this, 2, record.name, false, "App\u8be6\u60c5\u9875-\u4ece\u5b9e\u65f6\u7f51\u7edc\u8fdb\u5165");//App详情页-从实时网络进入
                    }

                });
                TextView action = ViewFinder.get(convertView, R.id.tv_action);
                action.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        int position = (Integer) v.getTag();
                        ItemRecord record = (ItemRecord) getItem(position);
                        IntentUtil.showAppDetailPage(NetworkStatusActivity.this, 2, record.name, false, "App\u8be6\u60c5\u9875-\u4ece\u5b9e\u65f6\u7f51\u7edc\u8fdb\u5165");//App详情页-从实时网络进入
                    }

                });
            }

            ItemRecord record = (ItemRecord) getItem(position);
            ImageView icon = ViewFinder.get(convertView, R.id.id_netspeed_icon);
            icon.setImageDrawable(PackageUtils.getPackageIcon(record.name));
            TextView title = ViewFinder.get(convertView, R.id.id_netspeed_title);
            title.setText(PackageUtils.getNameByPackage(record.name));
            TextView downSpeedView = ViewFinder.get(convertView, R.id.id_netspeed_down_speed);
            downSpeedView.setText(SpeedUtils.speedToString(record.downSpeed));
            TextView UpSpeedView = ViewFinder.get(convertView, R.id.id_netspeed_up_speed);
            UpSpeedView.setText(SpeedUtils.speedToString(record.upSpeed));
            // The row whose package equals the stored high-use package gets a red action button,
            // and every other row gets a green one. Both branches set the background because a
            // recycled row still carries its previous color.
            if (record.name.equals(Prefs.getString("network_high_use_package_name", ""))) {
                ViewFinder.get(convertView, R.id.tv_action).setBackgroundResource(R.drawable.btn_red_selector_round4dp);
            } else {
                ViewFinder.get(convertView, R.id.tv_action).setBackgroundResource(R.drawable.btn_green_ff00c858_selector_round4dp);
            }

            LinearLayout item = ViewFinder.get(convertView, R.id.id_netspeed_item);
            // Both clickable views are re-tagged on every bind, so a recycled row reports its
            // current position.
            item.setTag(position);
            TextView action = ViewFinder.get(convertView, R.id.tv_action);
            action.setTag(position);
            return convertView;
        }

    }

    /**
     * Uses a shallow clone of the event's list, so later changes to that list do not alter the
     * adapter's data. Totals come from the event (totalDownSpeed, totalUpSpeed)
     * instead of being summed.
     */
    public void onEventMainThread(SpeedSummary speedSummary) {
        Logger.d("Speedxx", "OnNetworkSpeedDataUpdated: " + speedSummary.totalUpSpeed + " " + speedSummary.totalDownSpeed);
        networkItems = (ArrayList) speedSummary.items.clone();

        totalDownSpeed = speedSummary.totalDownSpeed;
        totalUpSpeed = speedSummary.totalUpSpeed;
        refreshSpeedText();
        onListDataChanged();
    }

    /**
     * Maps the event's connection state to the label. A state string matched by no case leaves the
     * label unchanged. "connected" shows a failure text when not connected, the holder title on
     * Wi-Fi, and otherwise the NetworkUtil type name.
     */
    public void onEventMainThread(NetworkInfoHolder networkInfoHolder) {
        switch (networkInfoHolder.getNetworkConnectType()) {
            case "scaning":
                networkNameView.setText(ResourceUtil.getString(R.string.scanning));
                break;
            case "connected":
                if (!networkInfoHolder.getInfo().isConnected()) {
                    networkNameView.setText(ResourceUtil.getString(R.string.connect_fail_network));
                } else if (networkInfoHolder.getNetworkType() == NetworkUtil.TYPE_WIFI) {
                    networkNameView.setText(networkInfoHolder.getTitle());
                } else {
                    networkNameView.setText(NetworkUtil.getNetWorkTypeName(this, networkInfoHolder.getNetworkType()));
                }
                break;
            case "connecting":
                networkNameView.setText(ResourceUtil.getString(R.string.connect_network));
                break;
            case "default":
                if (NetworkTypeNames.names.containsKey(networkInfoHolder.getNetworkType())) {
                    // Integer.valueOf boxes the type for get, just as containsKey autoboxes it, so
                    // both calls look up the same key.
                    networkNameView.setText(NetworkTypeNames.names.get(Integer.valueOf(networkInfoHolder.getNetworkType())));

                } else {
                    networkNameView.setText(R.string.network_disconnect);
                }
                break;
        }
    }

    /**
     * The greedy group returns the text between the first and the last double quote, so
     * "\"HomeNet\"" gives HomeNet. Without quotes, find fails, group throws IllegalStateException,
     * and the input comes back unchanged. A null input throws inside matcher, that is caught as
     * well, and null is returned.
     */
    public static String extractSSIDString(String ssid) {

        try {
            Pattern pattern = Pattern.compile("\"(.*)\"");
            Matcher matcher = pattern.matcher(ssid);
            matcher.find();
            ssid = matcher.group(1);
        } catch (java.lang.IllegalStateException ignored) {
        } catch (java.lang.Throwable ignored) {
        }
        return ssid;
    }
    private class NetworkAdView extends AdViewConfig {

        public NetworkAdView(View container, String name, String adsIds, int defaultType, String defaultActionText, boolean isFBFirst) {
            super(container, name, adsIds, defaultType, defaultActionText, isFBFirst);
        }

        @Override
        public void onRefreshClicked() {
            // The refresh button forces a reload through the activity's adManager, which must
            // already exist.
            adManager.forceRefreshAD(true);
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
        public void onAdClicked(boolean isAdmob) {
        }

        @Override
        public void onAdShow() {
            super.onAdShow();
            // The separator under the ad becomes visible only after an ad is actually shown.
            findViewById(R.id.ad_separator_bottom).setVisibility(View.VISIBLE);
        }

        @Override
        public int getAdmobWidth() {
            // Shrinks the AdMob width by 16 dp.
            return super.getAdmobWidth() - ScreenUtils.dp2Px(16);
        }
    }
}
