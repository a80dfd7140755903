package com.facebook.ads;

/** Stand-in for the Facebook Audience Network SDK: no ad server exists here, so every load answers "no ad". */
public class NativeAd implements Ad {
}
