/*
 * Builds the app's AdManager as an AdMobManager; the context must also implement AdEventListener,
 * or the cast throws ClassCastException.
 */
package me.zalbevex.solitaire;

import android.content.Context;

import me.zalbevex.gameutils.AdEventListener;
import me.zalbevex.gameutils.AdManager;

public final class AdManagerLocator {
    public static AdManager createAdManager(Context context) {
        return new AdMobManager(context, (AdEventListener) context);
    }
}
