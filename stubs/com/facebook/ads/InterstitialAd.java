package com.facebook.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

/** Stand-in for the Facebook Audience Network SDK: no ad server exists here, so every load answers "no ad". */
public class InterstitialAd implements Ad {
    private InterstitialAdListener adListener;

    public InterstitialAd(Context context, String placementId) {
    }

    public void setAdListener(InterstitialAdListener adListener) {
        this.adListener = adListener;
    }

    public void loadAd() {
        Log.w("FBAds", "interstitial loadAd: no ad");
        // Every load fails with no-fill on a later main-looper turn, whereas the SDK requests an
        // ad over the network.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (adListener != null) {
                    adListener.onError(InterstitialAd.this, AdError.NO_FILL);
                }
            }
        });
    }

    public void show() {
        Log.w("FBAds", "show interstitial");
    }

    public void destroy() {
        adListener = null;
    }
}
