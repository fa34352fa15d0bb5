/*
 * Stand-in for the back-press ad helper (ad services are not rebuilt): it shows no ad and takes no
 * back press, so the screen handles every press itself.
 */
package t2;

import android.content.Context;

public class BackPressHelper {
    public static BackPressHelper create(Context context) {
        return new BackPressHelper();
    }

    public boolean handle(Context context, boolean showAd) {
        return false;
    }
}
