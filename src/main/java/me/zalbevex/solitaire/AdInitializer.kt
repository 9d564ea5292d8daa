package me.zalbevex.solitaire

import android.content.Context
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.ads.identifier.AdvertisingIdClient
import com.google.android.gms.ads.initialization.InitializationStatus
import me.zalbevex.gameutils.AnalyticsManager
import me.zalbevex.gameutils.Logcat

object AdInitializer {

    private fun onInitializationComplete(status: InitializationStatus) {
    }

    /**
     * Returns true only when the advertising ID was read and ad tracking is not limited; any
     * exception leaves it false and clears AnalyticsManager.trackingId.
     */
    fun initializeTracking(context: Context): Boolean {
        MobileAds.initialize(context) { status -> onInitializationComplete(status) }

        var trackingEnabled = false
        try {
            val info = AdvertisingIdClient.getAdvertisingIdInfo(context)
            trackingEnabled = !info.isLimitAdTrackingEnabled
            // Every write to AnalyticsManager.trackingId holds the AnalyticsManager class lock,
            // including the one in the catch below.
            synchronized(AnalyticsManager::class.java) {
                if (!trackingEnabled) {
                    AnalyticsManager.trackingId = null
                    Logcat.info("Tracking", "Tracking is disabled")
                } else {
                    AnalyticsManager.trackingId = info.id
                }
            }
        } catch (e: Exception) {
            synchronized(AnalyticsManager::class.java) {
                AnalyticsManager.trackingId = null
            }
        }
        return trackingEnabled
    }
}
