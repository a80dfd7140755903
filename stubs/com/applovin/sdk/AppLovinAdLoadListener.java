package com.applovin.sdk;

/** Stand-in for the AppLovin SDK: no ad server exists here, so every load answers "no ad". */
public interface AppLovinAdLoadListener {
    void adReceived(AppLovinAd ad);

    void failedToReceiveAd(int errorCode);
}
