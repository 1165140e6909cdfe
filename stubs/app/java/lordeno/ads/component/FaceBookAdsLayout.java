package lordeno.ads.component;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * Stand-in for the ad library's banner layout (the maker's ad library is not to be had): it
 * shows no ad, so loading one leaves it hidden.
 */
public class FaceBookAdsLayout extends FrameLayout {

    public FaceBookAdsLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setAdEnabled(boolean adEnabled) {
        // Enabled or not, no ad arrives.
    }

    public void loadAd() {
        // No ad arrives: the layout takes no room.
        setVisibility(GONE);
    }
}
