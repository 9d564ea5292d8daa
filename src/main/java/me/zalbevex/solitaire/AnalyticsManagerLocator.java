/*
 * Supplies the app's AnalyticsManager; the instance and its type are whatever
 * FirebaseAnalyticsManager.create returns for the context.
 */
package me.zalbevex.solitaire;

import android.content.Context;

import me.zalbevex.gameutils.AnalyticsManager;
import me.zalbevex.googleclientservices.FirebaseAnalyticsManager;

public final class AnalyticsManagerLocator {
    public static AnalyticsManager createAnalyticsManager(Context context) {
        // Delegates to FirebaseAnalyticsManager.create; nothing is constructed here.
        return FirebaseAnalyticsManager.create(context);
    }
}
