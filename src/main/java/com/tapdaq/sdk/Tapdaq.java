/*
 * Loads one portrait interstitial URL and opens it on request. initialize gathers the device id
 * and screen size on the calling thread, then runs loadPortraitInterstitial on a new thread. That
 * method chains three server fetches, keeps the first advert this device has not blocked in a
 * volatile field, and posts hasPortraitInterstitialAvailable to the main looper only on success.
 * displayOverridePortraitInterstitial later starts a view activity for that URL, or only logs
 * while it is null.
 */
package com.tapdaq.sdk;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The SDK's entry point: initialize loads a portrait interstitial from the ad server on a
 * background thread and tells the callbacks on the main thread once one is kept.
 */
public class Tapdaq {
    private static final Tapdaq TAPDAQ = new Tapdaq();

    private TapdaqConfig config;
    private TapdaqCallbacks callbacks;
    /**
     * Written by the loader thread and read on the caller's thread, so volatile makes the kept URL
     * visible without locking.
     */
    private volatile String portraitInterstitialUrl;

    public static Tapdaq tapdaq() {
        return TAPDAQ;
    }

    public TapdaqConfig config() {
        return config;
    }

    public TapdaqCallbacks callbacks() {
        return callbacks;
    }

    public void initialize(final Context context, final String tapdaqAppId,
                           final TapdaqConfig config, final TapdaqCallbacks callbacks) {
        this.config = config;
        this.callbacks = callbacks;
        // Cleared so that a failed load leaves nothing to display.
        portraitInterstitialUrl = null;
        final String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        // A missing ANDROID_ID becomes an empty idfa, so the fetches still run.
        final String idfa = androidId == null ? "" : androidId;
        final DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // Width by height in pixels, e.g. 1080x1920.
        final String resolution = metrics.widthPixels + "x" + metrics.heightPixels;
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        new Thread(() -> {
            if (loadPortraitInterstitial(new TapdaqQueueIntegrationServiceImpl(), tapdaqAppId, idfa, resolution)) {
                // Only a kept advert triggers the callback, and posting runs it on the main thread
                // instead of the loader thread.
                mainHandler.post(callbacks::hasPortraitInterstitialAvailable);
            }
        }).start();
    }

    /**
     * Each fetch runs only if the one before gave a usable result, and any null along the chain
     * ends in the error log and false. Blocked ids are fetched first because the final pick needs
     * them.
     */
    private boolean loadPortraitInterstitial(final TapdaqQueueIntegrationService service, final String tapdaqAppId,
                                             final String idfa, final String resolution) {
        final JSONArray blockedIds = service.fetchBlockedTargetingIds(tapdaqAppId, idfa);
        // The enum name, INTERSTITIAL_PORTRAIT, is the key looked up in the queue-id reply; the
        // null fallback below turns a missing key into null and stops the chain.
        final String type = CreativeType.INTERSTITIAL_PORTRAIT.toStringForJSON();
        final JSONObject queueIds = blockedIds == null ? null : service.fetchQueueIds(tapdaqAppId,
                Collections.singletonList(CreativeType.INTERSTITIAL_PORTRAIT), resolution,
                Locale.getDefault().getCountry(), Build.VERSION.RELEASE);
        final String queueId = queueIds == null ? null : queueIds.optString(type, null);
        final JSONObject queue = queueId == null ? null : service.fetchAdQueue(tapdaqAppId, queueId);
        final JSONArray adverts = queue == null ? null : queue.optJSONArray("adverts");
        if (adverts == null) {
            Log.e("TAPDAQ", "Failed to load the portrait interstitial queue.");
            return false;
        }
        // blockedIds is non-null here, since a null one would have left adverts null.
        final List<String> blocked = new ArrayList<>();
        for (int i = 0; i < blockedIds.length(); i++) {
            blocked.add(blockedIds.optString(i));
        }
        // Adverts are tried in order and the first whose targeting_id is not blocked wins: with
        // blocked [live-1] and adverts live-1 then live-2, live-2's url is kept.
        for (int i = 0; i < adverts.length(); i++) {
            final JSONObject advert = adverts.optJSONObject(i);
            if (advert != null && !blocked.contains(advert.optString("targeting_id"))) {
                portraitInterstitialUrl = advert.optString("url");
                return true;
            }
        }
        // Every advert is blocked or not an object, so the URL stays null and no callback is
        // posted.
        Log.i("TAPDAQ", "No portrait interstitial that this device may see.");
        return false;
    }

    public void displayOverridePortraitInterstitial(final Context context, final TapdaqCallbacks callbacks) {
        final String url = portraitInterstitialUrl;
        if (url == null) {
            Log.i("TAPDAQ", "No portrait interstitial to display.");
            return;
        }
        final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        // Needed because the context may not be an activity (the tests pass the Application), and
        // starting an activity from such a context without this flag fails.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
