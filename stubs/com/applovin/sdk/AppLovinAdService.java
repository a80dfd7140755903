package com.applovin.sdk;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

/** Stand-in for the AppLovin SDK: no ad server exists here, so every load answers "no ad". */
public class AppLovinAdService {
    public static final int NO_FILL = 204;

    /**
     * Always no fill; size ignored.
     */
    public void loadNextAd(AppLovinAdSize size, final AppLovinAdLoadListener listener) {
        Log.w("AppLovin", "loadNextAd: no ad");
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.failedToReceiveAd(NO_FILL);
            }
        });
    }
}
