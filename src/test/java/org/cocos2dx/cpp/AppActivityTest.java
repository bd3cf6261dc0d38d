/*
 * Runs AppActivity and the Tapdaq SDK under Robolectric against the local AdServer, which is
 * started once for the class. The ad load runs on a real background thread, so the helpers poll.
 * nextStarted idles the main looper, where the loader posts its callback, until an activity is
 * started, and assertLoadFailed waits for the loader's failure log. Tests then compare the started
 * intents' URLs with the server's advert URLs.
 */
package org.cocos2dx.cpp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;

import com.tapdaq.sdk.Tapdaq;
import com.tapdaq.sdk.TapdaqConfig;
import com.tapdaq.server.AdServer;

import java.util.concurrent.atomic.AtomicInteger;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

/** The native game's part is played by calling JniHelper, as it does. */
@RunWith(RobolectricTestRunner.class)
public class AppActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @BeforeClass
    public static void startAdServer() throws Exception {
        AdServer.start();
    }

    @AfterClass
    public static void stopAdServer() {
        AdServer.stop();
    }

    /** Waits for the next started activity, running what the background loader posts. */
    private Intent nextStarted() throws InterruptedException {
        // At most 100 rounds of 50 ms, about five seconds, before giving up with null.
        for (int i = 0; i < 100; i++) {
            // Runs work posted to the main thread, such as the loader's availability callback.
            shadowOf(Looper.getMainLooper()).idle();
            final Intent intent = shadowOf(app).getNextStartedActivity();
            if (intent != null) {
                return intent;
            }
            Thread.sleep(50);
        }
        return null;
    }

    /** Waits until the loader has logged that it ended with nothing kept, then checks that nothing shows. */
    private void assertLoadFailed() throws InterruptedException {
        // Polls up to 800 times 50 ms, about 40 seconds; if the log never appears it goes on and
        // the asserts below decide.
        for (int i = 0; i < 800 && ShadowLog.getLogsForTag("TAPDAQ").stream()
                .noneMatch(log -> log.msg.equals("Failed to load the portrait interstitial queue.")); i++) {
            Thread.sleep(50);
        }
        // initialize cleared the URL and a failed load never sets it, so nothing may start.
        Tapdaq.tapdaq().displayOverridePortraitInterstitial(app, Tapdaq.tapdaq().callbacks());
        assertNull(nextStarted());
    }

    @Test
    public void start() throws Exception {
        Robolectric.buildActivity(AppActivity.class).setup();
        assertEquals(AdServer.FIRST_LIVE_URL, nextStarted().getDataString());
        // A further call of the availability callback must start no activity.
        Tapdaq.tapdaq().callbacks().hasPortraitInterstitialAvailable();
        assertNull(nextStarted());
    }

    @Test
    public void deviceThatBlockedTheFirstAdvertIsShownTheSecond() throws Exception {
        // initialize reads this id as the idfa; the server blocks live-1 for it, so the loader
        // skips to the second advert.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, AdServer.BLOCKING_IDFA);
        Robolectric.buildActivity(AppActivity.class).setup();
        assertEquals(AdServer.SECOND_LIVE_URL, nextStarted().getDataString());
    }

    @Test
    public void testAdvertsComeFromTheTestBase() throws Exception {
        final TapdaqConfig config = new TapdaqConfig();
        config.setTestAdvertsEnabled(true);
        // With test adverts enabled, the advert from the server's test base is expected.
        Tapdaq.tapdaq().initialize(app, "pathdrop", config, new MyCallbacks(app));
        assertEquals(AdServer.TEST_URL, nextStarted().getDataString());
    }

    @Test
    public void unauthorizedFetchRetriesUntilInterrupted() throws Exception {
        final AtomicInteger failures = new AtomicInteger();
        // An empty app id gets a 401 from the server. Interrupting the thread that reports the
        // second failure is expected to stop further attempts.
        Tapdaq.tapdaq().initialize(app, "", new TapdaqConfig(), new MyCallbacks(app) {
            @Override
            public void didFailToReachServer() {
                if (failures.incrementAndGet() == 2) {
                    Thread.currentThread().interrupt();
                }
            }
        });
        assertLoadFailed();
        assertEquals(2, failures.get());
    }

    @Test
    public void unauthorizedFetchGivesUpAfterThreeAttempts() throws Exception {
        final AtomicInteger failures = new AtomicInteger();
        // Without an interrupt, three failures are expected before the load gives up.
        Tapdaq.tapdaq().initialize(app, "", new TapdaqConfig(), new MyCallbacks(app) {
            @Override
            public void didFailToReachServer() {
                failures.incrementAndGet();
            }
        });
        assertLoadFailed();
        assertEquals(3, failures.get());
    }

    @Test
    public void withoutServerTheLoadEndsWithNothingShown() throws Exception {
        // With the server down the fetches cannot connect; the finally restarts it because the
        // other tests share the class-wide server.
        AdServer.stop();
        try {
            Tapdaq.tapdaq().initialize(app, "pathdrop", new TapdaqConfig(), new MyCallbacks(app));
            assertLoadFailed();
        } finally {
            AdServer.start();
        }
    }

    @Test
    public void shareReviewAndSpreadDialogs() throws Exception {
        final Activity activity = Robolectric.buildActivity(AppActivity.class).setup().get();
        // Consumes the interstitial's start so later reads see only the dialogs' intents.
        nextStarted();
        JniHelper.shareDialog("7");
        // The started intent carries the share intent in its EXTRA_INTENT.
        final Intent share = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("I reached level 7 in Back end. Can you beat it?", share.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals("Back end", share.getStringExtra(Intent.EXTRA_SUBJECT));
        JniHelper.reviewDialog();
        assertEquals("market://details?id=com.appsolutegames.pathdrop", nextStarted().getDataString());
        JniHelper.spreadDialog();
        assertEquals("market://details?id=com.qchd.game.survival", nextStarted().getDataString());
    }

    @Test
    public void rewardedAdIsUsedUp() {
        Robolectric.buildActivity(AppActivity.class).setup();
        // onCreate fetched one incentivized ad, so 1 is expected before and 0 once the main looper
        // runs the posted work.
        assertEquals(1, JniHelper.canWatchUnity());
        JniHelper.createUnityAds();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, JniHelper.canWatchUnity());
    }

    @Test
    public void leaderboardShowsTheBestScore() {
        Robolectric.buildActivity(AppActivity.class).setup();
        // The lower 20 must not replace 30, so the dialog shows 30.
        JniHelper.reportScore(30);
        JniHelper.reportScore(20);
        JniHelper.showLeaderboard();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("30", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void showChapingAdOpensTheInterstitial() throws Exception {
        Robolectric.buildActivity(AppActivity.class).setup();
        // Clears the load's own start first, so the next intent comes from showChapingAd.
        nextStarted();
        JniHelper.showChapingAd(1);
        assertEquals(AdServer.FIRST_LIVE_URL, nextStarted().getDataString());
    }
}
