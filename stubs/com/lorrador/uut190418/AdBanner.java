package com.lorrador.uut190418;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad network's banner, which is not rebuilt here: it shows no ad and leaves the
 * container empty.
 */
public final class AdBanner {
    public static void setup(Activity activity, LinearLayout container) {
    }
}
