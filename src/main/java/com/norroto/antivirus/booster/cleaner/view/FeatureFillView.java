package com.norroto.antivirus.booster.cleaner.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.norroto.antivirus.booster.cleaner.R;
import com.norroto.antivirus.booster.cleaner.activity.BatterySaveActivity;
import com.norroto.antivirus.booster.cleaner.activity.BoostResultActivity;
import com.norroto.antivirus.booster.cleaner.activity.ChildLockerActivity;
import com.norroto.antivirus.booster.cleaner.activity.CoolerActivity;
import com.norroto.antivirus.booster.cleaner.activity.JunkCleanActivity;
import com.norroto.antivirus.booster.cleaner.activity.SecurityScanActivity;
import com.norroto.antivirus.booster.cleaner.ads.AdViewConfig;
import com.norroto.antivirus.booster.cleaner.ads.NativeAdManager;
import com.norroto.antivirus.booster.cleaner.diagnostics.Logger;
import com.norroto.antivirus.booster.cleaner.manager.ServerConfigManager;
import com.norroto.antivirus.booster.cleaner.model.dao.LockerAppDao;
import com.norroto.antivirus.booster.cleaner.util.IntentUtil;

import java.util.ArrayList;

/**
 * The panel of other features shown on a result page: one card per feature except the page's
 * own, plus the smart lock card while no app is locked. A card tap hands the listener the
 * feature id and the intent that starts its screen; the intent carries the id under
 * EXTRA_FEATURE and "back_to_main". The started screen reports back with FeatureExitEvent events
 * carrying the same id, which the result page matches against the card it picked.
 */
public class FeatureFillView extends LinearLayout {
    /**
     * The extra key of the picked feature id, which the result pages write and the feature
     * screens read.
     */
    public static final String EXTRA_FEATURE = "extra_feature";

    public static final int FEATURE_JUNK_CLEAN = 1;
    public static final int FEATURE_BOOST = 4;
    public static final int FEATURE_BATTERY_SAVE = 8;
    public static final int FEATURE_COOLER = 16;
    public static final int FEATURE_SECURITY_SCAN = 64;
    public static final int FEATURE_SMART_LOCK = 128;

    private static final int[] FEATURES = {FEATURE_JUNK_CLEAN, FEATURE_BOOST, FEATURE_SECURITY_SCAN,
            FEATURE_BATTERY_SAVE, FEATURE_COOLER, FEATURE_SMART_LOCK};

    public interface FeatureSelectListener {
        void onFeatureSelected(int feature, Intent intent);
    }

    private boolean smartLockShown;
    private NativeAdManager adManager;

    public FeatureFillView(Context context) {
        super(context);
        setOrientation(VERTICAL);
    }

