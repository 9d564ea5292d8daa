// Stand-in for Google Mobile Ads' FullScreenContentCallback: the events of a shown interstitial.
package com.google.android.gms.ads;

/**
 * Lacks the real class's onAdImpression.
 */
public abstract class FullScreenContentCallback {
    public void onAdClicked() {
    }

    public void onAdDismissedFullScreenContent() {
    }

    public void onAdFailedToShowFullScreenContent(AdError adError) {
    }

    public void onAdShowedFullScreenContent() {
    }
}
