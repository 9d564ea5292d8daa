/*
 * Drives the Play Games client manager through sign-in under Robolectric. resumedGames builds it
 * alongside an activity, and the sign-in screen it opens is answered through the activity's
 * shadow. Achievements sent before sign-in are not kept. After a successful result, canSend is
 * true, and queued unlocks and step counts go out together when dispatched. A cancelled sign-in is
 * stored, so the next manager opens no sign-in screen until applyOptOut(true) clears the flag.
 */
package me.zalbevex.googleclientservices

import android.accounts.AccountManager
import android.app.Activity
import android.app.Application
import android.content.Intent
import android.os.Looper
import androidx.appcompat.app.AppCompatActivity
import me.zalbevex.gameutils.GameApiClientManager
import me.zalbevex.solitaire.GameApiClientManagerLocator
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAlertDialog

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class GoogleGameApiClientManagerTest {
    private lateinit var activity: AppCompatActivity

    /** Builds the manager as GameActivity does: created with the activity, resumed with it. */
    private fun resumedGames(): GameApiClientManager {
        // At this point the activity is only created. The manager is made before the activity
        // starts.
        val controller = Robolectric.buildActivity(AppCompatActivity::class.java).create()
        activity = controller.get()
        val games = GameApiClientManagerLocator.createGameApiClientManager(activity)
        // The manager's onStop is called before the activity starts and its onCreate after the
        // activity resumes. The idle then lets the resulting sign-in work run.
        games.onStop(activity)
        controller.start().resume()
        games.onCreate(activity)
        idle()
        return games
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * Pops the next activity started for a result, so each call sees a newer one or null.
     */
    private fun nextScreen(): Intent? = shadowOf(activity).nextStartedActivityForResult?.intent

    @Test
    fun silentSignInFailsThenSignInEnablesAchievementsUntilSignOut() {
        val games = resumedGames()
        // Sent before sign-in, and absent from the unlocked list checked later.
        games.sendWhenReady("before_sign_in")
        val signIn = nextScreen()
        assertNotNull(signIn)

        // A successful result carrying an account name completes the sign-in.
        shadowOf(activity).receiveResult(signIn, Activity.RESULT_OK,
            Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, "player@example.com"))
        idle()
        assertTrue(games.canSend())
        games.sendWhenReady("first_win")
        // The 3 arrives in the steps bundle under the achievement's name.
        games.sendWithArgsWhenReady("dedicated", 3, 10)
        games.dispatchWhenReady()
        idle()
        val achievements = nextScreen()!!
        assertEquals(listOf("first_win"), achievements.getStringArrayListExtra("unlocked"))
        assertEquals(3, achievements.getBundleExtra("steps")!!.getInt("dedicated"))

        // applyOptIn(true) signs out, so canSend turns false.
        games.applyOptIn(true)
        assertFalse(games.canSend())
    }

    @Test
    fun cancelledSignInIsStoredSoTheNextLaunchDoesNotAskAgain() {
        resumedGames()
        // Cancelling the sign-in shows an alert carrying the sign_in_canceled message.
        shadowOf(activity).receiveResult(nextScreen(), Activity.RESULT_CANCELED, null)
        idle()
        assertEquals(activity.getString(R.string.sign_in_canceled),
            shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message.toString())

        // A second manager on a new activity reads the stored flag and starts no sign-in screen.
        val games = resumedGames()
        assertTrue(games.isStoredEnabled())
        assertNull(nextScreen())

        // Signing in from the menu clears the flag and asks.
        games.applyOptOut(true)
        assertFalse(games.isStoredEnabled())
        assertNotNull(nextScreen())
    }
}
