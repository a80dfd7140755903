package com.applovin.adview;

import android.util.Log;

import com.applovin.sdk.AppLovinAd;

/** Stand-in for the AppLovin SDK: no ad server exists here, so every load answers "no ad". */
public class AppLovinInterstitialAdDialog {
    public void showAndRender(AppLovinAd ad) {
        // Only logs; the SDK would display the ad.
        Log.w("AppLovin", "showAndRender " + ad);
    }
}
