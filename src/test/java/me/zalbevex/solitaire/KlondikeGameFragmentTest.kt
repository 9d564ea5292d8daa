/*
 * Drives the Klondike screen end to end under Robolectric. Each test writes the mode preferences,
 * and optionally a saved game, the way the game selection does. It then builds GameActivity, idles
 * until the board is dealt, and acts through real clicks and touch events, checking the
 * KlondikeGameEngine and the card views against each other. start must run first in every test,
 * since it assigns controller and returns the fragment that the other helpers take. Every action
 * is followed by an idle, so timers and animations have run before the assertions read state.
 */
package me.zalbevex.solitaire

import android.content.Context
import android.content.Intent
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import me.zalbevex.gameutils.Card
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config

/**
 * The Klondike screen as GameActivity runs it in Klondike mode, chosen the way
 * GameSelectionActivity chooses it.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class KlondikeGameFragmentTest {
    /**
     * Assigned by start and replaced on every call, so a test that calls start twice drives the
     * newest activity; recreate, pause, stop and destroy all go through it.
     */
    private lateinit var controller: ActivityController<GameActivity>

    /** Starts GameActivity in Klondike mode, with the given game saved when there is one. */
    private fun start(drawThree: Boolean = false, restocks: String = "-1", saved: KlondikeGameEngine? = null,
                      seconds: Int = 0, moves: Int = 0, autoMove: Boolean = false): KlondikeGameFragment {
        // commit rather than apply, so the values are written before setup lets the activity read
        // them; the restock limit is stored as a string.
        prefs.edit()
                .putString(app.getString(R.string.pref_key_game_type), app.getString(R.string.game_klondike))
                .putBoolean(app.getString(R.string.draw_three_key), drawThree)
                .putString(app.getString(R.string.restock_limit_key), restocks)
                .putBoolean(app.getString(R.string.key_automove_option), autoMove)
                .commit()
        // The save goes to a separate preferences file with every game key suffixed "_klondike",
        // and carries the save version declared in the app's resources.
        if (saved != null) {
            app.getSharedPreferences(app.getString(R.string.currentGameSharedPreferenceName), Context.MODE_PRIVATE).edit()
                    .putInt(app.getString(R.string.version_key), app.resources.getInteger(R.integer.game_save_version))
                    .putString(app.getString(R.string.game_engine_key) + "_klondike", saved.serialize())
                    .putBoolean(app.getString(R.string.cards_dealt_key) + "_klondike", true)
                    .putInt(app.getString(R.string.time_elapsed_key) + "_klondike", seconds)
                    .putInt(app.getString(R.string.game_moves_key) + "_klondike", moves)
                    .commit()
        }
        // setup() takes the activity through create, start and resume before the idle below.
        controller = Robolectric.buildActivity(GameActivity::class.java, Intent(Intent.ACTION_RUN)).setup()
        // Sounds and the banner report (or time out), then the board is laid out and dealt.
        idle(15_000)
        // The cast throws ClassCastException if the stored game type did not select Klondike.
        return controller.get().gameFragment() as KlondikeGameFragment
    }

    private fun engine(fragment: KlondikeGameFragment) = fragment.getEngine() as KlondikeGameEngine

    /**
     * Clicks a view in the fragment's layout by id, then idles 2 seconds so the result has landed
     * before the caller asserts.
     */
    private fun click(fragment: KlondikeGameFragment, id: Int) {
        fragment.requireView().findViewById<View>(id).performClick()
        idle(2_000)
    }

    /** The stock is the grid's first cell. */
    private fun drawFromStock(fragment: KlondikeGameFragment) {
        // Reaches the grid through the waste placeholder's parent and clicks the first child that
        // has a click listener; first throws NoSuchElementException if no child has one.
        fragment.wastePileOf()!!.placeholder!!.let { waste ->
            val grid = waste.parent as android.view.ViewGroup
            (0 until grid.childCount).map { grid.getChildAt(it) }.first { it.hasOnClickListeners() }.performClick()
        }
        idle(2_000)
    }

    /**
     * Always dispatches to the card view, 4 pixels right and down from the top-left of at on
     * screen, so the card's own listener sees the whole gesture while the coordinates travel over
     * the target.
     */
    private fun touch(card: View, action: Int, at: View) {
        val location = IntArray(2)
        at.getLocationOnScreen(location)
        val now = SystemClock.uptimeMillis()
        card.dispatchTouchEvent(MotionEvent.obtain(now, now, action, location[0] + 4f, location[1] + 4f, 0))
    }

    /** Drags the card onto the target view, as a finger does. */
    private fun drag(card: View, target: View) {
        touch(card, MotionEvent.ACTION_DOWN, card)
        touch(card, MotionEvent.ACTION_MOVE, target)
        touch(card, MotionEvent.ACTION_UP, target)
        idle(2_000)
    }

    /**
     * Expects min(wasteSize, wasteDrawCount) views, e.g. 1 view after one draw; each view's
     * content description must equal the engine's card at pile -1 with the same index.
     */
    private fun assertWasteShowsEngine(fragment: KlondikeGameFragment) {
        val engine = engine(fragment)
        val waste = fragment.wastePileOf()!!
        assertEquals(minOf(engine.wasteSize, engine.wasteDrawCount), waste.size())
        for (i in 0 until waste.size()) {
            assertEquals(engine.getCard(CardPosition(-1, i, false)).toString(), waste.getUpCardAt(i).contentDescription)
        }
    }

    /** A deal with a move from one tableau column onto another, and that move. */
    private fun dealWithTableauMove(): Pair<KlondikeGameEngine, Array<CardPosition>> {
        // Tries game numbers 1 to 500 in order and returns the first deal whose tableau hint has
        // both source and target at pile 0 or above, so the move runs between two columns.
        for (number in 1L..500L) {
            val engine = KlondikeGameEngine()
            engine.startGame(number, false, -1)
            val hint = arrayOf(CardPosition(), CardPosition())
            if (engine.findTableauHint(hint) && hint[0].pile >= 0 && hint[1].pile >= 0) {
                return engine to hint
            }
        }
        // Fails the test rather than hand back a deal with no such move.
        error("no deal with a tableau move")
    }

    @Test
    fun dealsSevenColumnsFaceDownButTheirTopCard() {
        val fragment = start()
        val engine = engine(fragment)
        assertTrue(fragment.cardsDealt)
        // 52 cards less the 1 + 2 + … + 7 = 28 on the columns leaves 24 in the stock.
        assertEquals(24, engine.getStockSize())
        // Column n holds n face-down cards under one face-up card, which sits unshifted and shows
        // the engine's top card.
        for (pile in 0..6) {
            val views = fragment.getPile(pile)!!
            assertEquals(pile, views.downSize())
            assertEquals(1, views.upSize())
            for (i in 0 until pile) {
                assertEquals("Card Back", views.getDownCardAt(i).contentDescription)
            }
            val top = views.getUpCardAt(0)
            assertEquals(View.VISIBLE, top.visibility)
            assertEquals(0f, top.translationY)
            assertEquals(engine.getCard(CardPosition(pile, 0, false)).toString(), top.contentDescription)
        }
        assertEquals(0, fragment.wastePileOf()!!.size())
    }

    @Test
    fun drawOneShowsTheDrawnCardAndCountsAMove() {
        val fragment = start()
        drawFromStock(fragment)
        val engine = engine(fragment)
        assertEquals(1, engine.wasteSize)
        assertEquals(23, engine.getStockSize())
        // A draw counts as one move.
        assertEquals(1, fragment.moveCount)
        assertWasteShowsEngine(fragment)
        drawFromStock(fragment)
        assertEquals(2, engine.wasteSize)
        assertWasteShowsEngine(fragment)
        // The first draw started the clock.
        assertTrue(fragment.elapsedSeconds >= 3)
    }

    @Test
    fun drawThreeShowsTheLastThreeCards() {
        val fragment = start(drawThree = true)
        val engine = engine(fragment)
        drawFromStock(fragment)
        // One draw takes three cards: 24 − 3 = 21.
        assertEquals(21, engine.getStockSize())
        assertWasteShowsEngine(fragment)
        drawFromStock(fragment)
        // Six cards are in the waste, yet the view check expects only min(6, wasteDrawCount) of
        // them.
        assertEquals(6, engine.wasteSize)
        assertWasteShowsEngine(fragment)
    }

    @Test
    fun restockTurnsTheWasteOverUpToTheLimit() {
        val fragment = start(drawThree = true, restocks = "1")
        val engine = engine(fragment)
        // Eight draws of three take all 24 cards.
        repeat(8) { drawFromStock(fragment) }
        assertEquals(0, engine.getStockSize())
        // The empty stock turns the waste over and draws again.
        drawFromStock(fragment)
        assertEquals(1, engine.restockCount)
        // The 24 cards go back to the stock and three are drawn at once, leaving 21.
        assertEquals(21, engine.getStockSize())
        assertWasteShowsEngine(fragment)
        // Undone, the draw and the restock go back.
        click(fragment, R.id.btn_undo)
        assertEquals(0, engine.restockCount)
        assertEquals(24, engine.wasteSize)
        assertWasteShowsEngine(fragment)
        // The first of these draws restocks again (24 → 21) and the other seven empty the stock,
        // so restockCount now equals the limit of 1.
        repeat(8) { drawFromStock(fragment) }
        // The limit is reached: the stock stays empty.
        val moves = fragment.moveCount
        drawFromStock(fragment)
        assertEquals(0, engine.getStockSize())
        assertEquals(24, engine.wasteSize)
        // A refused draw does not count as a move.
        assertEquals(moves, fragment.moveCount)
        assertWasteShowsEngine(fragment)
    }

    @Test
    fun aLegalDropMovesTheCardsAndAnIllegalOneIsRefused() {
        // The saved deal starts untouched, so column n still has n face-down cards; the downSize
        // checks below rely on that.
        val (saved, hint) = dealWithTableauMove()
        val fragment = start(saved = saved)
        val engine = engine(fragment)
        val from = fragment.getPile(hint[0].pile)!!
        val card = from.getUpCardAt(0)
        // Refused: back onto a column that does not take it, with no move counted.
        val wrong = (0..6).first { it != hint[0].pile && !engine.canMove(0, hint[0].pile, it) }
        val before = engine.serialize()
        drag(card, fragment.getPile(wrong)!!.topCard!!)
        // Comparing serialized text checks the whole engine, not only the two columns.
        assertEquals(before, engine.serialize())
        assertEquals(0, fragment.moveCount)
        // Zero translation and membership in the source's up cards show the view was sent back.
        assertEquals(0f, card.translationX)
        assertTrue(from.upCards.contains(card))
        // Accepted: onto the hinted column; a card turns up where it came from.
        val moved = engine.getCard(CardPosition(hint[0].pile, 0, false))
        val to = fragment.getPile(hint[1].pile)!!
        drag(card, to.topCard!!)
        // The moved card now sits one index above the hinted target card, at hint[1].index + 1.
        assertEquals(moved, engine.getCard(CardPosition(hint[1].pile, hint[1].index + 1, false)))
        assertEquals(1, fragment.moveCount)
        assertTrue(to.upCards.contains(card))
        // Turning up a card leaves the source with one face-down card fewer, e.g. pile 3 goes from
        // 3 to 2.
        assertEquals(hint[0].pile - 1, from.downSize())
        assertEquals(engine.getCard(CardPosition(hint[0].pile, 0, false)).toString(), from.topCard!!.contentDescription)
        // Undone, the card comes back and the one it revealed turns face down again.
        click(fragment, R.id.btn_undo)
        assertEquals(before, engine.serialize())
        assertEquals(hint[0].pile, from.downSize())
        // The source holds exactly the dragged view again, showing the card it showed before the
        // move.
        assertEquals(listOf(card), from.upCards)
        assertEquals(moved.toString(), card.contentDescription)
    }

    @Test
    fun undoPutsTheDrawnCardBack() {
        val fragment = start()
        val engine = engine(fragment)
        drawFromStock(fragment)
        click(fragment, R.id.btn_undo)
        assertEquals(0, engine.wasteSize)
        assertEquals(24, engine.getStockSize())
        assertEquals(0, fragment.wastePileOf()!!.size())
        // The draw and the undo each count, so the counter reads 2 rather than going back to 0.
        assertEquals(2, fragment.moveCount)
        assertTrue(fragment.usedUndoOrHint)
    }

    @Test
    fun hintHighlightsTheCardThatCanMove() {
        val (saved, hint) = dealWithTableauMove()
        val fragment = start(saved = saved)
        // The highlight is read right after the click, with no idle, while the hint is still
        // showing.
        fragment.requireView().findViewById<View>(R.id.btn_help).performClick()
        val source = fragment.getPile(hint[0].pile)!!.getUpCardAt(0)
        assertEquals(source, fragment.highlightView)
        assertNotNull(source.colorFilter)
        // A hint counts as one move.
        assertEquals(1, fragment.moveCount)
    }

    @Test
    fun newGameDealsAnotherNumberOnceTheInterstitialCloses() {
        var fragment = start()
        drawFromStock(fragment)
        val seed = engine(fragment).seed
        // Classic style off: the new game shows its face-down cards.
        prefs.edit().putBoolean(app.getString(R.string.preference_reveal_all_cards_key), false).commit()
        click(fragment, R.id.btn_new_game)
        // The interstitial covers the game screen, then closes.
        controller.pause()
        closeInterstitial()
        controller.resume()
        idle(2_000)
        // The fragment is looked up again after the resume instead of reusing the earlier
        // reference.
        fragment = controller.get().gameFragment() as KlondikeGameFragment
        assertNotEquals(seed, engine(fragment).seed)
        assertEquals(24, engine(fragment).getStockSize())
        assertEquals(0, fragment.moveCount)
        assertEquals(0, fragment.wastePileOf()!!.size())
        // Column 6 has six face-down cards; with the reveal preference off, the first of them must
        // be described as covered.
        assertEquals(View.VISIBLE, fragment.getPile(6)!!.topCard!!.visibility)
        assertTrue(fragment.getPile(6)!!.getDownCardAt(0).contentDescription.startsWith("Covered"))
        CardImageView.setReveal(false)
    }

    @Test
    fun theGameSurvivesRecreationAndALaterStart() {
        var fragment = start(drawThree = true)
        drawFromStock(fragment)
        drawFromStock(fragment)
        // After two draws of three, both the saved text and the move count of 2 must survive a
        // recreate and a full restart.
        val saved = engine(fragment).serialize()
        controller.recreate()
        idle(15_000)
        fragment = controller.get().gameFragment() as KlondikeGameFragment
        assertEquals(saved, engine(fragment).serialize())
        assertEquals(2, fragment.moveCount)
        assertWasteShowsEngine(fragment)
        // The process is gone: the game comes back from the preferences, in its own draw mode.
        controller.pause().stop().destroy()
        // start() uses the default draw-one preference; the waste check still passes because it
        // reads wasteDrawCount from the restored engine, which keeps the saved game's draw mode.
        fragment = start()
        assertEquals(saved, engine(fragment).serialize())
        assertEquals(2, fragment.moveCount)
        assertWasteShowsEngine(fragment)
    }

    @Test
    fun turnedToLandscapeTheSameGameIsLaidOutInsideTheBoardAndPlays() {
        var fragment = start()
        drawFromStock(fragment)
        val saved = engine(fragment).serialize()
        // Adds the landscape qualifier to the w360dp-h640dp-xhdpi configuration for the rest of
        // this test; the recreate then lays out the same game again.
        RuntimeEnvironment.setQualifiers("+land")
        controller.recreate()
        idle(15_000)
        fragment = controller.get().gameFragment() as KlondikeGameFragment
        assertEquals(saved, engine(fragment).serialize())
        assertEquals(1, fragment.moveCount)
        val board = fragment.requireView().findViewById<View>(R.id.game_board)
        for (pile in 0..6) {
            val card = fragment.getPile(pile)!!.topCard!!
            // Each column's top card must have a real size and end inside the board's width and
            // height.
            assertTrue("pile $pile", card.width > 0 && card.height > 0 && card.right <= board.width && card.bottom <= board.height)
        }
        drawFromStock(fragment)
        assertEquals(2, fragment.moveCount)
        assertWasteShowsEngine(fragment)
    }

    /**
     * Serialized text of one pile, used to build saves by hand.
     */
    private fun pile(cards: List<Card>) = SolitairePile(cards).serialize()

    /**
     * Down and up at the same point; it idles 4 seconds rather than the 2 a drag waits.
     */
    private fun tap(card: View) {
        touch(card, MotionEvent.ACTION_DOWN, card)
        touch(card, MotionEvent.ACTION_UP, card)
        idle(4_000)
    }

    @Test
    fun undoTakesBackAnAutoMoveAndAutoMoveLeavesTheCardThere() {
        // Spades up to the nine are home; the ten on column 1, the jack on column 0, the king
        // over the face-down queen on column 2.
        val foundations = (0..3).joinToString("") { suit -> pile((1..(if (suit == 3) 9 else 13)).map { Card(it, suit) }) }
        // Foundations hold 13 cards for suits 0 to 2 and 9 for suit 3; the rest of the save is
        // serialized pile text, with the second constructor argument passed as null.
        val saved = KlondikeGameEngine("f.7.-1.0.0." + foundations + "0." + pile(listOf(Card(11, 3))) + "0." +
                pile(listOf(Card(10, 3))) + pile(listOf(Card(12, 3))) + pile(listOf(Card(13, 3))) + "0.0.".repeat(4) + "0.0.", null)
        val fragment = start(saved = saved, autoMove = true)
        val engine = engine(fragment)
        tap(fragment.getPile(1)!!.topCard!!)
        // Tapping the ten sends it home (count 10), and the auto-move follows with the jack from
        // column 0 (count 11); pile -5 is read here as the spades foundation.
        assertEquals(11, engine.cardCount(CardPosition(-5, 0, false)))
        click(fragment, R.id.btn_undo)
        // Undo takes back only the auto-move: the count drops to 10 and the jack is back on column
        // 0.
        assertEquals(10, engine.cardCount(CardPosition(-5, 0, false)))
        assertEquals(Card(11, 3).toString(), fragment.getPile(0)!!.topCard!!.contentDescription)
        assertEquals(3, fragment.moveCount)
    }

    @Test
    fun theLastCardsGoHomeByTapAndAutoMoveAndWinWithTheDrawModeStatistics() {
        // Every card on its foundation but the queen of spades, in the waste, and the king of
        // spades, on the first column.
        val foundations = (0..3).joinToString("") { suit -> pile((1..(if (suit == 3) 11 else 13)).map { Card(it, suit) }) }
        // Suits 0 to 2 are complete and suit 3 stops at the jack, so the queen and king are the
        // only cards still in play.
        val saved = KlondikeGameEngine("t.7.-1.0.0." + foundations + "0." + pile(listOf(Card(13, 3))) + "0.0.".repeat(6) + "0." +
                pile(listOf(Card(12, 3))), null)
        // Saved with 90 moves and 120 seconds; draw three makes the win count under the draw-three
        // keys.
        val fragment = start(drawThree = true, saved = saved, seconds = 120, moves = 90, autoMove = true)
        controller.get().signIn("klondike@example.com")
        // Tapping the queen in the waste sends it home, and the auto-move then takes the king,
        // which wins the game.
        tap(fragment.wastePileOf()!!.topCard!!)
        assertTrue(engine(fragment).isWon())
        val statistics = app.getSharedPreferences(app.getString(R.string.statistics_key), Context.MODE_PRIVATE)
        val progress = app.getSharedPreferences(app.getString(R.string.settings_prefs), Context.MODE_PRIVATE)
        assertEquals(1, progress.getInt(app.getString(R.string.win_klondike_draw3), 0))
        assertEquals(1, progress.getInt(app.getString(R.string.games_played_klondike_draw3), 0))
        // The draw-one win key stays 0.
        assertEquals(0, progress.getInt(app.getString(R.string.win_klondike_draw1), 0))
        assertEquals(1, statistics.getInt(app.getString(R.string.statistics_klondike_total_games), 0))
        assertEquals(1, statistics.getInt(app.getString(R.string.statistics_klondike_streak_wins), 0))
        // Best moves is 92: the 90 saved moves plus the queen's move and the king's auto-move.
        assertEquals(92, statistics.getInt(app.getString(R.string.statistics_klondike_best_moves), 0))
        assertEquals("one win in all games' total", 1, GameActivity.sumWinStats(app))
        assertNotNull(controller.get().dialog("VictoryDialogFragment"))
        assertTrue(fragment.isFireworkRunning)
        assertTrue(controller.get().hasAchievements(R.string.achievement_first_win, R.string.achievement_dedicated))
    }
}
