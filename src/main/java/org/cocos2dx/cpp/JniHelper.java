/*
 * Static bridge between native code and Android. The native methods are declared here without Java
 * bodies, and the Java statics use a Handler and Context stored by init. init must run before any
 * other static method, because each of them dereferences one of those fields. The share and
 * store-page methods start activities directly on the context. The ad and leaderboard methods only
 * post message codes to the handler, leaving the work to its owner on the handler's thread.
 */
package org.cocos2dx.cpp;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;

import com.appsolutegames.pathdrop.R;
import com.heyzap.sdk.ads.IncentivizedAd;

public class JniHelper {

    public static native void setPackageName(final String packageName);

    /**
     * Receives the message codes 6, 5 and 4 (the last carrying a score), plus whatever code
     * showChapingAd is given; their meaning lives in the handler's owner.
     */
    private static Handler mHandler;

    public static native void exitApp();
    public static native void IAPSuccessCallback();
    public static native void FreeSuccessCallback();

    private static Context mContext;

    public static void init(Handler handler, Context context) {
        mHandler = handler;
        mContext = context;
    }
    public static void shareDialog(String level) {
        final Intent intent = new Intent();
        intent.setAction(Intent.ACTION_SEND);
        intent.setType("text/plain");
        // The app_share resource is a format string, and level fills its placeholder.
        String url = mContext.getResources().getString(R.string.app_share, level );
        intent.putExtra(Intent.EXTRA_TEXT, url);

        intent.putExtra(Intent.EXTRA_SUBJECT,
                mContext.getResources().getString(R.string.app_name));
        // Needed because the stored context may not be an Activity, and starting an activity from
        // a non-Activity context requires a new task.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        mContext.startActivity(Intent.createChooser(intent, "Share this app with Friends"));
    }

    public static void reviewDialog() {
        final Uri uri = Uri.parse("market://details?id=" + mContext.getPackageName());
        final Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
        // Same new-task flag as shareDialog, for the same reason.
        goToMarket.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        mContext.startActivity(goToMarket);
    }

    public static void spreadDialog() {
        final Uri uri = Uri.parse("market://details?id=" + "com.qchd.game.survival");
        final Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
        goToMarket.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        mContext.startActivity(goToMarket);
    }

    public static void createUnityAds() {
        mHandler.sendEmptyMessage(6);
    }
    /**
     * Availability is returned as 1 or 0 rather than a boolean.
     */
    public static int canWatchUnity() {
        return (IncentivizedAd.isAvailable()) ? 1 : 0;
    }

    public static void showChapingAd(int code) {
        // The caller's code becomes the message's what value unchanged, so the caller picks which
        // handler branch runs.
        mHandler.sendEmptyMessage(code);
    }

    public static void reportScore(int score){
        System.out.println("11111");
        // obtainMessage draws from the message pool and presets what to 4; the score is boxed into
        // an Integer in obj.
        Message msg = mHandler.obtainMessage( 4);
        msg.obj = score;

        mHandler.sendMessage(msg);
    }

    public static void showLeaderboard() {
        System.out.println("22222");
        mHandler.sendEmptyMessage(5);
    }

}
