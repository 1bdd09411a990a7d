package com.norroto.antivirus.booster.cleaner.ads;

import android.graphics.drawable.Drawable;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.norroto.antivirus.booster.cleaner.diagnostics.Logger;

/**
 * Requests the native ad of one slot, described by its Callback (an AdViewConfig), at most once
 * per refresh interval. No ad network is part of this build, so every request ends without an
 * ad: the callback never hears onAdLoaded or onAdShow, its containers stay untouched, and the
 * pages take their no-ad path (the feature cards after 1.5 s).
 */
public class NativeAdManager {
    private static final String TAG = "NativeAdManager";
    private static final long DEFAULT_REFRESH_INTERVAL = 60 * 1000L;

    /**
     * The layout and keys of one ad slot, and what happens when its ad loads, shows or is
     * clicked.
     */
    public interface Callback {
        FrameLayout getAdmobContainerView();

        LinearLayout getFbContainerView();

        void onAdLoaded();

        void onAdClicked(boolean fb);

        void onAdShow();

        void onRefreshClicked();

        ImageView getSmallIconView();

        int getFbViewRes();

        int getAdViewPaddingLeft();

        int getAdViewPaddingTop();

        int getAdViewPaddingRight();

        int getAdViewPaddingBottom();

        int getAdViewMarginLeft();

        int getAdViewMarginRight();

        Drawable getBgDrawable();

        int getBgColor();

        int getAdmobViewRes(int adChoicesTop, boolean appInstalls);

        int getMediaViewPaddingLeft();

        int getMediaViewPaddingRight();

        int getMediaViewHeight();

        String getAdmobKey();

        String getFbKey();

        int getAdmobWidth();

        int getAdmobHeight();

        boolean isBanner();

        boolean shouldLogClickTime();

        int getAdmobType();
    }

    private final Callback callback;
    private long refreshInterval = DEFAULT_REFRESH_INTERVAL;
    private boolean refreshWhenClicked = true;
    private long lastRequestTime;
    private boolean adShown;

    public NativeAdManager(Callback callback) {
        this.callback = callback;
    }

    public void setRefreshInterval(long refreshInterval) {
        this.refreshInterval = refreshInterval;
    }

    /**
     * Whether a click on the shown ad asks for a new one.
     */
    public void setRefreshWhenClicked(boolean refreshWhenClicked) {
        this.refreshWhenClicked = refreshWhenClicked;
    }

    /**
     * Requests an ad unless the last request is younger than the refresh interval.
     */
    public void refreshAD() {
        if (lastRequestTime != 0 && System.currentTimeMillis() - lastRequestTime < refreshInterval) {
            Logger.d(TAG, "refresh skipped, last request " + (System.currentTimeMillis() - lastRequestTime) + " ms ago");
            return;
        }
        requestAd();
    }

    /**
     * force true requests at once, whatever the interval; false behaves like refreshAD.
     */
    public void forceRefreshAD(boolean force) {
        if (force) {
            requestAd();
        } else {
            refreshAD();
        }
    }

    /**
     * Clicks the shown ad. Returns false when no ad is shown, so the caller handles the tap.
     */
    public boolean performClick() {
        if (!adShown) {
            return false;
        }
        callback.onAdClicked(false);
        if (refreshWhenClicked) {
            forceRefreshAD(true);
        }
        return true;
    }

    private void requestAd() {
        lastRequestTime = System.currentTimeMillis();
        // No ad network is served: the request fails at once and the slot keeps no ad.
        adShown = false;
        Logger.d(TAG, "no ad for admob key '" + callback.getAdmobKey() + "', fb key '" + callback.getFbKey()
                + "', type " + callback.getAdmobType() + ": no ad network in this build");
    }
}
