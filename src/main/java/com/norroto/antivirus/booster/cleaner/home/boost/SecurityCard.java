/*
 * Drives a main-page card that shows the number of stored unhandled security problems, offers
 * scan, app-locker and other feature shortcuts, and hosts a native ad inside a scrollable area.
 * The host calls doInit once. It builds the card content into a MainPageScrollView, loads problems
 * from SecurityProblemDao and fills the status and locker views, and pageOnResume later reloads
 * the problems and redraws. onClick sends each tapped view to an activity. onScroll, becomeVisible
 * and becomeInVisible share the scrolledIn and adShown flags to decide when an ad is requested and
 * when the rotating circle animation runs.
 */
package com.norroto.antivirus.booster.cleaner.home.boost;

import android.app.Activity;
import android.content.Intent;
import android.text.Html;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.norroto.antivirus.booster.cleaner.R;
import com.norroto.antivirus.booster.cleaner.activity.BatterySaveActivity;
import com.norroto.antivirus.booster.cleaner.activity.BoostResultActivity;
import com.norroto.antivirus.booster.cleaner.activity.ChildLockerActivity;
import com.norroto.antivirus.booster.cleaner.activity.JunkCleanActivity;
import com.norroto.antivirus.booster.cleaner.activity.SecurityScanActivity;
import com.norroto.antivirus.booster.cleaner.activity.SecurityScanResultActivity;
import com.norroto.antivirus.booster.cleaner.ads.AdViewConfig;
import com.norroto.antivirus.booster.cleaner.ads.NativeAdManager;
import com.norroto.antivirus.booster.cleaner.app.ApplicationEx;
import com.norroto.antivirus.booster.cleaner.async.TaskScheduler;
import com.norroto.antivirus.booster.cleaner.ui.page.BasePage;
import com.norroto.antivirus.booster.cleaner.manager.BoostAppListManager;
import com.norroto.antivirus.booster.cleaner.manager.FontUtils;
import com.norroto.antivirus.booster.cleaner.manager.Prefs;
import com.norroto.antivirus.booster.cleaner.manager.ServerConfigManager;
import com.norroto.antivirus.booster.cleaner.model.dao.LockerAppDao;
import com.norroto.antivirus.booster.cleaner.model.dao.SecurityProblemDao;
import com.norroto.antivirus.booster.cleaner.model.pojo.SecurityProblemInfo;
import com.norroto.antivirus.booster.cleaner.request.StaleProblemCleanTask;
import com.norroto.antivirus.booster.cleaner.util.Analytics;
import com.norroto.antivirus.booster.cleaner.util.IntentUtil;
import com.norroto.antivirus.booster.cleaner.util.LayoutSizes;
import com.norroto.antivirus.booster.cleaner.util.NetworkUtil;
import com.norroto.antivirus.booster.cleaner.util.NumberFormatUtil;
import com.norroto.antivirus.booster.cleaner.util.PackageUtils;
import com.norroto.antivirus.booster.cleaner.util.ResourceUtil;
import com.norroto.antivirus.booster.cleaner.util.ScreenUtils;
import com.norroto.antivirus.booster.cleaner.util.ToastUtil;
import com.norroto.antivirus.booster.cleaner.view.MainPageScrollView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Random;

/**
 * Registers itself as the click listener for the card views and as the scroll listener of the
 * scroll view, so taps and scroll state changes for the card all arrive in this class.
 */
public class SecurityCard extends BasePage implements View.OnClickListener, MainPageScrollView.ScrollListener {

    private NativeAdManager adManager;

    /**
     * Set to true when onScroll reports the scrolled state with a change, and back to false on a
     * return to the top. becomeVisible reads it to choose between an ad refresh and restarting the
     * animation.
     */
    private boolean scrolledIn;

    private MainPageScrollView scrollView;

    /**
     * Unhandled problems read from SecurityProblemDao, refilled on every resume after init. Its
     * size picks the status text and colours, and decides whether the status tap opens a new scan
     * or the result list.
     */
    private ArrayList<SecurityProblemInfo> problems = new ArrayList<>();

