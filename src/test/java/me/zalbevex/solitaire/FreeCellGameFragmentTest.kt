/*
 * Plays FreeCell through the real GameActivity under Robolectric and checks the board, the engine,
 * the stored preferences and the Play Games achievements together. start writes the game type, the
 * auto-move option and an optional saved game into preferences before building the activity.
 * awaitDeal then polls until the fragment has dealt and its handler is ready. Positions come from
 * save, which lays out the same text the engine reads. Interactions are real touch events on card
 * views, each followed by enough idle time for the animations to end. Each pile's views are
 * compared with the engine's cards by content description.
 */
package me.zalbevex.solitaire

import android.content.Context
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.GridLayout
import android.widget.TextView
import me.zalbevex.gameutils.Card
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/** FreeCell through GameActivity, started as the game selection starts it. */
@RunWith(RobolectricTestRunner::class)
class FreeCellGameFragmentTest {

    /**
     * Both fields are replaced on every start and after a recreation, so the helpers always reach
     * the latest activity.
     */
    private lateinit var controller: ActivityController<GameActivity>
    private lateinit var fragment: FreeCellGameFragment

    /** Starts the game screen; [saved] is an engine save restored as a dealt game. */
    private fun start(saved: String? = null, autoMove: Boolean = false, moves: Int = 3) {
        // commit writes the values synchronously, before setup lets the activity read them.
        prefs.edit()
            .putString(app.getString(R.string.pref_key_game_type), app.getString(R.string.freecell_mode))
            .putBoolean(app.getString(R.string.key_automove_option), autoMove)
            .commit()
        if (saved != null) {
            // Shaped like a save written by the app: the current save version, the engine text,
            // the dealt flag, 100 s elapsed and the given move count.
            app.getSharedPreferences(app.getString(R.string.currentGameSharedPreferenceName), Context.MODE_PRIVATE).edit()
                .putInt(app.getString(R.string.version_key), app.resources.getInteger(R.integer.game_save_version))
                .putString(app.getString(R.string.game_engine_key), saved)
                .putBoolean(app.getString(R.string.cards_dealt_key), true)
                .putInt(app.getString(R.string.time_elapsed_key), 100)
                .putInt(app.getString(R.string.game_moves_key), moves)
                .commit()
        }
        controller = Robolectric.buildActivity(GameActivity::class.java).setup()
        awaitDeal()
    }

    /** Waits until the game screen is ready and dealt (sounds give up loading after 10 s). */
    private fun awaitDeal() {
        fragment = controller.get().gameFragment() as FreeCellGameFragment
        // Polls at most 60 rounds of 500 ms (30 s of looper time), idling only while the deal or
        // the handler is not ready.
        repeat(60) { if (!fragment.cardsDealt || fragment.gameHandler?.isReady() != true) idle(500) }
        idle(500)
    }

    /**
     * Read through the fragment on every use, so it follows a fresh deal or a recreation.
     */
    private val engine get() = fragment.getEngine() as FreeCellGameEngine

    private fun count(pile: Int) = engine.cardCount(CardPosition(pile, 0, false))

    /**
     * The card views stacked on a pile; throws if the fragment has no such pile.
     */
    private fun views(pile: Int) = fragment.getPile(pile)!!.upCards

    /** Every pile's views show the engine's cards, in order. */
    private fun assertBoardShowsEngine() {
        // Piles -4 to -1 are foundations, 0 to 7 columns and 8 to 11 free cells: 16 in all.
        for (pile in -4..11) {
            assertEquals((0 until count(pile)).map { engine.getCard(CardPosition(pile, it, false)).toString() },
                views(pile).map { it.contentDescription })
        }
    }

    private fun save(tableau: List<List<Card>>, foundations: List<List<Card>>): String {
        val sb = StringBuilder("3.0.")
        foundations.forEach { sb.append(SolitairePile(it).serialize()) }
        repeat(4) { sb.append(SolitairePile(emptyList()).serialize()) }
        for (i in 0..7) sb.append(SolitairePile(tableau.getOrElse(i) { emptyList() }).serialize())
        return sb.toString()
    }

