/*
 * Feeds the Google consent manager different states and checks which ConsentListener callback it
 * picks. askConsent registers a listener, lets the main looper run the manager's work, and returns
 * a word naming the callback that fired. The single test builds on what the earlier steps left
 * behind: first a stored ad answer, then a consent status set in ConsentInformation, then no
 * active network.
 */
package me.zalbevex.googleclientservices

import android.app.Application
import android.content.Context
import android.net.ConnectivityManager
import android.os.Looper
import androidx.preference.PreferenceManager
import com.google.ads.consent.ConsentInformation
import com.google.ads.consent.ConsentStatus
import me.zalbevex.gameutils.AnalyticsManager
import me.zalbevex.gameutils.ConsentListener
import me.zalbevex.solitaire.ConsentManagerLocator
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class GoogleConsentManagerTest {
    private val app: Context = RuntimeEnvironment.getApplication()
    /**
     * Built with null ad and analytics managers, because only the listener and the static tracking
     * id are observed.
     */
    private val manager = ConsentManagerLocator.createConsentManager(app, null, null)

    private fun askConsent(): String {
        // Stays "none" if no callback runs during the idle.
        var answer = "none"
        manager.setConsentListener(object : ConsentListener {
            override fun onConsentNotRequired() { answer = "not required" }
            override fun onConsentRequired() { answer = "required" }
            override fun onConsentResult(inEea: Boolean, personalized: Boolean) { answer = "result $inEea $personalized" }
        })
        shadowOf(Looper.getMainLooper()).idle()
        return answer
    }

    @Test
    fun consentStatusIsRoutedToTheListener() {
        // Unknown status, location unknown and no stored answer: the consent dialogs are needed.
        assertEquals("required", askConsent())

        // A stored ad answer, here false, makes the dialogs unnecessary.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
            .putBoolean(app.getString(me.zalbevex.gameutils.R.string.consent_preference_key), false).apply()
        assertEquals("not required", askConsent())

        synchronized(AnalyticsManager::class.java) { AnalyticsManager.trackingId = "tracking-id" }
        // With NON_PERSONALIZED stored, the listener gets a result with inEea true and
        // personalized false, and the static tracking id is cleared.
        ConsentInformation.getInstance(app).setConsentStatus(ConsentStatus.NON_PERSONALIZED)
        assertEquals("result true false", askConsent())
        assertNull(AnalyticsManager.trackingId)

        // With no active network the manager reports consent as not required, even though the
        // status is still set.
        val connectivity = app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        shadowOf(connectivity).setActiveNetworkInfo(null)
        assertEquals("not required", askConsent())
    }
}
