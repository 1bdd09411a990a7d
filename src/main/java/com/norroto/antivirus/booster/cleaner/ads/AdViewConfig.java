/*
 * Supplies NativeAdManager with its ad settings: the Facebook and AdMob keys, the container views
 * found under one root view, layout resources, sizes and paddings. The banner flag chooses between
 * the small and large variants of both layout and height. The event callbacks are empty, so a
 * subclass overrides only what it needs, as the detail screen does for its layout and spacing.
 */
package com.norroto.antivirus.booster.cleaner.ads;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.norroto.antivirus.booster.cleaner.R;
import com.norroto.antivirus.booster.cleaner.util.ScreenUtils;
import com.norroto.antivirus.booster.cleaner.util.StringUtil;

public class AdViewConfig implements NativeAdManager.Callback {
	private View view;
	private String fbKey;
	private String admobKey;
	private int admobType;
	private String tag;
	protected boolean banner;

	public AdViewConfig(View view, String fbKey, String admobKey, int admobType, String tag, boolean banner) {
		this.view = view;
		this.fbKey = fbKey;
		this.admobKey = admobKey;
		this.admobType = admobType;
		this.tag = tag;
		this.banner = banner;
	}

	@Override
	public FrameLayout getAdmobContainerView() {
		// The root view must contain a FrameLayout with this id, or the cast fails; a missing id
		// gives null.
		return (FrameLayout)view.findViewById(R.id.layout_admob);
	}

	@Override
	public LinearLayout getFbContainerView() {
		// Same rule: the id must resolve to a LinearLayout under the root view.
		return (LinearLayout)view.findViewById(R.id.nativeAdContainer);
	}

	@Override
	public void onAdLoaded() {
	}

	@Override
	public void onAdClicked(boolean fb) {
	}

	@Override
	public void onAdShow() {
	}

	@Override
	public void onRefreshClicked() {
	}

	@Override
	public ImageView getSmallIconView() {
		return null;
	}

	@Override
	public int getFbViewRes() {
		// Subclasses may return a fixed layout and ignore banner, as BoostResultAdConfig does.
		return banner ? R.layout.layout_facebook_ad_banner : R.layout.layout_facebook_ad_big_result;
	}

	@Override
	public int getAdViewPaddingLeft() {
		return -1;
	}

	@Override
	public int getAdViewPaddingTop() {
		return -1;
	}

	@Override
	public int getAdViewPaddingRight() {
		return -1;
	}

	@Override
	public int getAdViewPaddingBottom() {
		return -1;
	}

	@Override
	public int getAdViewMarginLeft() {
		return 0;
	}

	@Override
	public int getAdViewMarginRight() {
		return 0;
	}

	@Override
	public Drawable getBgDrawable() {
		return null;
	}

	@Override
	public int getBgColor() {
		return -1;
	}

	@Override
	public int getAdmobViewRes(int adChoicesTop, boolean app_installs) {
		// The app-install layout is used when app_installs is true; otherwise the content-ad
		// layout.
		return app_installs ? R.layout.layout_admob_advanced_app_install_ad
				: R.layout.layout_admob_advanced_content_ad;
	}

	@Override
	public int getMediaViewPaddingLeft() {
		// 6 dp converted to pixels, so the inset scales with screen density.
		return ScreenUtils.dp2Px(6);
	}

	@Override
	public int getMediaViewPaddingRight() {
		return ScreenUtils.dp2Px(6);
	}

	@Override
	public int getMediaViewHeight() {
		return 0;
	}

	@Override
	public String getAdmobKey() {
		return admobKey;
	}

	@Override
	public String getFbKey() {
		return fbKey;
	}

	@Override
	public int getAdmobWidth() {
		// The AdMob view spans the full screen width.
		return ScreenUtils.getScreenWidth();
	}

	@Override
	public int getAdmobHeight() {
		// Height is 80 dp for a banner and 250 dp otherwise, both converted to pixels.
		return banner ? ScreenUtils.dp2Px(80) : ScreenUtils.dp2Px(250);
	}

	@Override
	public boolean isBanner() {
		return banner;
	}

	@Override
	public boolean shouldLogClickTime() {
		return true;
	}

	@Override
	public int getAdmobType() {
		// Returns 0 whenever the AdMob key is empty, so the configured type takes effect only with
		// a key; for example, a set key with type 2 gives 2.
		return StringUtil.isEmpty(admobKey) ? 0 : admobType;
	}
}
