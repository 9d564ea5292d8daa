// Stand-in for the AdMob mediation adapter: only its class names the extras bundle of an
// AdRequest.
package com.google.ads.mediation.admob;

/**
 * Empty here, unlike the real class, which is a working mediation adapter.
 */
public final class AdMobAdapter {
}
