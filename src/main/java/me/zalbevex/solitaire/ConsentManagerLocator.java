/*
 * Returns a GoogleConsentManager built from the context and the ad and analytics managers, which
 * the caller must create first and pass in.
 */
package me.zalbevex.solitaire;

import android.content.Context;

import me.zalbevex.gameutils.AdManager;
import me.zalbevex.gameutils.AnalyticsManager;
import me.zalbevex.gameutils.BaseConsentManager;
import me.zalbevex.googleclientservices.GoogleConsentManager;

public final class ConsentManagerLocator {
    public static BaseConsentManager createConsentManager(Context context, AdManager adManager, AnalyticsManager analyticsManager) {
        return new GoogleConsentManager(context, adManager, analyticsManager);
    }
}
