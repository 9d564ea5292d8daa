// Stand-in for Google Play services' GoogleApiAvailability: the services are the stand-ins in
// stubs/, which are always present.
package com.google.android.gms.common;

import android.content.Context;

public class GoogleApiAvailability {
    private static final GoogleApiAvailability instance = new GoogleApiAvailability();

    public static GoogleApiAvailability getInstance() {
        return instance;
    }

    /**
     * The context is ignored, whereas the real check can report Play services as missing, disabled
     * or out of date.
     */
    public int isGooglePlayServicesAvailable(Context context) {
        return ConnectionResult.SUCCESS;
    }
}
