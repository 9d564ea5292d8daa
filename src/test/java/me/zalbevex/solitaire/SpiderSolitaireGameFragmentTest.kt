/*
 * Runs the Spider and Spiderette screens inside GameActivity under Robolectric. The tests check
 * that the board follows the SpiderGameEngine after drags, stock clicks, undo, hints, new games,
 * restarts and wins. Each test goes through start, which writes the mode and a one-suit setting,
 * optionally stores a hand-built save, builds the activity and requires the game handler to be
 * ready. Positions come from position as save text. assertViewsMatchEngine is the shared check
 * that every pile's up and down view counts equal the engine's, with no view off the board or
 * displaced.
 */
package me.zalbevex.solitaire

import android.content.Context
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.GridLayout
import android.widget.ImageView
import android.widget.TextView
import me.zalbevex.gameutils.Card
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowToast

/** The Spider and Spiderette screens, reached through GameActivity as the game selection starts them. */
@RunWith(RobolectricTestRunner::class)
class SpiderSolitaireGameFragmentTest {

    /**
     * Both are replaced on every start, so click, the dialogs and the statistics checks always use
     * the latest activity.
     */
    private lateinit var controller: ActivityController<GameActivity>
    private lateinit var activity: GameActivity

    private fun settle(ms: Long = 3000) = idle(ms)

    private fun spades(vararg ranks: Int) = ranks.map { Card(it, 3) }

    private fun pile(cards: List<Card>) = SolitairePile(cards).serialize()

    /**
     * A one-suit game (every card a spade) on 10 piles with 2 decks, or 7 piles with 1 deck; the
     * cards not named go to the stock (an ace last, the card pile 0 is dealt, with [aceDealt]), or
     * to the completed runs when [won].
     */
    private fun position(spiderette: Boolean, visible: List<List<Card>>, hidden: Map<Int, List<Card>> = emptyMap(), won: Boolean = false, aceDealt: Boolean = false): String {
        val piles = if (spiderette) 7 else 10
        val decks = if (spiderette) 1 else 2
        // Four copies of the spade suit per deck: 104 cards for Spider, 52 for Spiderette.
        val rest = (1..decks * 4).flatMap { Card.getSuitCards(3) }.toMutableList()
        (visible.flatten() + hidden.values.flatten()).forEach { rest.remove(it) }
        // Moves one ace to the end of the stock list.
        if (aceDealt) rest.add(rest.removeAt(rest.indexOf(Card(1, 3))))
        // The header carries the pile and deck counts; each pile is then written hidden cards
        // first, visible cards second.
        val sb = StringBuilder("$piles.7.1.$decks.0.")
        for (i in 0 until piles) sb.append(pile(hidden[i] ?: emptyList())).append(pile(visible.getOrElse(i) { emptyList() }))
        // When won, the stock is empty and every card not on the board goes to the final pile.
        sb.append(pile(if (won) emptyList() else rest)).append(pile(if (won) rest else emptyList()))
        return sb.toString()
    }

    // King to two over a face-down five on 0, an ace on 1, nine on 2, eight over a face-down seven
    // on 3, pile 9 empty.
    private val table = position(false, listOf(spades(*(13 downTo 2).toList().toIntArray()), spades(1), spades(9), spades(8),
            spades(10), spades(11), spades(12), spades(7), spades(6)), mapOf(0 to spades(5), 3 to spades(7)))

    /**
     * Only king-to-two on pile 0 and the ace on pile 1 remain; the other 91 cards (7 runs) or 39
     * cards (3 runs) count as completed, so one drag wins.
     */
    private fun nearlyWon(spiderette: Boolean) =
            position(spiderette, listOf(spades(*(13 downTo 2).toList().toIntArray()), spades(1)), won = true)

