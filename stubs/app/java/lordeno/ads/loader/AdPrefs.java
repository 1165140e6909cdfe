package lordeno.ads.loader;

import android.content.Context;

/**
 * Stand-in for the ad library's settings (the maker's ad library is not to be had): the flag
 * that turns the player's banner on, 0 unless it was stored.
 */
public class AdPrefs {

    public static int getKitidiShow(Context context) {
        return context.getSharedPreferences("ads_pref", Context.MODE_PRIVATE).getInt("KitidiShow", 0);
    }
}
