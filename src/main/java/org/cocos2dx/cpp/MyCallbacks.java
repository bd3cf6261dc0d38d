/*
 * Shows a portrait interstitial the first time the SDK reports one available and ignores later
 * reports. A per-instance flag enforces this, so each new instance can show at most one.
 */
package org.cocos2dx.cpp;

import android.content.Context;

import com.tapdaq.sdk.Tapdaq;
import com.tapdaq.sdk.TapdaqCallbacks;

public class MyCallbacks extends TapdaqCallbacks {
    private final Context context;

    private boolean hasDisplayedInterstitial;

    public MyCallbacks(final Context context) {
        this.context = context;
        hasDisplayedInterstitial = false;
    }

    @Override
    public void hasPortraitInterstitialAvailable() {
        if (!hasDisplayedInterstitial) {
            Tapdaq.tapdaq().displayOverridePortraitInterstitial(context, this);
            hasDisplayedInterstitial = true;
        }
    }
}
