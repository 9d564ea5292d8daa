/*
 * Runs the game screen under Robolectric and checks each feature through the same taps, menu
 * choices and dialog buttons a player would use. Most tests follow the same pattern: start a game,
 * act on the screen, let the main looper run queued work, then check the state. That state may be
 * a fragment found by its tag, the intent started next, the latest toast or dialog, or what is
 * stored in preferences. The private helpers at the top build on helpers shared across the tests,
 * so each test only states the steps and checks that matter to it.
 */
package me.zalbevex.solitaire

import android.accounts.AccountManager
import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.view.View
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.preference.CheckBoxPreference
import androidx.preference.ListPreference
import com.google.android.gms.ads.AdActivity
import com.google.android.gms.ads.AdView
import me.zalbevex.gameutils.AdManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class GameActivityTest {

    /**
     * A getter rather than a stored value, so every use reads the statistics store again and sees
     * writes made after the test started.
     */
    private val statistics get() = app.getSharedPreferences(str(R.string.statistics_key), Context.MODE_PRIVATE)

    /**
     * The cast throws ClassCastException if the newest dialog is not an AppCompat AlertDialog, so
     * call this only right after an action that opens one.
     */
    private fun latestAlert() = ShadowDialog.getLatestDialog() as AlertDialog

    private fun AlertDialog.message() = findViewById<TextView>(android.R.id.message)!!.text.toString()

    /**
     * The click handler can post its work, so the idle afterwards lets that work run before the
     * caller checks the result.
     */
    private fun AlertDialog.press(button: Int) {
        getButton(button).performClick()
        idle()
    }

    /** Opens Settings with the game screen's button (Klondike's btn_restart, Spider's button_settings). */
    private fun GameActivity.settings(button: Int = R.id.btn_restart): SettingsFragment {
        // After the tap, the fragment must be registered under the "Settings" tag; if it is not,
        // the cast throws.
        tap(button)
        return supportFragmentManager.findFragmentByTag("Settings") as SettingsFragment
    }

    private fun ListPreference.choose(value: String) {
        // This follows what the preference itself does on a click: the new value is stored only
        // when the change listener accepts it, so the listener's side effects, such as restarting
        // the screen, happen as they would for a player.
        if (callChangeListener(value)) this.value = value
        idle()
    }

    @Test
    fun theGameScreenWaitsBehindTheLoadingScreenAndShowsTheBanner() {
        val selection = start(GameSelectionActivity::class.java)
        shadowOf(selection).clickMenuItem(0)
        // Clicks the first game in the selection list, then starts the game screen from the intent
        // that click sent.
        selection.findViewById<android.widget.ExpandableListView>(R.id.game_selection_list).performItemClick(null, 0, 0)
        val game = start(GameActivity::class.java, nextStarted())
        assertNotNull(game.supportFragmentManager.findFragmentByTag("LoadingFragment"))

        // Moves the clock 11 seconds ahead so the loading fragment has time to be removed.
        idle(11_000)
        assertNull(game.supportFragmentManager.findFragmentByTag("LoadingFragment"))
        assertEquals(View.VISIBLE, game.gameFragment().requireView().visibility)
        val banner = game.findViewById<FrameLayout>(R.id.interstitial_holder).getChildAt(0)
        assertTrue(banner is AdView && banner.visibility == View.VISIBLE)
    }

    @Test
    fun settingsDoWhatTheirListenerSays() {
        val controller = openGame(0)
        var settings = controller.get().settings()
        // Settings is pushed onto the back stack under its own name, so Back returns to the game.
        assertEquals("Settings", controller.get().supportFragmentManager.getBackStackEntryAt(0).name)
        // Personalised ads: the ads loaded when the screen starts again are asked for as the
        // switch says.
        val banner = controller.get().findViewById<FrameLayout>(R.id.interstitial_holder).getChildAt(0) as AdView
        assertTrue(banner.text.endsWith("(non-personalised)"))
        settings.findPreference<CheckBoxPreference>(str(R.string.consent_preference_key))!!.performClick()
        // Runs the activity through a full stop and start, so the banner asks for a new ad under
        // the changed consent.
        controller.pause().stop().start().resume()
        idle()
        assertFalse(banner.text.endsWith("(non-personalised)"))
        // The analytics consent switches collection: the advertising id is the tracking id only
        // while it is on, also after Settings' view is made again while it stays attached.
        controller.get().supportFragmentManager.beginTransaction().detach(settings).commitNow()
        controller.get().supportFragmentManager.beginTransaction().attach(settings).commitNow()
        val analytics = settings.findPreference<CheckBoxPreference>(str(R.string.analytics_consent_key))!!
        analytics.performClick()
        assertNotNull(controller.get().getTrackingId())
        analytics.performClick()
        assertNull(controller.get().getTrackingId())
        // The third click leaves analytics on, and the check after the mode change depends on
        // that.
        analytics.performClick()

        // Another game mode starts the game screen again with that game and its stored suit count,
        // and it keeps collecting as the user chose.
        prefs.edit().putString(str(R.string.preference_suits_spider_key), "2").apply()
        val klondikeScreen = controller.get()
        settings.findPreference<ListPreference>(str(R.string.game_mode_key))!!.choose(str(R.string.spider_mode))
        // The mode change creates a new activity, so the controller must now point to a different
        // instance than before.
        assertNotSame(klondikeScreen, controller.get())
        assertTrue(controller.get().gameFragment() is SpiderSolitaireGameFragment)
        assertEquals(2, (controller.get().gameFragment().getEngine() as SpiderGameEngine).getSuitCount())
        assertNotNull(controller.get().getTrackingId())
        idle(11_000)

        // Spider's suit count starts that game again with the new count.
        settings = controller.get().settings(R.id.button_settings)
        settings.findPreference<ListPreference>(str(R.string.preference_suits_spider_key))!!.choose("4")
        idle(11_000)
        assertEquals(4, (controller.get().gameFragment().getEngine() as SpiderGameEngine).getSuitCount())
    }

    @Test
    fun soundsPlayOnlyWhileTheSettingIsOn() {
        val game = openGame(0).get()
        val pool = loadedSounds()
        // Checks the sound state the app reports before any toggle, and the rest of the test
        // builds on it.
        assertEquals(2, app.getSoundState())
        // SoundPool.play returns 0 when nothing plays, so a nonzero stream id means the deal sound
        // really played.
        assertNotEquals(0, app.playSound(app.dealSoundId, 1f, 1f, 1, 0, 1f))
        assertTrue(shadowOf(pool).wasResourcePlayed(R.raw.flipcard))

        shadowOf(pool).clearPlayed()
        game.settings().findPreference<CheckBoxPreference>(str(R.string.sound_key))!!.performClick()
        // After the switch is turned off, the same call gives 0 and the pool records no playback.
        assertEquals(0, app.playSound(app.dealSoundId, 1f, 1f, 1, 0, 1f))
        assertFalse(shadowOf(pool).wasResourcePlayed(R.raw.flipcard))
    }

    @Test
    fun theMoreDialogReachesEachOption() {
        val game = openGame(0).get()
        // Sign in as the game screen asks when it starts: achievements and sign out join the menu.
        val signIn = shadowOf(game).nextStartedActivityForResult.intent
        shadowOf(game).receiveResult(signIn, Activity.RESULT_OK,
            Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, "player@example.com"))
        idle()
        // The seed is saved now so the check at the end can show that a restart keeps the same
        // deal.
        val seed = game.gameFragment().getEngine()!!.seed
        game.tap(R.id.btn_about)

        game.chooseMore(str(R.string.share))
        // The share intent carries the list of unlocked items.
        assertNotNull(nextStarted()!!.getStringArrayListExtra("unlocked"))
        game.chooseMore(str(R.string.sign_out))
        game.chooseMore(str(R.string.sign_in_text))
        // After signing out, signing in again opens the same activity the game screen started at
        // launch.
        assertEquals(signIn.component, nextStarted()!!.component)
        game.chooseMore(moreItem(4))
        assertEquals(str(R.string.intent_book), nextStarted()!!.dataString)
        game.chooseMore(moreItem(5))
        assertEquals(str(R.string.github_url), nextStarted()!!.dataString)
        // Each pair links a More item position to the last path segment that LegaleseActivity
        // receives.
        for ((item, page) in listOf(6 to "credits", 7 to "privacy")) {
            game.chooseMore(moreItem(item))
            val legal = nextStarted()!!
            assertEquals(LegaleseActivity::class.java.name, legal.component!!.className)
            assertEquals(page, legal.data!!.lastPathSegment)
        }

        // Restarting plays the same game again; closing the interstitial that comes first closes More.
        game.chooseMore(moreItem(0))
        // The restart waits behind an interstitial, and closing the interstitial is what closes
        // More and deals again.
        closeInterstitial()
        assertNull(game.dialog("More"))
        assertEquals(seed, game.gameFragment().getEngine()!!.seed)
    }

    @Test
    fun aboutOpensThePageOfTheGamePlayed() {
        // Choice 1 opens FreeCell, and its screen opens More with more_button instead of
        // btn_about.
        val game = openGame(1).get()
        game.tap(R.id.more_button)
        game.chooseMore(moreItem(5))
        assertEquals(str(R.string.freecell_about_url), nextStarted()!!.dataString)
    }

    @Test
    fun aGameNumberReplaysThatGameAndABadCodeIsRefused() {
        val game = openGame(0).get()
        game.tap(R.id.btn_about)
        game.chooseMore(moreItem(1))
        val number = game.dialog("gameNumber")!!.requireView()
        val code = number.findViewById<EditText>(R.id.game_number_edittext)
        // The dialog opens with the current game's code already filled in, formatted from the
        // engine's seed.
        assertEquals(Utils.formatGameCode(game.gameFragment().getEngine()!!.seed), code.text.toString())

        // A code that cannot be read shows an error toast and keeps the dialog open.
        code.setText("1O!")
        number.findViewById<View>(R.id.btn_dialog_action_left).performClick()
        idle()
        assertEquals(str(R.string.dlg_game_number_error), ShadowToast.getTextOfLatestToast())
        assertNotNull(game.dialog("gameNumber"))

        // A negative seed must survive formatting and parsing, and the accepted code closes the
        // dialog and deals that game.
        code.setText(Utils.formatGameCode(-42L))
        number.findViewById<View>(R.id.btn_dialog_action_left).performClick()
        idle()
        assertNull(game.dialog("gameNumber"))
        assertEquals(-42L, game.gameFragment().getEngine()!!.seed)
    }

    @Test
    fun statisticsShowTheStoredCountsOfEachModeAndResetAsksFirst() {
        // Writes the counts before the screen opens so the dialog reads them. The Spider key has
        // "2" appended, and the check at 209 shows spinner position 3 reading it.
        statistics.edit().putInt(str(R.string.statistics_freecell_total_games), 4)
            .putInt(str(R.string.statistics_freecell_streak_wins), 3)
            .putInt(str(R.string.statistics_spider_solitaire_total_games) + "2", 2).apply()
        val game = openGame(1).get()
        game.tap(R.id.more_button)
        game.chooseMore(moreItem(2))
        val shown = game.dialog("Statistics")!!.requireView()
        fun text(id: Int) = shown.findViewById<TextView>(id).text.toString()
        assertEquals("4", text(R.id.num_games))
        // With 3 stored wins out of 4 games, the dialog is expected to show 75.0%, formatted as
        // "%.1f%%".
        assertEquals(String.format("%.1f%%", 75f), text(R.id.win_percentage))
        shown.findViewById<Spinner>(R.id.statistics_mode).setSelection(3)
        idle()
        assertEquals("2", text(R.id.num_games))

        // Cancelling closes Statistics so the next More choice starts from a closed dialog.
        game.dialog("Statistics")!!.dialog!!.cancel()
        idle()
        game.chooseMore(moreItem(3))
        // The reset asks for confirmation first. The negative button leaves the stored total at 4,
        // and only the positive button removes the key.
        latestAlert().press(DialogInterface.BUTTON_NEGATIVE)
        assertEquals(4, statistics.getInt(str(R.string.statistics_freecell_total_games), 0))
        game.chooseMore(moreItem(3))
        latestAlert().press(DialogInterface.BUTTON_POSITIVE)
        assertFalse(statistics.contains(str(R.string.statistics_freecell_total_games)))
    }

    @Test
    fun aWinShowsTheVictoryThenTheRatingPromptOrAnInterstitial() {
        // Ten stored draw-one Klondike wins are what make this win lead to the rating prompt
        // rather than to an ad.
        app.getSharedPreferences(str(R.string.settings_prefs), Context.MODE_PRIVATE).edit()
            .putInt(str(R.string.win_klondike_draw1), 10).apply()
        val game = openGame(0).get()
        val seed = game.gameFragment().getEngine()!!.seed
        // What the game screen reports on a win: moves, seconds, game number and new bests.
        game.showVictory(85, 200, seed, true, false)
        idle()
        var victory = game.dialog("VictoryDialogFragment")!!.dialog as AlertDialog
        assertEquals(str(R.string.victory_game_number).format(Utils.formatGameCode(seed)),
            victory.findViewById<TextView>(R.id.victory_game_number)!!.text.toString())
        assertEquals(View.VISIBLE, victory.findViewById<View>(R.id.victory_moves_record)!!.visibility)
        assertEquals(View.GONE, victory.findViewById<View>(R.id.victory_time_record)!!.visibility)

        // Ten wins: the player is asked whether they like the game, then to rate it.
        victory.press(DialogInterface.BUTTON_POSITIVE)
        assertEquals(str(R.string.like_game_message), latestAlert().message())
        latestAlert().press(DialogInterface.BUTTON_POSITIVE)
        assertEquals(str(R.string.rate_now_message), latestAlert().message())
        latestAlert().press(DialogInterface.BUTTON_POSITIVE)
        // The rate prompt opens a URI with the "market" scheme.
        assertEquals("market", nextStarted()!!.data!!.scheme)

        // Once answered, a win is followed by an interstitial.
        game.showVictory(90, 210, seed, false, false)
        idle()
        victory = game.dialog("VictoryDialogFragment")!!.dialog as AlertDialog
        victory.press(DialogInterface.BUTTON_POSITIVE)
        assertEquals(AdActivity::class.java.name, nextStarted()!!.component!!.className)
    }

    @Test
    fun theChangeLogShowsOnceAfterAnUpdate() {
        val first = openGame(0).get()
        // The changelog text appears only after queued work runs, so the loop keeps idling until
        // the view becomes visible.
        val log = first.dialog("changelog")!!.requireView().findViewById<TextView>(R.id.changeLog)
        while (log.visibility != View.VISIBLE) idle()
        assertTrue(log.text.startsWith("v2.0.2"))

        // A second game screen in the same run finds the changelog already shown and does not show
        // it again.
        assertNull(openGame(0).get().dialog("changelog"))
    }

    @Test
    fun backClosesMoreThenTwoQuickPressesLeave() {
        val game = openGame(0).get()
        try {
            game.tap(R.id.btn_about)
            // Back on the More dialog closes only the dialog and leaves the activity open.
            game.dialog("More")!!.dialog!!.onBackPressed()
            idle()
            assertNull(game.dialog("More"))

            game.onBackPressedDispatcher.onBackPressed()
            assertEquals(str(R.string.back_to_exit), ShadowToast.getTextOfLatestToast())
            // Waiting 2.5 seconds lets the first press expire, so the next press starts a new
            // window and does not leave. Only the press straight after it finishes the activity.
            idle(2_500)
            game.onBackPressedDispatcher.onBackPressed()
            assertFalse(game.isFinishing)
            game.onBackPressedDispatcher.onBackPressed()
            assertTrue(game.isFinishing)
        } finally {
            // The first press turns ads off for the whole process.
            AdManager.enableAds()
        }
    }
}
