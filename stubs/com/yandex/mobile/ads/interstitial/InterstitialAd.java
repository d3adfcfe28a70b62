// Stand-in for the Yandex Mobile Ads SDK: the ad service is not rebuilt here; no ad ever loads.
package com.yandex.mobile.ads.interstitial;

import android.content.Context;

import com.yandex.mobile.ads.common.AdRequest;

public class InterstitialAd {

    public InterstitialAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
    }

    /** Nothing is requested. */
    public void loadAd(AdRequest adRequest) {
    }

    /** Never loaded. */
    public boolean isLoaded() {
        return false;
    }

    /** Shows nothing. */
    public void show() {
    }
}
