package com.zalraren.anytimefloatingtube;

import android.content.Context;
import android.util.Log;
import android.webkit.JavascriptInterface;

/**
 * The "Application" JavaScript interface of the floating player's page: onPlayerStateChange
 * hands it each YouTube player state.
 */
public class WebHandler {
    Context mContext;

    public WebHandler(Context context) {
        mContext = context;
    }

    /**
     * The annotation lets the page's JavaScript call this method. The state is only logged under
     * "PlayerState".
     */
    @JavascriptInterface
    public void setPlayerState(int state) {
        Log.w("PlayerState", "is " + state);
    }
}
