// Stand-in for the Yandex Mobile Ads SDK: the ad service is not rebuilt here; no ad ever loads.
package com.yandex.mobile.ads.common;

public class AdRequest {

    private AdRequest() {
    }

    public static class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
