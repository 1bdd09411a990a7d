// Stand-in for the Google Mobile Ads InterstitialAd (play-services-ads, which no registry here
// serves): takes a unit id and a request but never loads, so isLoaded() is false and show() shows
// nothing.
package com.google.android.gms.ads;

import android.content.Context;

public final class InterstitialAd {
    private String adUnitId;

    public InterstitialAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void loadAd(AdRequest request) {
    }

    public boolean isLoaded() {
        return false;
    }

    public void show() {
    }
}
