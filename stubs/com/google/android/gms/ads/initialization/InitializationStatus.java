// Stand-in for Google Mobile Ads' InitializationStatus: handed to the listener once the ads are
// initialised (no adapters to report on here).
package com.google.android.gms.ads.initialization;

/**
 * Empty here; the real class maps each adapter to its status.
 */
public final class InitializationStatus {
}