    private ViewGroup cardRoot;

    private View adRootView;

    /**
     * Strings from BoostAppListManager's result, replaced on each refreshLockerCard callback and
     * handed to the locker activity on tap. It stays empty until the first callback arrives.
     */
    private ArrayList<String> lockerAppNames = new ArrayList<>();

    /**
     * Loaded together with securityBgView on the first successful startCircleAnimation call and
     * reused after that.
     */
    private Animation circleAnimation;

    private ImageView securityBgView;

    @Override
    public void onClick(View v) {
        // Battery, boost and cleaner taps are handled there first and end here, so the switch
        // below only sees the security and locker views.
        if (onClickExtraButton(v))
            return;
        switch (v.getId()) {
            case R.id.layout_network_scan:
                // Only the network scan checks connectivity. Without a connection it shows a long
                // toast and starts nothing.
                if (!NetworkUtil.isConnected(activityRef.get())) {
                    ToastUtil.showToast(R.string.scan_need_network_tips, Toast.LENGTH_LONG);
                    return;
                }
                final Intent intent = IntentUtil.createActivityStartIntentWithFrom(activityRef.get(), SecurityScanActivity.class, "安全扫描-WIFI");
                // Each shortcut passes its own scan_type value (1, 4 or 32) to
                // SecurityScanActivity, while the full scan below passes none.
                intent.putExtra("scan_type", 1);
                // Each launch is posted 200 ms later on the UI thread, and activityRef.get() is
                // read when the task runs, not when the tap happens.
                TaskScheduler.scheduleTaskOnUiThread(200, new Runnable() {
                    @Override
                    public void run() {
                        activityRef.get().startActivity(intent);
                    }
                });
                break;
            case R.id.layout_virus_scan:
                final Intent virusScanIntent = IntentUtil.createActivityStartIntentWithFrom(activityRef.get(), SecurityScanActivity.class, "安全扫描-病毒");
                virusScanIntent.putExtra("scan_type", 4);
                TaskScheduler.scheduleTaskOnUiThread(200, new Runnable() {
                    @Override
                    public void run() {
                        activityRef.get().startActivity(virusScanIntent);
                    }
                });
                break;
            case R.id.layout_spite_scan:
                final Intent malwareScanIntent = IntentUtil.createActivityStartIntentWithFrom(activityRef.get(), SecurityScanActivity.class, "安全扫描-恶意");
                malwareScanIntent.putExtra("scan_type", 32);
                TaskScheduler.scheduleTaskOnUiThread(200, new Runnable() {
                    @Override
                    public void run() {
                        activityRef.get().startActivity(malwareScanIntent);
                    }
                });
                break;
            // 一键扫描
            case R.id.layout_security_scan:
            case R.id.tv_security_status:
                // With no stored problems the tap starts a full scan. With problems, for example
                // 3, it opens SecurityScanResultActivity with those 3 problems and the full-scan
                // parent label instead.
                if (problems.size() == 0) {
                    final Intent fullScanIntent = IntentUtil.createActivityStartIntentWithFrom(activityRef.get(), SecurityScanActivity.class, "安全扫描-全盘");
                    TaskScheduler.scheduleTaskOnUiThread(200, new Runnable() {
                        @Override
                        public void run() {
                            activityRef.get().startActivity(fullScanIntent);
                        }
                    });
                    return;
                }
                final Intent resultIntent = IntentUtil.createActivityStartIntent(activityRef.get(), SecurityScanResultActivity.class);
                resultIntent.putExtra("unHandle_problem", problems);
                resultIntent.putExtra("parent_type", "安全扫描-全盘");
                TaskScheduler.scheduleTaskOnUiThread(200, new Runnable() {
                    @Override
                    public void run() {
                        activityRef.get().startActivity(resultIntent);
                    }
                });
                break;
            // 应用锁
            case R.id.layout_card_locker:
                final Intent lockerIntent = IntentUtil.createActivityStartIntentWithFrom(activityRef.get(), ChildLockerActivity.class, "应用锁-从主页卡片进入");
                // True when no app is locked yet, and the same flag is sent under both extras so
                // the locker screen knows it is a first-time entry from this card.
                boolean isFirstGuide = LockerAppDao.getLockerAppList().size() == 0;
                lockerIntent.putExtra("comeFromlockerCard", isFirstGuide);
                lockerIntent.putExtra("main_cardview_open_guide_dialog", isFirstGuide);
                // Carries whatever the last refreshLockerCard callback stored, so a tap before
                // that callback sends an empty list.
                lockerIntent.putStringArrayListExtra("showImportAppList", lockerAppNames);
                TaskScheduler.scheduleTaskOnUiThread(200, new Runnable() {
                    @Override
                    public void run() {
                        activityRef.get().startActivity(lockerIntent);
                    }
                });
                break;
            default:
                break;
        }
    }


