/*
 * Chooses the game API client for the device: a Google-backed manager from
 * GoogleGameApiClientManager.create, or a plain GameApiClientManager.
 */
package me.zalbevex.solitaire;

import android.content.Context;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import me.zalbevex.gameutils.GameApiClientManager;
import me.zalbevex.gameutils.Services;
import me.zalbevex.googleclientservices.GoogleGameApiClientManager;

public final class GameApiClientManagerLocator {
    public static GameApiClientManager createGameApiClientManager(Context context) {
        //Use the Google client only when it is allowed and Play services are available
        if (!Services.isGoogleServicesDisabled(context)
                && GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context) == ConnectionResult.SUCCESS) {
            return GoogleGameApiClientManager.create(context);
        }
        // Used when Google services are disabled for the context or Play services return any code
        // other than SUCCESS.
        return new GameApiClientManager(context);
    }
}
