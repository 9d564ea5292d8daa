// Stand-in for the consent SDK's ConsentInformation: the update answers with the stored consent
// status (UNKNOWN until setConsentStatus stores one) and fails while the device has no network;
// the request's location is never determined, so it counts as possibly in the EEA.
package com.google.ads.consent;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;

public class ConsentInformation {
    private final Context context;
    private final SharedPreferences preferences;

    private ConsentInformation(Context context) {
        this.context = context;
        preferences = context.getSharedPreferences("consent_information", Context.MODE_PRIVATE);
    }

    public static ConsentInformation getInstance(Context context) {
        // A new object on every call, unlike the SDK's single shared instance; the status still
        // carries over through the shared preferences.
        return new ConsentInformation(context.getApplicationContext());
    }

    /**
     * publisherIds is ignored, whereas the real SDK sends them with its update request.
     */
    public void requestConsentInfoUpdate(String[] publisherIds, ConsentInfoUpdateListener listener) {
        new Handler(Looper.getMainLooper()).post(() -> {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo network = cm == null ? null : cm.getActiveNetworkInfo();
            if (network == null || !network.isConnected()) {
                listener.onFailedToUpdateConsentInfo("No network connection");
            } else {
                listener.onConsentInfoUpdated(ConsentStatus.valueOf(
                        preferences.getString("consent_status", ConsentStatus.UNKNOWN.name())));
            }
        });
    }

    /**
     * This stub always returns true, while the real SDK answers from its last update.
     */
    public boolean isRequestLocationInEeaOrUnknown() {
        return true;
    }

    public void setConsentStatus(ConsentStatus status) {
        preferences.edit().putString("consent_status", status.name()).apply();
    }
}
