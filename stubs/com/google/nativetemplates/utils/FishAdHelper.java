/*
 * Stand-in for the ad helper (ad services are not rebuilt): it loads no ad, so the ad slot stays
 * empty.
 */
package com.google.nativetemplates.utils;

import android.app.Activity;
import android.content.Context;
import android.widget.FrameLayout;

public class FishAdHelper {
    public static void fishLoadNativeAllOnMain(Context context, FrameLayout adSlot, Activity activity) {
    }
}
