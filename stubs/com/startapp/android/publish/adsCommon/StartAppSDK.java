package com.startapp.android.publish.adsCommon;

import android.content.Context;
import android.util.Log;

/** Stand-in for the StartApp SDK: no ad server exists here, so no ad is ever shown. */
public class StartAppSDK {
    public static void init(Context context, String appId, boolean returnAds) {
        Log.w("StartApp", "init " + appId);
    }
}
