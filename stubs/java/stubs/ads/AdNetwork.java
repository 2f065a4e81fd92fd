package stubs.ads;

import android.app.Activity;

/**
 * Stand-in for the ad network (interstitials and native banners), which can't be reached here:
 * it never has an ad to show, so every request ends as "no fill".
 */
public class AdNetwork {

    public static int requests;

    /** Asks for an interstitial or a banner; returns whether one was shown: never. */
    public static boolean show(Activity activity, String placement) {
        requests++;
        return false;
    }
}
