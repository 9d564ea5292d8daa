package me.zalbevex.solitaire

import android.content.Context

import kotlin.concurrent.thread

/**
 * Start-up work of this build variant, begun by SolitaireApplication.onCreate: ads and tracking
 * are set up off the main thread (the advertising id may not be read on it), then the splash is
 * told that loading has finished.
 */
object VariantInit {

    fun initialize(context: Context, debug: Boolean, testFlavor: Boolean) {
        thread {
            AdInitializer.initializeTracking(context)
            synchronized(SplashActivity.EventHandler.lock) {
                SplashActivity.EventHandler.setLoadFinished(true)
            }
        }
    }
}