    public FeatureFillView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
    }

    public FeatureFillView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setOrientation(VERTICAL);
    }

    /**
     * The security result page's form: its own feature is the security scan.
     */
    public int prepareContent(Activity activity, boolean backToMain, FeatureSelectListener listener) {
        return prepareContent(activity, FEATURE_SECURITY_SCAN, backToMain, listener);
    }

    /**
     * Fills the panel with the cards of every feature but currentFeature and returns how many
     * there are.
     */
    public int prepareContent(final Activity activity, int currentFeature, final boolean backToMain,
                              final FeatureSelectListener listener) {
        removeAllViews();
        adManager = null;
        smartLockShown = false;
        int count = 0;
        for (final int feature : FEATURES) {
            if (feature == currentFeature) {
                continue;
            }
            if (FEATURE_SMART_LOCK == feature) {
                if (!LockerAppDao.getLockerAppList().isEmpty()) {
                    continue;
                }
                smartLockShown = true;
            }
            View card = LayoutInflater.from(getContext()).inflate(R.layout.layout_feature_fill_card, this, false);
            ((ImageView) card.findViewById(R.id.iv_feature_card_icon)).setImageResource(iconOf(feature));
            ((TextView) card.findViewById(R.id.tv_feature_card_title)).setText(titleOf(feature));
            ((TextView) card.findViewById(R.id.tv_feature_card_des)).setText(descriptionOf(feature));
            ((TextView) card.findViewById(R.id.tv_feature_card_action)).setText(actionOf(feature));
            card.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = createFeatureIntent(activity, feature, backToMain);
                    Logger.d("FeatureFillView", "feature selected: " + feature);
                    if (listener != null) {
                        listener.onFeatureSelected(feature, intent);
                    } else {
                        activity.startActivity(intent);
                    }
                }
            });
            addView(card);
            count++;
        }
        return count;
    }

    /**
     * Adds the native ad slot on top of the cards (once) and asks for its ad. The slot stays
     * hidden until an ad shows, which this build never has.
     */
    public void prepareAdView() {
        if (!ServerConfigManager.getInstance().isFeatureCardAdEnable()) {
            return;
        }
        if (adManager == null) {
            View adSlot = LayoutInflater.from(getContext()).inflate(R.layout.layout_feature_fill_ad, this, false);
            adSlot.setVisibility(GONE);
            addView(adSlot, 0);
            adManager = new NativeAdManager(new FeatureCardAdView(adSlot));
        }
        adManager.refreshAD();
    }

    /**
     * True when the last prepareContent added the smart lock card.
     */
    public boolean hasShowSmartLock() {
        return smartLockShown;
    }

    private static Intent createFeatureIntent(Activity activity, int feature, boolean backToMain) {
        Intent intent = IntentUtil.createActivityStartIntentWithFrom(activity, targetOf(feature), "导量-结果页卡片");
        intent.putExtra(EXTRA_FEATURE, feature);
        intent.putExtra("back_to_main", backToMain);
        if (FEATURE_SMART_LOCK == feature) {
            // The card shows only while no app is locked, so the locker opens with its first guide.
            intent.putStringArrayListExtra("showImportAppList", new ArrayList<String>());
            intent.putExtra("main_cardview_open_guide_dialog", true);
        }
        return intent;
    }

    private static Class<?> targetOf(int feature) {
        switch (feature) {
            case FEATURE_JUNK_CLEAN:
                return JunkCleanActivity.class;
            case FEATURE_BOOST:
                return BoostResultActivity.class;
            case FEATURE_BATTERY_SAVE:
                return BatterySaveActivity.class;
            case FEATURE_COOLER:
                return CoolerActivity.class;
            case FEATURE_SECURITY_SCAN:
                return SecurityScanActivity.class;
            default:
                return ChildLockerActivity.class;
        }
    }

    private static int iconOf(int feature) {
        switch (feature) {
            case FEATURE_JUNK_CLEAN:
                return R.drawable.ico_notify_cleaner;
            case FEATURE_BOOST:
                return R.drawable.ico_notify_boost;
            case FEATURE_BATTERY_SAVE:
                return R.drawable.ico_notify_battery;
            case FEATURE_COOLER:
                return R.drawable.ico_notify_temperature;
            case FEATURE_SECURITY_SCAN:
                return R.drawable.ico_notify_security;
            default:
                return R.drawable.app_locked;
        }
    }

    private static int titleOf(int feature) {
        switch (feature) {
            case FEATURE_JUNK_CLEAN:
                return R.string.feature_card_junk_title;
            case FEATURE_BOOST:
                return R.string.feature_card_boost_title;
            case FEATURE_BATTERY_SAVE:
                return R.string.feature_card_battery_title;
            case FEATURE_COOLER:
                return R.string.feature_card_cooler_title;
            case FEATURE_SECURITY_SCAN:
                return R.string.feature_card_security_title;
            default:
                return R.string.feature_card_smart_lock_title;
        }
    }

    private static int descriptionOf(int feature) {
        switch (feature) {
            case FEATURE_JUNK_CLEAN:
                return R.string.feature_card_junk_des;
            case FEATURE_BOOST:
                return R.string.feature_card_boost_des;
            case FEATURE_BATTERY_SAVE:
                return R.string.feature_card_battery_des;
            case FEATURE_COOLER:
                return R.string.feature_card_cooler_des;
            case FEATURE_SECURITY_SCAN:
                return R.string.feature_card_security_des;
            default:
                return R.string.feature_card_smart_lock_des;
        }
    }

    private static int actionOf(int feature) {
        switch (feature) {
            case FEATURE_JUNK_CLEAN:
                return R.string.feature_card_junk_action;
            case FEATURE_BOOST:
                return R.string.feature_card_boost_action;
            case FEATURE_BATTERY_SAVE:
                return R.string.feature_card_battery_action;
            case FEATURE_COOLER:
                return R.string.feature_card_cooler_action;
            case FEATURE_SECURITY_SCAN:
                return R.string.feature_card_security_action;
            default:
                return R.string.feature_card_smart_lock_action;
        }
    }

    /**
     * The ad slot of the panel: its own containers, so the page's ad slot ids are not reused.
     */
    private static class FeatureCardAdView extends AdViewConfig {
        private final View slot;

        public FeatureCardAdView(View slot) {
            super(slot, "", "", 0, "", false);
            this.slot = slot;
        }

        @Override
        public FrameLayout getAdmobContainerView() {
            return (FrameLayout) slot.findViewById(R.id.layout_feature_fill_admob);
        }

        @Override
        public LinearLayout getFbContainerView() {
            return (LinearLayout) slot.findViewById(R.id.layout_feature_fill_native);
        }

        @Override
        public void onAdShow() {
            slot.setVisibility(VISIBLE);
        }
    }
}
