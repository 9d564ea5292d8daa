// Stand-in for Google Mobile Ads' AdSize: the fixed banner and the anchored adaptive banner,
// each with its height in dp.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.DisplayMetrics;

public final class AdSize {
    public static final int FULL_WIDTH = -1;
    public static final AdSize BANNER = new AdSize(50);

    private final int heightDp;

    private AdSize(int heightDp) {
        this.heightDp = heightDp;
    }

    /**
     * A banner as wide as asked (or as the screen, for FULL_WIDTH): 90 dp tall from 728 dp wide,
     * 50 dp below.
     */
    public static AdSize getCurrentOrientationAnchoredAdaptiveBannerAdSize(Context context, int width) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        int widthDp = width == FULL_WIDTH ? (int) (metrics.widthPixels / metrics.density) : width;
        // There are two fixed heights here, while the real SDK works out the adaptive height from
        // the width and the device's screen.
        return new AdSize(widthDp >= 728 ? 90 : 50);
    }

    public int getHeightInPixels(Context context) {
        return Math.round(heightDp * context.getResources().getDisplayMetrics().density);
    }
}