    /** Saves the mode and suit count as GameSelectionActivity does (and a game, if given), then starts GameActivity. */
    private fun start(spiderette: Boolean = false, save: String? = null, moves: Int = 0): SpiderSolitaireGameFragment {
        // Sound is off, and the suit count "1" matches the single suit every test position uses.
        prefs.edit()
                .putString(str(R.string.pref_key_game_type), str(if (spiderette) R.string.spiderette_mode else R.string.spider_mode))
                .putString(str(if (spiderette) R.string.preference_suits_spiderette_key else R.string.preference_suits_spider_key), "1")
                .putBoolean(str(R.string.sound_key), false)
                .commit()
        if (save != null) {
            // The save sits under a key ending in the suit count "1" and carries the save version
            // from the app's resources.
            app.getSharedPreferences(str(R.string.preference_background_save_key), Context.MODE_PRIVATE).edit()
                    .putInt(str(R.string.preference_save_version_key), app.resources.getInteger(R.integer.save_version))
                    .putString(str(if (spiderette) R.string.preference_save_spiderette_key else R.string.preference_save_spider_key) + "1", save)
                    .putBoolean(str(if (spiderette) R.string.preference_animating_spiderette_key else R.string.preference_animating_spider_key), true)
                    .putInt(str(if (spiderette) R.string.preference_moves_spiderette_key else R.string.preference_moves_spider_key), moves)
                    .putInt(str(if (spiderette) R.string.preference_time_elapsed_spiderette_key else R.string.preference_time_elapsed_spider_key), moves)
                    .commit()
        }
        controller = Robolectric.buildActivity(GameActivity::class.java).setup()
        activity = controller.get()
        settle(15000)
        val fragment = activity.gameFragment() as SpiderSolitaireGameFragment
        // Every test fails here if the game handler is not ready after the 15-second idle.
        assertTrue(fragment.gameHandler!!.isReady())
        return fragment
    }

    private fun engine(fragment: GameFragment) = fragment.getEngine() as SpiderGameEngine

    private fun count(fragment: GameFragment, pile: Int, faceDown: Boolean = false) =
            engine(fragment).cardCount(CardPosition(pile, 0, faceDown))

    /** Every pile shows as many card views, face up and face down, as the engine holds, each on the board in its place. */
    private fun assertViewsMatchEngine(fragment: SpiderSolitaireGameFragment) {
        // A direct parent equal to the grid and zero translation mean no view is left elsewhere or
        // offset from its place.
        val board = fragment.requireView().findViewById<GridLayout>(R.id.grid_layout)
        for (i in 0 until engine(fragment).pileCount) {
            val pile = fragment.getPile(i)!!
            assertEquals("pile $i up", count(fragment, i), pile.upSize())
            assertEquals("pile $i down", count(fragment, i, true), pile.downSize())
            pile.forEach {
                assertEquals(board, it.parent)
                assertEquals(0f, it.translationX)
                assertEquals(0f, it.translationY)
            }
        }
    }

    private fun card(fragment: SpiderSolitaireGameFragment, pile: Int) = fragment.getPile(pile)!!.topCard!!

