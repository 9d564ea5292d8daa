/*
 * Checks that each entry on the game selection screen opens the right game and that each menu item
 * starts the right page or store link. Game choices are chosen by group and child position through
 * the shared openGame helper, and the engine of the opened screen is inspected.
 */
package me.zalbevex.solitaire

import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class GameSelectionActivityTest {

    @Test
    fun eachChoiceOpensThatGame() {
        assertTrue(openGame(0).get().gameFragment() is KlondikeGameFragment)
        assertTrue(openGame(1).get().gameFragment() is FreeCellGameFragment)
        // Spider (two decks) and Spiderette (one deck), each with 1, 2 or 4 suits.
        for ((group, decks) in listOf(2 to 2, 3 to 1)) {
            for ((child, suits) in listOf(1, 2, 4).withIndex()) {
                val engine = openGame(group, child).get().gameFragment().getEngine() as SpiderGameEngine
                assertEquals(suits, engine.getSuitCount())
                assertEquals(decks, engine.getDeckCount())
            }
        }
    }

    @Test
    fun menuRatesShowsTheLegalPagesAndOffersTheAdFreeVersion() {
        val selection = shadowOf(start(GameSelectionActivity::class.java))
        // The ad-free item must be visible before it can be clicked at the end of the test.
        assertTrue(selection.optionsMenu.findItem(R.id.action_no_ads).isVisible)

        selection.clickMenuItem(R.id.action_rate)
        assertEquals(str(R.string.marketUrl), nextStarted()!!.dataString)
        for ((item, text) in listOf(R.id.action_privacy_policy to R.string.legal_privacy_text,
                R.id.action_credits to R.string.legal_credits_text)) {
            selection.clickMenuItem(item)
            // Each legal menu item sends an intent, and starting LegaleseActivity from that intent
            // must show the matching legal text.
            val page = start(LegaleseActivity::class.java, nextStarted())
            assertEquals(str(text), page.findViewById<TextView>(R.id.legal_text).text.toString())
        }
        selection.clickMenuItem(R.id.action_no_ads)
        assertEquals("market://details?id=example.solitaire.adfree", nextStarted()!!.dataString)
    }
}
