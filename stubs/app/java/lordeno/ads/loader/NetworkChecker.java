package lordeno.ads.loader;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Stand-in for the ad library's network check (the maker's ad library is not to be had): asks
 * the ConnectivityManager whether a network is connected.
 */
public class NetworkChecker {

    private final Context context;

    private NetworkChecker(Context context) {
        this.context = context.getApplicationContext();
    }

    public static NetworkChecker getInstance(Context context) {
        return new NetworkChecker(context);
    }

    public boolean isNetworkAvailable() {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }
}
