// Stand-in for Heyzap's ad SDK, an ad service that no registry serves: it fetches no real advert,
// it only keeps whether one incentivized ad is available.
package com.heyzap.sdk.ads;

import android.app.Activity;

public class IncentivizedAd {
    private static boolean available;

    /** Makes one incentivized ad available. */
    public static void fetch() {
        available = true;
    }

    public static boolean isAvailable() {
        return available;
    }

    /** Uses the available ad up. */
    public static void display(final Activity activity) {
        available = false;
    }
}
