package lordeno.ads.loader;

import android.app.Activity;

/**
 * Stand-in for the ad library's full-screen ad loader (the maker's ad library is not to be had):
 * it schedules no ad.
 */
public class AdLoader {

    public static void scheduleFullScreenAd(Activity activity) {
        // No full-screen ad is shown.
    }
}
