/*
 * Publishes the saved analytics consent to RemoteParams under a lock on its class, reading false
 * when nothing was stored. It then starts a background thread that sets up tracking and, only once
 * that returns, marks the splash's loading as finished under the splash handler's lock.
 */
package me.zalbevex.solitaire

import android.content.Context
import androidx.preference.PreferenceManager

import kotlin.concurrent.thread

import me.zalbevex.gameutils.RemoteParams

/**
 * Start-up work of this build variant, begun by SolitaireApplication.onCreate: the analytics
 * answer the user gave before is loaded for this process, then ads and tracking are set up off the
 * main thread (the advertising id may not be read on it), then the splash is told that loading has
 * finished.
 */
object VariantInit {

    fun initialize(context: Context, debug: Boolean, testFlavor: Boolean) {
        // Every screen's analytics manager switches collection by this flag when it starts.
        synchronized(RemoteParams::class.java) {
            RemoteParams.analyticsConsent = PreferenceManager.getDefaultSharedPreferences(context)
                .getBoolean(context.getString(R.string.analytics_consent_key), false)
        }
        thread {
            AdInitializer.initializeTracking(context)
            synchronized(SplashActivity.EventHandler.lock) {
                // The splash therefore never sees loading finished while tracking setup is still
                // running.
                SplashActivity.EventHandler.setLoadFinished(true)
            }
        }
    }
}
