package com.applovin.sdk;

/** Stand-in for the AppLovin SDK: no ad server exists here, so every load answers "no ad". */
public class AppLovinAdSize {
    public static final AppLovinAdSize INTERSTITIAL = new AppLovinAdSize();
}
