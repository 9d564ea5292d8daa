/*
 * Exercises the ad manager from AdManagerLocator against a host activity that records each
 * AdEventListener call as text. The test walks a banner and an interstitial through registration,
 * loading on onStart, showing, closing through closeInterstitial, removal and the disabled state.
 * AdManager.enableAds and disableAds act on state shared by every AdManager, so ads are enabled
 * before the test and again after it.
 */
package me.zalbevex.solitaire

import android.app.Application
import android.os.Looper
import androidx.appcompat.app.AppCompatActivity
import com.google.android.gms.ads.AdView
import me.zalbevex.gameutils.AdEventListener
import me.zalbevex.gameutils.AdManager
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class AdMobManagerTest {
    /** Records the ad events under the meaning GameActivity gives them. */
    class Host : AppCompatActivity(), AdEventListener {
        /**
         * Each event string carries the ad id, so the two ads can be told apart.
         */
        val events = mutableListOf<String>()
        override fun onAdLoaded(id: Int) { events += "loaded $id" }
        override fun onAdOpened(id: Int) { events += "shown $id" }
        override fun onAdClosed(id: Int) { events += "closed $id" }
        override fun onAdFailed(id: Int, errorCode: Int) { events += "failed $id" }
        override fun onAdClicked(id: Int) { events += "clicked $id" }
    }

    /**
     * Runs after every test and undoes the disableAds call at the end, so later tests start with
     * ads enabled.
     */
    @After
    fun enableAds() = AdManager.enableAds()

    @Test
    fun bannerAndInterstitialAreRegisteredLoadedShownAndRemoved() {
        AdManager.enableAds()
        val host = Robolectric.buildActivity(Host::class.java).setup().get()
        val ads = AdManagerLocator.createAdManager(host)
        // Type 0 registers a banner and type 1 an interstitial. Ids are handed out in sequence, so
        // the second id is the first plus one.
        val banner = ads.registerAd(0)
        val interstitial = ads.registerAd(1)
        assertEquals(banner + 1, interstitial)
        assertTrue(ads.getData(banner) is AdView)
        assertEquals(1, ads.getType(interstitial))
        assertEquals(50, ads.getAdHeight(banner))

        // Starting reloads every ad; each load reports back.
        ads.onStart(host)
        // Idling lets the load callbacks reach the host.
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(host.events.containsAll(listOf("loaded $banner", "loaded $interstitial")))

        assertTrue(ads.showAd(interstitial))
        assertEquals("shown $interstitial", host.events.last())
        // The shown ad is spent until the next one has loaded.
        assertFalse(ads.showAd(interstitial))
        closeInterstitial()
        assertTrue(host.events.contains("closed $interstitial"))

        // Removing the banner clears its data and its type reads -1. The interstitial keeps its
        // entry.
        ads.removeAd(banner)
        assertNull(ads.getData(banner))
        assertEquals(-1, ads.getType(banner))
        assertEquals(1, ads.getType(interstitial))

        // With ads disabled, registration returns -1 and heights read 0, even for an ad registered
        // earlier.
        AdManager.disableAds()
        assertEquals(-1, ads.registerAd(0))
        assertEquals(0, ads.getAdHeight(interstitial))
    }
}
