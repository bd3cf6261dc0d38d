/*
 * Starts the game by registering a main-looper handler with JniHelper, fetching one incentivized
 * ad and beginning the Tapdaq load with MyCallbacks. The handler acts on message codes: 4 stores a
 * higher best score, 5 shows the best score in a dialog, 6 displays the incentivized ad, and any
 * other code opens the loaded interstitial.
 */
package org.cocos2dx.cpp;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.appsolutegames.pathdrop.R;
import com.heyzap.sdk.ads.IncentivizedAd;
import com.tapdaq.sdk.Tapdaq;
import com.tapdaq.sdk.TapdaqConfig;

/**
 * The launcher: sets JniHelper up with a handler for the native game's messages and hands
 * MyCallbacks to the ad SDK.
 */
public class AppActivity extends Activity {
    private static final String TAPDAQ_APP_ID = "pathdrop";
    private static final String BEST_SCORE = "best_score";

    private MyCallbacks callbacks;

    /**
     * On the main looper, so dialogs and activity starts run on the UI thread whichever thread
     * sends the message.
     */
    private final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(final Message msg) {
            final SharedPreferences scores = getSharedPreferences("scores", MODE_PRIVATE);
            switch (msg.what) {
                case 4:
                    // msg.obj must be an Integer. With a stored best of 30, a 20 changes nothing,
                    // and as the default is 0, a score of 0 or less is never stored.
                    if ((Integer) msg.obj > scores.getInt(BEST_SCORE, 0)) {
                        scores.edit().putInt(BEST_SCORE, (Integer) msg.obj).apply();
                    }
                    break;
                case 5:
                    new AlertDialog.Builder(AppActivity.this).setTitle(R.string.leaderboard)
                            .setMessage(String.valueOf(scores.getInt(BEST_SCORE, 0))).show();
                    break;
                case 6:
                    IncentivizedAd.display(AppActivity.this);
                    break;
                default:
                    Tapdaq.tapdaq().displayOverridePortraitInterstitial(AppActivity.this, callbacks);
            }
        }
    };

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        JniHelper.init(handler, this);
        IncentivizedAd.fetch();
        callbacks = new MyCallbacks(this);
        Tapdaq.tapdaq().initialize(this, TAPDAQ_APP_ID, new TapdaqConfig(), callbacks);
    }
}