    public SecurityCard(Activity activity, int layoutId, boolean lazy) {
        super(activity, layoutId, lazy);
    }

    /**
     * This must run before the other doInit steps. It sets scrollView, cardRoot and problems,
     * which initAd, refreshStatus and refreshLockerCard all use.
     */
    private void setupView() {
        scrollView = findViewById(MainPageScrollView.class, R.id.view_suction_card_view);
        scrollView.setListener(this);
        // Inflated with the application context and no parent, then handed to the scroll view by
        // prepareContent below rather than added to the page layout.
        cardRoot = (ViewGroup) LayoutInflater.from(ApplicationEx.getInstance()).inflate(R.layout.layout_security_card_root, null);

        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) cardRoot.findViewById(R.id.layout_stub).getLayoutParams();
        // Stub height and the wrapper's minimum height both come from LayoutSizes, so the card
        // keeps the same size relation to the scroll view's stub area.
        params.height = LayoutSizes.stubHeight;
        cardRoot.findViewById(R.id.layout_stub).setLayoutParams(params);
        adRootView = cardRoot.findViewById(R.id.layout_ad_root);
        LinearLayout layout_card_wrapper = (LinearLayout) cardRoot.findViewById(R.id.layout_card_wrapper);
        layout_card_wrapper.setMinimumHeight(LayoutSizes.cardMinHeight);
        scrollView.prepareContent(activityRef.get(), cardRoot);
        scrollView.setShadowBrotherView(findViewById(R.id.shadow_brother_view));
        // Both stub ids map to the same layout_security_scan view, so the stub status text and the
        // stub scan area are tied to the single scan entry.
        scrollView.bindStubAction(new HashMap<Integer, View>() {{
            put(R.id.tv_security_status_stub, findViewById(R.id.layout_security_scan));
            put(R.id.layout_security_scan_stub, findViewById(R.id.layout_security_scan));
        }});


        // Stored problems of apps removed while nothing listened are dropped in the background;
        // the next pageOnResume shows the cleaned list.
        new StaleProblemCleanTask().start();
        problems.addAll(SecurityProblemDao.getUnHandleProblem());

        //font transaction
        FontUtils.setFontTypes(getView(), new int[]{R.id.tv_security_status});

