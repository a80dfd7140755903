package com.facebook.ads;

/** Stand-in for the Facebook Audience Network SDK: no ad server exists here, so every load answers "no ad". */
public interface AdListener {
    void onError(Ad ad, AdError adError);

    void onAdLoaded(Ad ad);

    void onAdClicked(Ad ad);
}
