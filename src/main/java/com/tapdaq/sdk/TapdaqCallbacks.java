package com.tapdaq.sdk;

/**
 * The app's ad callbacks; each does nothing unless overridden.
 */
public class TapdaqCallbacks {

    public void hasPortraitInterstitialAvailable() {
    }

    public void didFailToReachServer() {
    }
}
