// Stand-in for Google Mobile Ads' AdListener: the banner events an AdView reports.
package com.google.android.gms.ads;

/**
 * Fewer events than the real AdListener, which also has onAdClosed, onAdClicked and
 * onAdImpression.
 */
public abstract class AdListener {
    public void onAdFailedToLoad(LoadAdError loadAdError) {
    }

    public void onAdLoaded() {
    }

    public void onAdOpened() {
    }
}