        // The animation starts right away because the card begins unscrolled. The cooler text and
        // its click handler are then set on views inside cardRoot.
        startCircleAnimation();
        initCooler();
        initClickCooler();
    }

    public void initCooler() {
        Random random = new Random(System.currentTimeMillis());
        // nextInt(10) yields 0 to 9, so the shown number runs from 5 to 14. A draw of 7 gives 12,
        // which is formatted as text into the HTML string resource.
        int nextInt = random.nextInt(10) + 5;
        TextView tv_feature_fill_cooler_des = (TextView) cardRoot.findViewById(R.id.tv_feature_fill_cooler_des);
        tv_feature_fill_cooler_des.setText(Html.fromHtml(String.format(ResourceUtil.getString(R.string.feature_fill_cooler_des), nextInt + "")));
    }

    public void initClickCooler() {
        cardRoot.findViewById(R.id.tv_cpu_cooler).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The cooler tap is delegated to the application object with the current activity.
                ApplicationEx.getInstance().onClickCooler(activityRef.get());
            }
        });
    }

    /**
     * Returns true when the view is one of the three feature shortcuts and its activity has been
     * started. Unlike onClick, these start at once with plain intents and no delay. Any other id
     * returns false so onClick continues.
     */
    public boolean onClickExtraButton(View view) {
        Log.d("lol", "onClickExtraButton " + view.getId());
        switch (view.getId()) {
            case R.id.layout_main_battery://电池检测
                Intent batteryIntent = new Intent(activityRef.get(), BatterySaveActivity.class);
                activityRef.get().startActivity(batteryIntent);
                break;
            case R.id.layout_main_boost://一键优化
                Intent boostIntent = new Intent(activityRef.get(), BoostResultActivity.class);
                activityRef.get().startActivity(boostIntent);
                break;
            case R.id.layout_main_cleaner://垃圾清理
                Intent cleanIntent = new Intent(activityRef.get(), JunkCleanActivity.class);
                activityRef.get().startActivity(cleanIntent);
                break;
            default:
                return false;
        }
        return true;
    }

    /**
     * Sets the Facebook layout, 8 dp side margins and 24 dp media padding for the card's native
     * ad, and records in adShown that an ad was displayed.
     */
    private class SecurityCardAd extends AdViewConfig {

        public SecurityCardAd(View adGroup, String admobPosId, String admobAdId, int admobType, String fbAdId, boolean shouldCheckValid) {
            super(adGroup, admobPosId, admobAdId, admobType, fbAdId, shouldCheckValid);
        }

        @Override
        public int getFbViewRes() {
            return R.layout.layout_facebook_ad_big_boost_result;
        }

        @Override
        public int getAdViewMarginLeft() {
            return ScreenUtils.dp2Px(8);
        }

        @Override
        public int getAdViewMarginRight() {
            return ScreenUtils.dp2Px(8);
        }

        @Override
        public int getMediaViewPaddingLeft() {
            return ScreenUtils.dp2Px(24);
        }

        @Override
        public int getMediaViewPaddingRight() {
            return ScreenUtils.dp2Px(24);
        }

        @Override
        public void onAdShow() {
            super.onAdShow();
            // Setting the flag here stops onScroll from requesting more ads once one has appeared.
            adShown = true;
        }
    }

    /**
     * Only ever set to true in this class, so the scroll-triggered ad request in onScroll can fire
     * only until the first ad shows.
     */
    private boolean adShown;

    @Override
    protected void doInit() {
        // refreshStatus runs last because it needs the problems list, the page views and the
        // scroll view's stub view that setupView prepares.
        setupView();
        initAd();
        bindCardClicks();
        refreshStatus();
    }

    private void initAd() {
        // The ad is built on the page view with empty admob position and Facebook ids, type 2 and
        // validity checking off. The manager is also asked to refresh after a click.
        adManager = new NativeAdManager(new SecurityCardAd(getView(), "", "ca-app-pub-0000000000000000/0000000000", 2, "", false));
        adManager.setRefreshWhenClicked(true);
    }

    private void bindCardClicks() {
        // All nine ids share this listener, and onClick with onClickExtraButton split them by id.
        bindClicks(new int[]{
                R.id.layout_network_scan,
                R.id.layout_virus_scan,
                R.id.layout_spite_scan,
                R.id.layout_security_scan,
                R.id.layout_card_locker,
                R.id.tv_security_status,
                R.id.layout_main_battery,
                R.id.layout_main_boost,
                R.id.layout_main_cleaner
        }, this);
    }

    private void refreshStatus() {

        // With 2 problems the status shows the un_deal_danger_tips text formatted with 2 on a
        // yellow button with yellow images. With 0 it shows the plain scan label on green.
        if (problems.size() > 0) {
            findViewById(TextView.class, R.id.tv_security_status).setText(String.format(ResourceUtil.getString(R.string.un_deal_danger_tips), problems.size()));
            findViewById(TextView.class, R.id.tv_security_status).setBackgroundResource(R.drawable.btn_yellow_selector_round100dp);
            findViewById(ImageView.class, R.id.iv_security_bg).setImageDrawable(ResourceUtil.getDrawable(R.drawable.ic_security_bg_yellow));
            findViewById(ImageView.class, R.id.iv_security_center).setImageDrawable(ResourceUtil.getDrawable(R.drawable.ic_security_center_yellow));
        } else {
            findViewById(TextView.class, R.id.tv_security_status).setText(R.string.security_scan);
            findViewById(TextView.class, R.id.tv_security_status).setBackgroundResource(R.drawable.btn_green_selector_round100dp);
            findViewById(ImageView.class, R.id.iv_security_bg).setImageDrawable(ResourceUtil.getDrawable(R.drawable.ic_security_bg));
            findViewById(ImageView.class, R.id.iv_security_center).setImageDrawable(ResourceUtil.getDrawable(R.drawable.ic_security_center));
        }

        // The scroll view's stub copy of the status must mirror the main text, so it is copied
        // after the branch above sets it.
        TextView tvSecurityStubStatus = (TextView) scrollView.getStubView(R.id.tv_security_status_stub);
        tvSecurityStubStatus.setText(findViewById(TextView.class, R.id.tv_security_status).getText());

        // 小红点显示/隐藏
        findViewById(R.id.tv_hotDot_security).setVisibility(16 == Prefs.getInt("last_hot_dot_feature", 0) ? View.VISIBLE : View.GONE);
        // Each status refresh, including the one on every resume, also rebuilds the locker card.
        refreshLockerCard();
    }

    private void startCircleAnimation() {
        // The view and animation are looked up only while securityBgView is still null, so a
        // failed lookup is retried on the next call.
        if(securityBgView == null){
            securityBgView = findViewById(ImageView.class, R.id.iv_security_bg);
            circleAnimation = AnimationUtils.loadAnimation(activityRef.get(), R.anim.security_circle_animation);
        }
        // Without both pieces there is nothing to animate, and the call returns quietly.
        if(securityBgView== null || circleAnimation == null)
            return;

       securityBgView.startAnimation(circleAnimation);
    }

    private void stopCircleAnimation() {
        if(circleAnimation != null){
            circleAnimation.cancel();
        }
    }

    @Override
    public void becomeVisible() {
        super.becomeVisible();
        // When the content is scrolled the ad area is in view, so the ad is refreshed. Otherwise
        // the card is at the top, where the circle animation belongs.
        if (scrolledIn)
            adManager.refreshAD();

        if(!scrolledIn){
            startCircleAnimation();
        }
    }

    @Override
    public void becomeInVisible() {
        super.becomeInVisible();
        // The animation stops while the page is hidden, and becomeVisible restarts it only if the
        // card is unscrolled.
        stopCircleAnimation();
    }

    @Override
    public void pageOnResume() {
        super.pageOnResume();
        // Before doInit the views, scroll view and list are not set up, so a resume then does
        // nothing.
        if (didInit()) {
            problems.clear();
            problems.addAll(SecurityProblemDao.getUnHandleProblem());
            refreshStatus();
        }
    }

    private void refreshLockerCard() {

        // Everything below runs in the result callback, so the locker area changes only once
        // BoostAppListManager delivers its list.
        BoostAppListManager.getInstance().getShouldAppLockerList(true, new BoostAppListManager.ResultListener() {
            @Override
            public void onResult(Object list) {
                List<String> shouldAddAppList = (List<String>) list;
                List<String> lockerAppList = LockerAppDao.getLockerAppList();

                LinearLayout container = (LinearLayout) scrollView.findViewById(R.id.layout_card_locker_apps);
                // Old icons and names are dropped first, so repeated refreshes do not pile up
                // duplicates.
                container.removeAllViews();
                lockerAppNames.clear();
                lockerAppNames.addAll(shouldAddAppList);

                int loadCount = 0;
                // Once any app is locked, the check hint is hidden and the text shows the locked
                // count formatted for the locale. No suggestion icons are shown then.
                if (lockerAppList.size() != 0) {
                    scrollView.findViewById(R.id.tv_locker_card_check).setVisibility(View.GONE);
                    String lockedString = ResourceUtil.getString(R.string.locker_card_des_none);
                    scrollView.findViewById(TextView.class, R.id.tv_locker_card_des).setText(Html.fromHtml(String.format(lockedString, NumberFormatUtil.formatLocaleInteger(lockerAppList.size()))));
                } else {
                    scrollView.findViewById(R.id.tv_locker_card_check).setVisibility(View.VISIBLE);
                    // With nothing locked, the text depends on whether there are suggestions:
                    // locker_tip for an empty list, feature_fill_locker_des otherwise.
                    scrollView.findViewById(TextView.class, R.id.tv_locker_card_des).setText(shouldAddAppList.size() == 0 ? ResourceUtil.getString(R.string.locker_tip) : ResourceUtil.getString(R.string.feature_fill_locker_des));

                    // Up to 4 suggestions all get icons. With more than 4 only 3 icons are shown,
                    // so 6 suggestions give 3 icons plus the more icon below.
                    loadCount = shouldAddAppList.size() > 4 ? 3 : shouldAddAppList.size();
                    for (int i = 0; i < loadCount; i++) {
                        ImageView image = new ImageView(ApplicationEx.getInstance());
                        image.setImageBitmap(PackageUtils.getPackageBitmapIcon(shouldAddAppList.get(i)));
                        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ScreenUtils.dp2Px(40), ScreenUtils.dp2Px(40));
                        params.rightMargin = ScreenUtils.dp2Px(16);
                        params.gravity = Gravity.BOTTOM;
                        image.setLayoutParams(params);
                        container.addView(image);
                    }

                    // The more icon takes the fourth slot with the same 40 dp size, 16 dp right
                    // margin and bottom gravity as the app icons.
                    if (shouldAddAppList.size() > 4) {
                        ImageView image = new ImageView(ApplicationEx.getInstance());
                        image.setBackgroundResource(R.drawable.ico_more);
                        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ScreenUtils.dp2Px(40), ScreenUtils.dp2Px(40));
                        params.rightMargin = ScreenUtils.dp2Px(16);
                        params.gravity = Gravity.BOTTOM;
                        image.setLayoutParams(params);
                        container.addView(image);
                    }
                }

            }
        });
    }

    @Override
    public void onScroll(int scrollY, int state, boolean changed) {
        // 第三方Title出现在顶部,显示广告
        if (MainPageScrollView.STATE_SCROLLED == state && scrollY > ScreenUtils.dp2Px(5)) {
            // The request is repeated on each scrolled event past 5 dp until an ad has shown, and
            // only when the server config enables this ad.
            if (!adShown) {
                if (ServerConfigManager.getInstance().isMainSecurityAdEnable()) {
                    adManager.refreshAD();
                }
            }
        }
        // Only a change into or out of the scrolled or top state flips scrolledIn and the
        // animation, not every scroll event.
        if (MainPageScrollView.STATE_SCROLLED == state && changed) {
            // The event is logged only when scrolledIn changes from false to true, not on every
            // scroll while the content stays scrolled.
            if(!scrolledIn){
                Analytics.logEvent("安全主页上滑");
            }
            scrolledIn = true;
            stopCircleAnimation();
        } else if (MainPageScrollView.STATE_TOP == state && changed) {
            // Back at the top the ad area is out of view again, so the flag is cleared and the
            // circle animation restarts.
            scrolledIn = false;
            startCircleAnimation();
        }
    }
}