    /**
     * Ranks 1 to upTo of one suit, in the order a foundation holds them.
     */
    private fun suit(suit: Int, upTo: Int) = (1..upTo).map { Card(it, suit) }

    /** Hearts and spades up to 10 on the foundations; J♥ on K♥, Q♠ on K♠, Q♥ alone, J♠ alone. */
    private fun openPosition() = save(
        listOf(listOf(Card(13, 0), Card(11, 0)), listOf(Card(13, 3), Card(12, 3)), listOf(Card(12, 0)), listOf(Card(11, 3))),
        listOf(suit(0, 10), suit(1, 13), suit(2, 13), suit(3, 10)))

    private fun touch(v: View, action: Int, x: Float, y: Float, down: Long) {
        // Each call sends one MotionEvent. All events of a gesture share the same down time, so
        // they read as one touch.
        v.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, x, y, 0))
    }

    private fun screen(v: View): IntArray = IntArray(2).also { v.getLocationOnScreen(it) }

    /** Drags [card] onto [target] (both on screen) and lets the animations end. */
    private fun drag(card: View, target: View) {
        val from = screen(card)
        val to = screen(target)
        val down = SystemClock.uptimeMillis()
        // Down near the card's corner, a move whose coordinates are the screen offset between the
        // two views, then up over the target's corner.
        touch(card, MotionEvent.ACTION_DOWN, from[0] + 2f, from[1] + 2f, down)
        touch(card, MotionEvent.ACTION_MOVE, (to[0] - from[0]).toFloat(), (to[1] - from[1]).toFloat(), down)
        touch(card, MotionEvent.ACTION_UP, to[0] + 2f, to[1] + 2f, down)
        // 1000 ms lets the move animation, or the return animation, finish.
        idle(1000)
    }

    private fun tap(card: View) {
        val down = SystemClock.uptimeMillis()
        // A down and an up at the same point, with no move in between, count as a tap.
        touch(card, MotionEvent.ACTION_DOWN, 1f, 1f, down)
        touch(card, MotionEvent.ACTION_UP, 1f, 1f, down)
        idle(1000)
    }

    private fun click(id: Int) {
        fragment.requireView().findViewById<View>(id).performClick()
        idle(1000)
    }

    @Test
    fun theDealShowsTheEngineCardsOfItsGameNumber() {
        start()
        val board = fragment.requireView().findViewById<GridLayout>(R.id.pile_container)
        val cards = (0 until board.childCount).map { board.getChildAt(it) }.filterIsInstance<CardImageView>()
        // All 52 cards are views in the pile grid, and none is left shifted vertically.
        assertEquals(52, cards.size)
        for (pile in 0..7) {
            // Even columns get 7 cards and odd ones 6, as in the engine test.
            assertEquals(7 - pile % 2, views(pile).size)
            views(pile).forEachIndexed { i, v ->
                assertEquals(engine.getCard(CardPosition(pile, i, false)).toString(), v.contentDescription)
                assertEquals(0f, v.translationY, 0f)
            }
        }
        // A new engine dealt from the shown seed produces the same text, so the deal depends on
        // the seed alone.
        val replay = FreeCellGameEngine()
        replay.setSeed(engine.seed)
        replay.restartGame()
        assertEquals(replay.serialize(), engine.serialize())
    }

    @Test
    fun aDraggedRunMovesOnceAndARefusedDropReturns() {
        start(openPosition())
        val jack = views(0)[1]
        drag(jack, views(2)[0])  // J♥ onto Q♥: refused
        assertEquals(2, count(0))
        // The refused card returns as the same view in its place, and no engine move was recorded.
        assertSame(jack, views(0)[1])
        assertFalse(engine.undo())
        drag(jack, views(1)[1])  // J♥ onto Q♠: taken
        assertEquals(listOf(1, 3), listOf(count(0), count(1)))
        assertEquals(listOf(1, 3), listOf(views(0).size, views(1).size))
        // The dragged view itself moves onto column 1; no new view replaces it.
        assertSame(jack, views(1)[2])
        assertEquals(engine.getCard(CardPosition(1, 2, false)).toString(), jack.contentDescription)
        engine.performNextAction()
        assertFalse("one move, one engine action", engine.undo())
    }

    @Test
    fun aTapSendsACardToItsFoundationAndUndoBringsItBack() {
        start(openPosition())
        tap(views(2)[0])  // Q♥: hearts wait for the jack
        assertEquals(1, count(2))
        val jack = views(3)[0]
        tap(jack)  // J♠ onto the spades
        assertEquals(0, count(3))
        // Foundation -4 goes from 10 to 11 cards, with the tapped view on top.
        assertEquals(11, count(-4))
        assertSame(jack, fragment.getPile(-4)!!.upCards.last())
        // Undo brings J♠ back as the same view and leaves the foundation's new top view visible.
        click(R.id.undo_button)
        assertEquals(listOf(1, 10), listOf(count(3), count(-4)))
        assertSame(jack, views(3)[0])
        assertEquals(View.VISIBLE, fragment.getPile(-4)!!.upCards.last().visibility)
        // Moves read 5: the saved 3, one for the tap and one for the undo. The refused Q♥ tap adds
        // nothing.
        assertEquals("5", fragment.requireView().findViewById<TextView>(R.id.moves_text).text.toString())
        val stats = app.getSharedPreferences(app.getString(R.string.sharedPreferencesName), Context.MODE_PRIVATE)
        // The undo is counted in the statistics preferences.
        assertEquals(1, stats.getInt(app.getString(R.string.statsUndosKey), 0))
    }

    @Test
    fun aHintLightsTheCardThenFlashesWhereItGoes() {
        start(openPosition())
        // No idle follows the click, so the first highlight can be read at once.
        fragment.requireView().findViewById<View>(R.id.hint_button).performClick()
        val source = fragment.highlightView as CardImageView
        assertSame(source, fragment.getCardForPosition(fragment.cardPositions[0]))
        assertNotNull(source.colorFilter)
        // After 700 ms the highlight has passed from the source card to the card at
        // cardPositions[1].
        idle(700)
        val target = fragment.highlightView!!
        assertSame(target, fragment.getCardForPosition(fragment.cardPositions[1]))
        assertNotNull(target.colorFilter)
        assertTrue(engine.canMove(fragment.cardPositions[0].index, fragment.cardPositions[0].pile, fragment.cardPositions[1].pile))
        // 500 ms later the highlight and the target's colour filter are both gone.
        idle(500)
        assertNull(fragment.highlightView)
        assertNull(target.colorFilter)
        // A hint costs a move, so the saved 3 become 4.
        assertEquals(4, fragment.moveCount)
        val stats = app.getSharedPreferences(app.getString(R.string.sharedPreferencesName), Context.MODE_PRIVATE)
        assertEquals(1, stats.getInt(app.getString(R.string.statsHintsKey), 0))
    }

    @Test
    fun newGameDealsAnotherNumberAfterTheInterstitial() {
        start(openPosition())
        click(R.id.new_game_button)
        assertTrue("the new game waits for the interstitial", controller.get().isNewGamePending())
        closeInterstitial()
        controller.pause().resume()  // the interstitial's activity covered the game screen
        // Ten idles of 500 ms give the new deal 5 s.
        repeat(10) { idle(500) }
        assertFalse(controller.get().isNewGamePending())
        assertTrue(engine.seed != 3L)
        // Moves and time both restart at zero.
        assertEquals(listOf(0, 0), listOf(fragment.moveCount, fragment.elapsedSeconds))
        assertEquals((0..7).map { 7 - it % 2 }, (0..7).map { views(it).size })
        // Column 5 is odd and holds 6 cards; its top, at index 5, matches the engine.
        assertEquals(engine.getCard(CardPosition(5, 5, false)).toString(), views(5)[5].contentDescription)
    }

    @Test
    fun pausingDuringAMoveEndsItsAnimationsAndKeepsTheMove() {
        start(openPosition())
        val down = SystemClock.uptimeMillis()
        // With no idle after the tap, the foundation animation is still running when the pause
        // comes.
        touch(views(3)[0], MotionEvent.ACTION_DOWN, 1f, 1f, down)
        touch(views(3)[0], MotionEvent.ACTION_UP, 1f, 1f, down)
        assertTrue(fragment.hasRunningAnimations)
        // Pausing ends the animations but keeps the move: J♠ has reached the foundation, and the
        // save written on pause matches the engine.
        controller.pause()
        assertFalse(fragment.hasRunningAnimations)
        assertEquals(listOf(0, 11), listOf(count(3), count(-4)))
        assertEquals(listOf(0, 11), listOf(views(3).size, fragment.getPile(-4)!!.upCards.size))
        val saved = app.getSharedPreferences(app.getString(R.string.currentGameSharedPreferenceName), Context.MODE_PRIVATE)
        assertEquals(engine.serialize(), saved.getString(app.getString(R.string.game_engine_key), null))
    }

    @Test
    fun theMoreDialogRestartsTheGameOrPlaysAGameNumber() {
        start(openPosition())
        val game = controller.get()
        // Item 0 restarts the current deal, seed 3. Item 1 opens the game-number dialog, where
        // 12345 is entered as a game code.
        for ((item, seed) in listOf(0 to 3L, 1 to 12345L)) {
            game.tap(R.id.more_button)
            game.chooseMore(moreItem(item))
            if (item == 1) {
                val number = game.dialog("gameNumber")!!.requireView()
                // The number is typed in the form Utils.formatGameCode gives it, and the left
                // button confirms it.
                number.findViewById<EditText>(R.id.game_number_edittext).setText(Utils.formatGameCode(seed))
                number.findViewById<View>(R.id.btn_dialog_action_left).performClick()
            }
            // Either way the interstitial comes first, and the screen is paused and resumed as
            // when it is covered.
            closeInterstitial()
            controller.pause().resume()
            repeat(10) { idle(500) }
            val dealt = FreeCellGameEngine()
            dealt.setSeed(seed)
            dealt.restartGame()
            // The board must match a new engine dealt from the seed, with moves and time back at
            // zero.
            assertEquals(dealt.serialize(), engine.serialize())
            assertEquals(listOf(0, 0), listOf(fragment.moveCount, fragment.elapsedSeconds))
            assertBoardShowsEngine()
        }
    }

    @Test
    fun autoMoveFollowsAMoveWhenItIsOnAndUndoTakesItBackFirst() {
        // Q♠ alone, Q♥ on K♠, K♥ on J♥, J♠ alone: after J♠ only Q♠ can go home.
        start(save(listOf(listOf(Card(12, 3)), listOf(Card(13, 3), Card(12, 0)), listOf(Card(11, 0), Card(13, 0)), listOf(Card(11, 3))),
            listOf(suit(0, 10), suit(1, 13), suit(2, 13), suit(3, 10))), autoMove = true)
        val queen = views(0)[0]
        // Tapping J♠ sends it home, and auto-move then sends Q♠ from column 0. Spades reach 12 and
        // moves go from 3 to 5.
        tap(views(3)[0])
        assertEquals(listOf(0, 0, 12), listOf(count(3), count(0), count(-4)))
        assertEquals(5, fragment.moveCount)
        click(R.id.undo_button)
        // The queen comes back first, and auto-move leaves her there.
        assertEquals(listOf(0, 1, 11), listOf(count(3), count(0), count(-4)))
        assertSame(queen, views(0)[0])
        // The second undo takes J♠ back, leaving spades at 10.
        click(R.id.undo_button)
        assertEquals(listOf(1, 1, 10), listOf(count(3), count(0), count(-4)))
        assertBoardShowsEngine()
    }

    @Test
    fun theGameInProgressSurvivesARotationAndTheProcessEnding() {
        start(openPosition())
        // J♠ goes home and the move count rises from 3 to 4.
        tap(views(3)[0])
        val played = engine.serialize()
        fun assertGameKept() {
            awaitDeal()
            // No LoadingFragment is left once the game is ready again.
            assertNull(controller.get().supportFragmentManager.findFragmentByTag("LoadingFragment"))
            assertEquals(played, engine.serialize())
            assertEquals(4, fragment.moveCount)
            assertBoardShowsEngine()
            // The clock goes on from the saved time.
            val seconds = fragment.elapsedSeconds
            // 3 s of looper time must add at least 2 s to the clock. The time text pads minutes
            // and seconds to two digits, so 125 s reads 02:05.
            idle(3000)
            assertTrue(fragment.elapsedSeconds >= seconds + 2)
            assertEquals(String.format("%02d:%02d", fragment.elapsedSeconds / 60, fragment.elapsedSeconds % 60),
                fragment.requireView().findViewById<TextView>(R.id.time_text).text.toString())
        }
        // Switches to landscape and recreates the activity within the same controller.
        RuntimeEnvironment.setQualifiers("+land")
        controller.recreate()
        assertGameKept()
        // The process ends: the next start reads the save written on pause.
        controller.pause().stop().destroy()
        // A new activity on the same application reads the save written on pause.
        controller = Robolectric.buildActivity(GameActivity::class.java).setup()
        assertGameKept()
    }

    @Test
    fun theLastCardWinsAndRecordsTheGame() {
        // Hearts up to the queen are home, so only K♥ remains (12 + 13 × 3 = 51 cards home), and
        // the saved move count is 60.
        start(save(listOf(listOf(Card(13, 0))), listOf(suit(0, 12), suit(1, 13), suit(2, 13), suit(3, 13))), moves = 60)
        // Signs in before the win so the achievements go to an account.
        controller.get().signIn("freecell@example.com")
        // Marks the sound samples loaded so the cheer can play.
        val pool = loadedSounds()
        val added = ArrayList<View>()
        (fragment.requireView() as ViewGroup).setOnHierarchyChangeListener(object : ViewGroup.OnHierarchyChangeListener {
            override fun onChildViewAdded(parent: View, child: View) { added.add(child) }
            override fun onChildViewRemoved(parent: View, child: View) {}
        })
        tap(views(0)[0])
        assertTrue(engine.isWon())
        val stats = app.getSharedPreferences(app.getString(R.string.sharedPreferencesName), Context.MODE_PRIVATE)
        assertEquals(1, stats.getInt(app.getString(R.string.pref_freecell_total_games), 0))
        // Best moves is 61: the saved 60 plus the winning tap.
        assertEquals(61, stats.getInt(app.getString(R.string.pref_freecell_best_moves), 0))
        assertEquals("the win counts towards the total wins", 1, GameActivity.sumWinStats(app))
        assertNotNull(controller.get().dialog("VictoryDialogFragment"))
        assertTrue(fragment.isFireworkRunning)
        assertTrue("a burst of particles crossed the board and faded",
            added.any { it.layoutParams.width == ViewGroup.LayoutParams.MATCH_PARENT && it.parent == null })
        assertTrue("applause", shadowOf(pool).wasResourcePlayed(R.raw.cheer))
        assertTrue(controller.get().hasAchievements(R.string.achievement_first_win, R.string.achievement_dedicated))
        // A new game after the win does not count the won game again.
        click(R.id.new_game_button)
        closeInterstitial()
        controller.pause().resume()
        // The total stays at 1 after the new game.
        assertEquals(1, stats.getInt(app.getString(R.string.pref_freecell_total_games), 0))
    }

    @Test
    fun twoWinsInARowSetTheWinCountAchievementsToTwo() {
        // Each round builds a new activity on the saved one-card position and wins it with a tap,
        // under the same account.
        repeat(2) {
            start(save(listOf(listOf(Card(13, 0))), listOf(suit(0, 12), suit(1, 13), suit(2, 13), suit(3, 13))), moves = 60)
            controller.get().signIn("freecell@example.com")
            tap(views(0)[0])
        }
        // Two wins give the win-count achievement two steps.
        assertEquals(2, controller.get().achievementSteps(R.string.achievement_thinker))
    }
}
