/*
 * Robolectric tests that drive the splash screen through its consent dialogs and check where each
 * answer leads: stored preferences then the game selection, a later launch that asks nothing, the
 * privacy page, leaving without a next screen, the ad-free store page, and an update prompt ahead
 * of the game selection. The click helper calls idle() around every tap. The tests share
 * RemoteParams' static fields, so each write to them holds the class lock, and the update test
 * restores what it changed.
 */
package me.zalbevex.solitaire

import android.content.DialogInterface
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import com.google.ads.consent.ConsentInformation
import com.google.ads.consent.ConsentStatus
import me.zalbevex.gameutils.RemoteParams
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog
import me.zalbevex.gameutils.R as ConsentR

@RunWith(RobolectricTestRunner::class)
class SplashActivityTest {

    /**
     * Finds the dialog fragment by its tag and taps the view with the given id inside it; the cast
     * throws if no fragment has that tag, and requireView throws if the dialog has no view.
     */
    private fun SplashActivity.click(tag: String, button: Int) {
        // Idling first lets the dialog be added before it is looked up.
        idle()
        (supportFragmentManager.findFragmentByTag(tag) as DialogFragment).requireView()
            .findViewById<android.view.View>(button).performClick()
        // Idling after the tap lets its effects run before the caller asserts.
        idle()
    }

    @Test
    fun consentAnswersAreStoredThenTheGameSelectionOpens() {
        val splash = start(SplashActivity::class.java)
        splash.click("ad consent", ConsentR.id.accept_ads)
        splash.click("analytics consent", ConsentR.id.accept_analytics)
        // Loading finished at start-up, so the splash goes on before its 6 s timeout.
        idle(3_500)

        assertTrue(prefs.getBoolean(str(R.string.consent_preference_key), false))
        assertTrue(prefs.getBoolean(str(R.string.analytics_consent_key), false))
        // The game selection must be the next activity started, and the splash finishes so it is
        // not left on the back stack.
        assertEquals(GameSelectionActivity::class.java.name, nextStarted()!!.component!!.className)
        assertTrue(splash.isFinishing)
    }

    @Test
    fun theNextLaunchAsksNothingAndCollectsAsTheUserChose() {
        // What the first launch's answers stored; the new process starts with RemoteParams' defaults.
        prefs.edit().putBoolean(str(R.string.consent_preference_key), true).putBoolean(str(R.string.analytics_consent_key), true).apply()
        synchronized(RemoteParams::class.java) { RemoteParams.analyticsConsent = false }
        // Re-running the application's start-up reads the stored answers, as a new launch would.
        app.onCreate()
        val splash = start(SplashActivity::class.java)
        idle(3_500)
        // No fragment was added, so neither consent question is asked again.
        assertTrue(splash.supportFragmentManager.fragments.isEmpty())
        assertEquals(GameSelectionActivity::class.java.name, nextStarted()!!.component!!.className)
        // A tracking id on the first game shows that analytics collection follows the stored
        // answer.
        assertNotNull(openGame(0).get().getTrackingId())
    }

    @Test
    fun thePrivacyLinkOpensThePolicyOptingOutLeavesAndMoreInfoOffersTheAdFreeVersion() {
        start(SplashActivity::class.java).click("ad consent", ConsentR.id.dismiss)
        val privacy = nextStarted()!!
        assertEquals(LegaleseActivity::class.java.name, privacy.component!!.className)
        assertEquals("privacy", privacy.data!!.lastPathSegment)

        val splash = start(SplashActivity::class.java)
        splash.click("ad consent", ConsentR.id.opt_out)
        // Seven seconds is past the 6 s timeout, so the splash would have moved on by now; after
        // opting out it only finishes.
        idle(7_000)
        assertTrue(splash.isFinishing)
        assertNull(nextStarted())

        // More information: the ad-free version's store page instead of the game.
        val info = start(SplashActivity::class.java)
        info.click("ad consent", ConsentR.id.more_info)
        assertEquals("market://details?id=example.solitaire.adfree", nextStarted()!!.dataString)
        assertTrue(info.isFinishing)
    }

    @Test
    fun aNewerVersionIsOfferedBeforeTheGameSelection() {
        // Storing a status answers the ad-consent step ahead of time, so the splash reaches the
        // version check.
        ConsentInformation.getInstance(app).setConsentStatus(ConsentStatus.PERSONALIZED)
        // This is one above the 36 restored in finally, so a newer version is on offer.
        synchronized(RemoteParams::class.java) { RemoteParams.latestVersion = 37 }
        try {
            start(SplashActivity::class.java)
            idle(3_500)
            // The cast fails if the latest dialog is not the update AlertDialog.
            val upgrade = ShadowDialog.getLatestDialog() as AlertDialog
            assertEquals(str(R.string.update_install_message),
                upgrade.findViewById<TextView>(android.R.id.message)!!.text.toString())
            // Nothing starts until the update question is answered.
            assertNull(nextStarted())

            // Declining with the negative button lets the splash go on to the game selection.
            upgrade.getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
            idle()
            assertEquals(GameSelectionActivity::class.java.name, nextStarted()!!.component!!.className)
        } finally {
            // Restoring the value even when an assertion fails keeps the newer version out of
            // later tests.
            synchronized(RemoteParams::class.java) { RemoteParams.latestVersion = 36 }
        }
    }
}