    /**
     * The down starts 5 pixels inside the card; the move and the up land at the centre of the
     * target, 10 and 20 ms later.
     */
    private fun drag(card: View, target: View) {
        val from = IntArray(2).also { card.getLocationOnScreen(it) }
        val to = IntArray(2).also { target.getLocationOnScreen(it) }
        val x = to[0] + target.width / 2f
        val y = to[1] + target.height / 2f
        val t = SystemClock.uptimeMillis()
        card.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, from[0] + 5f, from[1] + 5f, 0))
        card.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, x, y, 0))
        card.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, x, y, 0))
        settle()
    }

    private fun click(id: Int) {
        activity.findViewById<Button>(id).performClick()
        settle()
    }

    /**
     * The stock is the grid child whose content description equals the content_stock string; first
     * throws if there is none.
     */
    private fun clickStock(fragment: SpiderSolitaireGameFragment) {
        val board = fragment.requireView().findViewById<GridLayout>(R.id.grid_layout)
        (0 until board.childCount).map { board.getChildAt(it) }.first { it.contentDescription == str(R.string.content_stock) }.performClick()
        settle()
    }

    private fun stats() = app.getSharedPreferences(str(R.string.preference_most_recent_score_key), Context.MODE_PRIVATE)

    @Test
    fun theOpeningDealFillsTenPilesAndTheBoardTakesInput() {
        val fragment = start()
        assertTrue(fragment.cardsDealt)
        assertEquals(10, engine(fragment).pileCount)
        // Four piles of 6 and six of 5 make 54 cards.
        assertEquals(listOf(6, 6, 6, 6, 5, 5, 5, 5, 5, 5), (0..9).map { fragment.getPile(it)!!.size() })
        assertViewsMatchEngine(fragment)
        assertFalse(fragment.hasRunningAnimations)
    }

    @Test
    fun aDragTheEngineAcceptsMovesOnceAndUndoTakesItBack() {
        val fragment = start(save = table)
        // The eight from pile 3 goes onto the nine on pile 2.
        drag(card(fragment, 3), card(fragment, 2))
        val move = engine(fragment).nextAction as SpiderGameEngine.MoveAction
        assertEquals(3, move.getSourcePile())
        assertEquals(2, move.getDestPile())
        // Once: the seven turned up on 3 stays there.
        assertEquals(2, count(fragment, 2))
        assertEquals(Card(7, 3), engine(fragment).getCard(CardPosition(3, 0, false)))
        assertEquals(1, fragment.moveCount)
        assertViewsMatchEngine(fragment)

        click(R.id.button_undo)
        // false means nothing is left to undo after the undo button.
        assertFalse(engine(fragment).undo())
        assertEquals(Card(8, 3), engine(fragment).getCard(CardPosition(3, 0, false)))
        assertEquals(1, count(fragment, 3, true))
        // The move and the undo each count.
        assertEquals(2, fragment.moveCount)
        assertViewsMatchEngine(fragment)
    }

    @Test
    fun aDragTheEngineRefusesSendsTheCardBack() {
        val fragment = start(save = table)
        val eight = card(fragment, 3)
        // The eight is refused on the ace: no action is recorded, no move is counted, and the same
        // view returns to pile 3 with no offset.
        drag(eight, card(fragment, 1))
        assertFalse(engine(fragment).undo())
        assertEquals(0, fragment.moveCount)
        assertEquals(eight, card(fragment, 3))
        assertEquals(0f, eight.translationX)
        assertEquals(0f, eight.translationY)
        assertViewsMatchEngine(fragment)
    }

    @Test
    fun aCompletedRunFliesToTheFoundationAndUndoBringsItBack() {
        val fragment = start(save = table)
        // Pile 0's views before the move, kept to check afterwards that all but the first are
        // detached.
        val run = fragment.getPile(0)!!.toList()
        drag(card(fragment, 1), card(fragment, 0))
        assertEquals(1, engine(fragment).completedSuits)
        // The thirteen cards left the board; the face-down five under them is turned up.
        assertTrue(run.drop(1).all { it.parent == null })
        // The five that lay face down under the run is now pile 0's top card, uncovered.
        assertEquals(Card(5, 3), card(fragment, 0).getCard(engine(fragment)))
        assertFalse(card(fragment, 0).isCovered())
        assertViewsMatchEngine(fragment)
        val board = fragment.requireView().findViewById<GridLayout>(R.id.grid_layout)
        // Foundation slots without a tag; the first must show the card-back drawable once a run is
        // completed.
        val foundations = (0 until board.childCount).map { board.getChildAt(it) }
                .filter { it.contentDescription == str(R.string.content_foundation) && it.tag == null }
        assertEquals(fragment.cardBackResId, shadowOf((foundations.first() as ImageView).drawable).createdFromResId)

        click(R.id.button_undo)
        assertEquals(0, engine(fragment).completedSuits)
        // 12 up and 1 down: king to two again, over the face-down five.
        assertEquals(12, count(fragment, 0))
        assertEquals(1, count(fragment, 0, true))
        assertViewsMatchEngine(fragment)
    }

    @Test
    fun aHintShowsTheMoveAndCountsAsAnAssist() {
        val fragment = start(save = table)
        activity.findViewById<Button>(R.id.button_hint).performClick()
        // Read before any idle, while the hint highlight is still on.
        assertTrue(fragment.highlightView is CardImageView)
        assertTrue(fragment.isSelectionActive)
        settle()
        assertEquals(1, fragment.moveCount)
        assertTrue(fragment.usedUndoOrHint)
        // A hint counts as a move, marks the game as assisted and raises the stored undo count to
        // 1; the no-undo win count for suit count 1 stays 0.
        assertEquals(1, stats().getInt(str(R.string.pref_spider_undo_count), 0))
        assertEquals(0, stats().getInt(str(R.string.pref_spider_no_undo_wins) + "1", 0))
        // The source was highlighted, the target flashed, and the hint is over.
        assertNull(fragment.highlightView)
        assertFalse(fragment.isSelectionActive)
        // The hint leaves nothing to undo.
        assertFalse(engine(fragment).undo())
    }

    @Test
    fun theClassicStyleSettingHidesTheFaceDownCardsOrShowsThemInANewGame() {
        // The shared flag as a fresh process leaves it.
        CardImageView.setReveal(true)
        val fragment = start()
        // With the reveal flag set, the first card of pile 0 is described as a card back.
        assertEquals("Card Back", fragment.getPile(0)!!.cardAt(0).contentDescription)

        prefs.edit().putBoolean(str(R.string.preference_reveal_all_cards_key), false).commit()
        click(R.id.button_new_game)
        closeInterstitial()
        controller.pause().resume()
        settle()
        // The preference applies to the new game: the face-down card is now described as covered.
        assertTrue(fragment.getPile(0)!!.cardAt(0).contentDescription.startsWith("Covered"))
    }

    @Test
    fun theGameSavedOnPauseComesBackAfterARecreateAndInANewProcess() {
        // One stock click makes one move, which the moves text must show as "1".
        clickStock(start())
        val game = engine(activity.gameFragment()).serialize()
        controller.recreate()
        activity = controller.get()
        settle(15000)
        // Pass 0 checks the recreated activity, then destroys it and calls start() with no save,
        // so the game must come back from what the app saved; pass 1 checks that new activity.
        for (restart in 0..1) {
            val fragment = activity.gameFragment() as SpiderSolitaireGameFragment
            assertEquals(game, engine(fragment).serialize())
            assertViewsMatchEngine(fragment)
            assertEquals("1", activity.findViewById<TextView>(R.id.moves_text).text)
            assertTrue(fragment.isTimerRunning)
            controller.pause().stop().destroy()
            if (restart == 0) start()
        }
    }

    @Test
    fun moreRestartsTheGameOrDealsTheNumberGiven() {
        val fragment = start()
        clickStock(fragment)
        val seed = engine(fragment).seed
        click(R.id.button_more)
        // Item 0 restarts the same number: the seed is unchanged, the stock is back at 50 and the
        // move count is 0.
        activity.chooseMore(moreItem(0))
        closeInterstitial()
        assertEquals(seed, engine(fragment).seed)
        assertEquals(50, engine(fragment).getStockSize())
        assertEquals(0, fragment.moveCount)

        click(R.id.button_more)
        // Item 1 opens the game-number dialog; the number is typed in the app's code format and
        // confirmed with the left button.
        activity.chooseMore(moreItem(1))
        val number = activity.dialog("gameNumber")!!.requireView()
        number.findViewById<EditText>(R.id.game_number_edittext).setText(Utils.formatGameCode(12345L))
        number.findViewById<View>(R.id.btn_dialog_action_left).performClick()
        settle()
        assertEquals(12345L, engine(fragment).seed)
        assertEquals(50, engine(fragment).getStockSize())
        assertViewsMatchEngine(fragment)
    }

    @Test
    fun aNewGameDealsAnotherNumber() {
        val fragment = start(save = table)
        val seed = engine(fragment).seed
        click(R.id.button_new_game)
        // The interstitial comes first; the new game is dealt when the game screen is back.
        assertEquals(seed, engine(fragment).seed)
        closeInterstitial()
        controller.pause().resume()
        settle()
        assertNotEquals(seed, engine(fragment).seed)
        assertEquals(50, engine(fragment).getStockSize())
        assertTrue(fragment.cardsDealt)
        assertViewsMatchEngine(fragment)
    }

    @Test
    fun theStockDealsARowThatUndoTakesBackAndIsRefusedWhileAPileIsEmpty() {
        val fragment = start()
        clickStock(fragment)
        // One card goes on each of the 10 piles: 50 − 10 = 40, and each pile now has 2 cards face
        // up.
        assertEquals(40, engine(fragment).getStockSize())
        assertEquals(1, fragment.moveCount)
        assertTrue((0..9).all { count(fragment, it) == 2 })
        assertViewsMatchEngine(fragment)

        click(R.id.button_undo)
        assertEquals(50, engine(fragment).getStockSize())
        assertTrue((0..9).all { count(fragment, it) == 1 })
        assertViewsMatchEngine(fragment)

        val blocked = start(save = table)
        // The table position leaves pile 9 empty, so the deal is refused with a toast and the
        // stock of 82 cards (104 less 22 on the board) stays as it was.
        val stock = engine(blocked).getStockSize()
        clickStock(blocked)
        assertEquals(str(R.string.cannot_deal), ShadowToast.getTextOfLatestToast())
        assertEquals(stock, engine(blocked).getStockSize())
    }

    @Test
    fun undoingADealThatCompletedARunPutsTheRunBack() {
        // Pile 0 runs king to two, and piles 1 to 9 hold one card each, ranks 3 to 11; aceDealt
        // puts an ace at the end of the stock, and the deal must complete pile 0's run.
        val fragment = start(save = position(false, listOf(spades(*(13 downTo 2).toList().toIntArray())) +
                (3..11).map { spades(it) }, aceDealt = true))
        clickStock(fragment)
        assertEquals(1, engine(fragment).completedSuits)
        assertViewsMatchEngine(fragment)

        click(R.id.button_undo)
        assertEquals(0, engine(fragment).completedSuits)
        // Undo puts the 12 cards back on pile 0.
        assertEquals(12, count(fragment, 0))
        assertViewsMatchEngine(fragment)
    }

    @Test
    fun aRunDroppedOnTheMiddleOfAnEmptyPileAfterADealMovesThere() {
        // The deal puts a seven on 7 and a five on the six of 9; the run of 9 then goes onto 7.
        val fragment = start(save = position(false, listOf(spades(*(13 downTo 2).toList().toIntArray())) +
                (3..10).map { spades(it) } + listOf(spades(6)), aceDealt = true))
        // After the deal, pile 9's run is dragged by its first view onto pile 7's top card, which
        // empties pile 9; then pile 8's top card is dropped at the centre of pile 9's empty
        // placeholder.
        clickStock(fragment)
        drag(fragment.getPile(9)!!.toList()[0], card(fragment, 7))
        assertEquals(0, count(fragment, 9))
        drag(card(fragment, 8), fragment.getPile(9)!!.placeholder!!)
        assertEquals(1, count(fragment, 9))
        assertViewsMatchEngine(fragment)
    }

    @Test
    fun undoingSpiderettesLastShortDealTakesTheCardsFromTheFirstPiles() {
        val fragment = start(spiderette = true)
        assertEquals(7, engine(fragment).pileCount)
        assertViewsMatchEngine(fragment)
        // 52 − 28 leaves 24 in the stock: three full deals of 7 take 21, and the fourth deals the
        // last 3.
        repeat(4) { clickStock(fragment) }
        assertEquals(0, engine(fragment).getStockSize())
        assertViewsMatchEngine(fragment)

        click(R.id.button_undo)
        // Undo returns the 3 cards of that short deal to the stock.
        assertEquals(3, engine(fragment).getStockSize())
        assertViewsMatchEngine(fragment)
    }

    private fun assertWinRecorded(spiderette: Boolean) {
        // Saved with 100 moves; the winning drag makes 101, the best-moves value checked below.
        val fragment = start(spiderette, nearlyWon(spiderette), moves = 100)
        activity.signIn("spider$spiderette@example.com")
        drag(card(fragment, 1), card(fragment, 0))
        assertTrue(engine(fragment).isWon())
        assertNotNull(activity.dialog("VictoryDialogFragment"))
        assertTrue(fragment.isFireworkRunning)
        // Under the names the statistics dialog reads for this game and suit count.
        val (wins, best) = if (spiderette) R.string.statistics_spiderette_streak_wins to R.string.statistics_spiderette_best_moves
                else R.string.statistics_spider_solitaire_streak_wins to R.string.statistics_spider_solitaire_best_moves
        // The statistics keys end in the suit count "1".
        assertEquals(1, stats().getInt(str(wins) + "1", 0))
        assertEquals(101, stats().getInt(str(best) + "1", 0))
        assertTrue(activity.hasAchievements(R.string.achievement_first_win, R.string.achievement_dedicated))
        // A new game after the win does not count the won game again.
        click(R.id.button_new_game)
        closeInterstitial()
        controller.pause().resume()
        val games = if (spiderette) R.string.statistics_spiderette_total_games else R.string.statistics_spider_solitaire_total_games
        assertEquals(1, stats().getInt(str(games) + "1", 0))
    }

    @Test
    fun winningSpiderShowsTheVictoryDialogAndWritesTheStatistics() = assertWinRecorded(false)

    @Test
    fun twoWinsInARowSetTheWinCountAchievementsToTwo() {
        repeat(2) {
            // Each pass starts a new activity from the same nearly won save, and the two wins must
            // leave the thinker achievement at 2 steps.
            val fragment = start(save = nearlyWon(false), moves = 100)
            activity.signIn("spider@example.com")
            drag(card(fragment, 1), card(fragment, 0))
        }
        assertEquals(2, activity.achievementSteps(R.string.achievement_thinker))
    }

    @Test
    fun winningSpideretteWritesItsOwnStatistics() = assertWinRecorded(true)
}
