/*
 * Runs the consent flow inside a Robolectric activity. The consent manager from
 * ConsentManagerLocator attaches its dialogs to the host's fragment manager, and the host hands
 * each dialog button back to that manager. The tests tap dialog buttons found by fragment tag.
 * They then check the default shared preferences, the ad and analytics managers' state, and which
 * dialog is showing. The ad dialog has to be answered before the analytics dialog appears.
 * showConsent must run before any click, because the host's consent field is lateinit.
 */
package me.zalbevex.gameutils

import android.app.Application
import android.os.Looper
import android.widget.Button
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.DialogFragment
import androidx.preference.PreferenceManager
import me.zalbevex.solitaire.AdManagerLocator
import me.zalbevex.solitaire.AnalyticsManagerLocator
import me.zalbevex.solitaire.ConsentManagerLocator
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class ConsentManagerTest {
    /** Hands the dialogs' answers to the consent manager, as the splash screen does. */
    class Host : AppCompatActivity(), AdConsentDialogFragment.AdConsentActionListener,
        AnalyticsConsentDialogFragment.AnalyticsConsentListener, AdEventListener {
        /**
         * Assigned by showConsent. A dialog callback arriving before that would throw
         * UninitializedPropertyAccessException.
         */
        lateinit var consent: BaseConsentManager
        override fun onAdsAccepted() = consent.onAdsAccepted()
        override fun onAdsDeclined() = consent.onAdsDeclined()
        override fun onAdsInfo() = consent.onAdsInfo()
        override fun onAgreeAnalytics() = consent.onAgreeAnalytics()
        override fun onDeclineAnalytics() = consent.onDeclineAnalytics()
        override fun onOptOut() = consent.onOptOut()
        override fun onDismiss() = consent.onDismiss()
        /**
         * Ad events play no part in these tests; the empty bodies only satisfy AdEventListener.
         */
        override fun onAdLoaded(id: Int) {}
        override fun onAdOpened(id: Int) {}
        override fun onAdClosed(id: Int) {}
        override fun onAdFailed(id: Int, errorCode: Int) {}
        override fun onAdClicked(id: Int) {}
    }

    /**
     * setup() takes the host through create, start and resume before the managers below are built
     * from it.
     */
    private val host = Robolectric.buildActivity(Host::class.java).setup().get()
    private val prefs = PreferenceManager.getDefaultSharedPreferences(host)
    private val ads = AdManagerLocator.createAdManager(host)
    private val analytics = AnalyticsManagerLocator.createAnalyticsManager(host)

    /**
     * Idles the main looper twice. Before the lookup, so a pending fragment transaction has shown
     * the dialog. After the click, so the answer's effects have run before the caller asserts,
     * such as one dialog closing and the next one opening.
     */
    private fun click(tag: String, button: Int) {
        shadowOf(Looper.getMainLooper()).idle()
        val dialog = host.supportFragmentManager.findFragmentByTag(tag) as DialogFragment
        dialog.requireView().findViewById<Button>(button).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun showConsent() {
        // Makes a new consent manager on each call. It shares the test's ad and analytics
        // managers, so their state can be checked after an answer.
        host.consent = ConsentManagerLocator.createConsentManager(host, ads, analytics)
        host.consent.attach(host.supportFragmentManager)
    }

    @Test
    fun adAnswerIsStoredBeforeTheAdManagerReadsItThenTheAnalyticsDialogFollows() {
        // An earlier run stored "accepted"; this time the ads are declined.
        prefs.edit().putBoolean(host.getString(R.string.consent_preference_key), true).apply()
        showConsent()

        click("ad consent", R.id.decline_ads)

        // getBoolean defaults to true here, so false can only come from the decline overwriting
        // the stored true.
        assertFalse(prefs.getBoolean(host.getString(R.string.consent_preference_key), true))
        assertFalse(ads.adsConsent)
        // The ad dialog is gone and the analytics dialog has been shown in its place.
        assertNull(host.supportFragmentManager.findFragmentByTag("ad consent"))
        assertNotNull(host.supportFragmentManager.findFragmentByTag("analytics consent"))
    }

    @Test
    fun analyticsAnswerIsStoredAndSwitchesCollection() {
        // Sets the static tracking id while holding the AnalyticsManager class monitor. This gives
        // analyticsId a value to return once collection is switched on.
        synchronized(AnalyticsManager::class.java) { AnalyticsManager.trackingId = "tracking-id" }
        showConsent()
        click("ad consent", R.id.accept_ads)

        click("analytics consent", R.id.decline_analytics)
        assertFalse(prefs.getBoolean(host.getString(R.string.analytics_consent_key), true))
        // Declining leaves no analytics id, and the stored answer reads false despite the true
        // default.
        assertNull(analytics.analyticsId)
        assertNull(host.supportFragmentManager.findFragmentByTag("analytics consent"))

        // Agreeing later, from the settings, turns collection back on.
        host.consent.acceptAnalytics()
        assertEquals("tracking-id", analytics.analyticsId)
    }
}
