// Stand-in for the Yandex Mobile Ads SDK: the ad service is not rebuilt here; no ad ever loads.
package com.yandex.mobile.ads.banner;

public class AdSize {

    public static final AdSize BANNER_320x100 = new AdSize();
    public static final AdSize BANNER_300x250 = new AdSize();

    private AdSize() {
    }
}
