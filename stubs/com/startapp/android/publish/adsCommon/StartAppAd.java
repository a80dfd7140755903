package com.startapp.android.publish.adsCommon;

import android.content.Context;
import android.util.Log;

/** Stand-in for the StartApp SDK: no ad server exists here, so no ad is ever shown. */
public class StartAppAd {
    public static void disableSplash() {
        Log.w("StartApp", "splash disabled");
    }

    public static void showAd(Context context) {
        Log.w("StartApp", "showAd: no ad");
    }
}
