/*
 * Extends ConsentManager to copy analytics accept and decline into ConsentSettings, and to ask the
 * Google consent SDK for the user's status when a listener is set. Accept and decline change
 * ConsentSettings only when a context is present and the base class reports success.
 * setConsentListener registers the listener with the base class first, then starts an asynchronous
 * consent-info request. Its callback clears the shared AnalyticsManager.trackingId for
 * non-personalized consent and routes the outcome to one of the listener's three callbacks.
 */
package me.zalbevex.googleclientservices;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.ads.consent.ConsentInfoUpdateListener;
import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;

import consent.ConsentSettings;

import me.zalbevex.gameutils.AdManager;
import me.zalbevex.gameutils.AnalyticsManager;
import me.zalbevex.gameutils.ConsentListener;
import me.zalbevex.gameutils.ConsentManager;
import me.zalbevex.gameutils.Logcat;

public class GoogleConsentManager extends ConsentManager {
    public GoogleConsentManager(Context context, AdManager adManager, AnalyticsManager analyticsManager) {
        super(context, adManager, analyticsManager);
    }

    @Override
    public boolean acceptAnalytics() {
        // With no context the base class is not called at all, so its state stays unchanged and
        // false is returned.
        if (getContext() == null) return false;
        if (super.acceptAnalytics()) {
            ConsentSettings.getInstance().setAnalyticsAllowed(true);
            return true;
        }
        return false;
    }

    @Override
    public boolean declineAnalytics() {
        if (getContext() == null) return false;
        if (super.declineAnalytics()) {
            ConsentSettings.getInstance().setAnalyticsAllowed(false);
            return true;
        }
        return false;
    }

    @Override
    public void setConsentListener(final ConsentListener consentListener) {
        final Context appContext = getContext();
        // The listener goes to the base class even without a context; only the SDK request is
        // skipped in that case.
        super.setConsentListener(consentListener);
        if (appContext == null) return;
        final ConsentInformation consentInformation = ConsentInformation.getInstance(appContext);
        // Both callbacks run later and use the consentListener and appContext captured here.
        consentInformation.requestConsentInfoUpdate(new String[]{"pub-0000000000000000"}, new ConsentInfoUpdateListener() {
            @Override
            public void onConsentInfoUpdated(ConsentStatus consentStatus) {
                Logcat.info(this.getClass().getSimpleName(), "Consent info updated: " + consentStatus.name());
                // Only NON_PERSONALIZED clears the id; PERSONALIZED and UNKNOWN leave it as it is,
                // and nothing here restores it.
                if (consentStatus == ConsentStatus.NON_PERSONALIZED) {
                    // This is the same lock FirebaseAnalyticsManager.getAnalyticsId reads under,
                    // so that method returns null after this point.
                    synchronized (AnalyticsManager.class) {
                        AnalyticsManager.trackingId = null;
                    }
                }
                if (consentListener != null) {
                    SharedPreferences preferences = appContext.getSharedPreferences(appContext.getString(R.string.consent_preferences), Context.MODE_PRIVATE);
                    // True also when the location is unknown; it is passed as the first argument
                    // of onConsentResult.
                    boolean inEEU = consentInformation.isRequestLocationInEeaOrUnknown();
                    // A known status is reported directly; PERSONALIZED counts as accepted. An
                    // UNKNOWN status inside the EEA, or at an unknown location, with no stored
                    // preference key asks for consent. Anything else needs none.
                    if (consentStatus != ConsentStatus.UNKNOWN) {
                        consentListener.onConsentResult(inEEU, consentStatus == ConsentStatus.PERSONALIZED);
                    } else {
                        // Example: status UNKNOWN, location in the EEA and the key absent gives
                        // onConsentRequired; the same case with the key already stored gives
                        // onConsentNotRequired.
                        if (inEEU && !preferences.contains(appContext.getString(R.string.consent_preference_key))) {
                            consentListener.onConsentRequired();
                        } else {
                            consentListener.onConsentNotRequired();
                        }
                    }
                }
            }

            @Override
            public void onFailedToUpdateConsentInfo(String errorDescription) {
                Logcat.info(this.getClass().getSimpleName(), "Error: " + errorDescription);
                // A failed update is reported the same way as consent that is not required.
                if (consentListener != null) {
                    consentListener.onConsentNotRequired();
                }
            }
        });
    }
}
