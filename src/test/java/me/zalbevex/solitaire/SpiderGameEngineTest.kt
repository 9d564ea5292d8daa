/*
 * Checks SpiderGameEngine on its own, without views. The tests cover dealing from a game number,
 * moves and completed runs, refused deals, hints, wins, undo through undo and finishUndo, and
 * reading saved text back. Most positions are built as save text by position, so each test starts
 * from exact piles and a known stock.
 */
package me.zalbevex.solitaire

import java.text.ParseException
import me.zalbevex.gameutils.Card
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test

class SpiderGameEngineTest {

    private fun pile(cards: List<Card>) = SolitairePile(cards).serialize()

    private fun spades(vararg ranks: Int) = ranks.map { Card(it, 3) }

    /**
     * A one-suit, one-deck game on seven piles (four of each spade); the cards not named go to
     * the stock, an ace on top, unless the waste takes all.
     */
    private fun position(visible: List<List<Card>>, hidden: Map<Int, List<Card>> = emptyMap(), won: Boolean = false): SpiderGameEngine {
        // Four copies of the spade suit give 52 cards; each named card removes one copy, so a rank
        // named twice takes two.
        val rest = (1..4).flatMap { Card.getSuitCards(3) }.toMutableList()
        (visible.flatten() + hidden.values.flatten()).forEach { rest.remove(it) }
        val sb = StringBuilder("7.5.1.1.0.")
        // Each of the seven piles is written as its hidden cards, then its visible ones.
        for (i in 0..6) sb.append(pile(hidden[i] ?: emptyList())).append(pile(visible.getOrElse(i) { emptyList() }))
        // The stock is sorted from king down, so aces come last; when won, the stock is empty and
        // every remaining card goes to the final pile instead.
        sb.append(pile(if (won) emptyList() else rest.sortedByDescending { it.rank })).append(pile(if (won) rest else emptyList()))
        return SpiderGameEngine(sb.toString())
    }

    // King to two on 0; an ace over a face-down five on 1; nine and seven on 2.
    private fun runAndAce() = position(
        listOf(spades(*(13 downTo 2).toList().toIntArray()), spades(1), spades(9, 7), spades(11), spades(11), spades(4), spades(4)),
        mapOf(1 to spades(5))
    )

    private fun count(engine: GameEngine, pile: Int, faceDown: Boolean = false) =
        engine.cardCount(CardPosition(pile, 0, faceDown))

    @Test
    fun aGameNumberDeals54CardsAndLeavesFiveDeals() {
        val engine = SpiderGameEngine()
        engine.seed = 9
        engine.restartGame(4, 10, 2)
        // Four piles of 5 and six of 4 face-down cards make 44, plus 10 face-up cards makes 54;
        // 104 − 54 leaves 50 in the stock.
        assertEquals(listOf(5, 5, 5, 5, 4, 4, 4, 4, 4, 4), (0..9).map { count(engine, it, true) })
        assertTrue((0..9).all { count(engine, it) == 1 })
        assertEquals(50, engine.getStockSize())
        val again = SpiderGameEngine()
        again.seed = 9
        again.restartGame(4, 10, 2)
        // The same seed and arguments deal an equal engine.
        assertEquals(engine, again)
        assertTrue(engine.isValid())

        // Five deals of 10 cards empty the 50-card stock.
        repeat(5) { assertTrue(engine.dealStock()) }
        assertEquals(0, engine.getStockSize())
        assertFalse(engine.canDeal())

        val spiderette = SpiderGameEngine()
        spiderette.seed = 9
        spiderette.restartGame(4, 7, 1)
        // With seven piles and one deck, pile n holds n face-down cards: 21, plus 7 face-up, is
        // 28, and 52 − 28 = 24.
        assertEquals((0..6).toList(), (0..6).map { count(spiderette, it, true) })
        assertEquals(24, spiderette.getStockSize())
    }

    @Test
    fun aCompletedRunLeavesTheTableAndUndoBringsItAndTheHiddenCardBack() {
        val engine = runAndAce()
        // Not a run; not one rank lower.
        assertFalse(engine.canMove(0, 2, 3))
        assertFalse(engine.canMove(0, 1, 2))
        assertFalse(engine.tryMove(0, 1, 2))
        assertTrue(engine.canDeal())

        assertTrue(engine.canMove(0, 1, 0))
        // The ace on the two finishes king to ace, so the run leaves pile 0 empty, and the hidden
        // five under the ace turns up.
        assertTrue(engine.tryMove(0, 1, 0))
        assertEquals(0, count(engine, 0))
        assertEquals(1, engine.completedSuits)
        assertEquals(Card(5, 3), engine.getCard(CardPosition(1, 0, false)))
        assertEquals(0, count(engine, 1, true))
        // The stock is not dealt while a pile is empty.
        assertFalse(engine.canDeal())
        assertFalse(engine.dealStock())
        // The stock stays at 32: 52 less the 12 on pile 0, the ace, the hidden five, the nine and
        // seven, and four single cards.
        assertEquals(32, engine.getStockSize())
        assertFalse(engine.isWon())

        // undo leaves the step in nextAction, where it can be inspected; finishUndo then completes
        // it and restores the position.
        assertTrue(engine.undo())
        val action = engine.nextAction as SpiderGameEngine.MoveAction
        assertTrue(action.isCascade())
        assertTrue(action.isSourceRevealed())
        assertTrue(engine.finishUndo())
        assertEquals(runAndAce(), engine)
        assertEquals(0, engine.completedSuits)
    }

    @Test
    fun aDealCompletingARunClearsItAndUndoDealsItBack() {
        // The ace dealt onto pile 0 completes its run, and the six under it turns up.
        fun start() = position(listOf(spades(*(13 downTo 2).toList().toIntArray()), spades(9), spades(9),
            spades(8), spades(8), spades(7), spades(7)), mapOf(0 to spades(6)))
        val engine = start()
        // Sorting puts the aces last in the stock, so this deal completes pile 0's run at once.
        assertTrue(engine.dealStock())
        assertEquals(1, engine.completedSuits)
        assertEquals(Card(6, 3), engine.getCard(CardPosition(0, 0, false)))

        // finishUndo alone reverts both the deal and the completed run.
        assertTrue(engine.finishUndo())
        assertEquals(start(), engine)
    }

    @Test
    fun hintMovesTheAceOntoTheTwo() {
        val hint = arrayOf(CardPosition(), CardPosition())
        // The lone ace on pile 1 is the source; the target is pile 0, which holds 12 cards.
        assertTrue(runAndAce().findHint(hint))
        assertEquals(1, hint[0].pile)
        assertEquals(0, hint[0].index)
        assertEquals(0, hint[1].pile)
        assertEquals(11, hint[1].index)
    }

    @Test
    fun everyRunCompletedWins() {
        // All 52 cards are in the final pile, and every pile on the table is empty.
        val finished = position(emptyList(), won = true)
        assertTrue(finished.isWon())
        assertTrue(finished.isValid())
        assertFalse(runAndAce().isWon())
    }

    @Test
    fun aSavedGameReadsBackEqualAndValid() {
        val engine = runAndAce()
        engine.tryMove(0, 1, 0)
        val text = engine.serialize()
        val read = IntArray(1)
        val copy = SpiderGameEngine(text, read)
        // read[0] receives how many characters were consumed, here the whole text.
        assertEquals(text.length, read[0])
        assertEquals(engine, copy)
        assertTrue(copy.isValid())

        // Rewriting the first "As" in the text to "2s" must give an engine that fails isValid, and
        // a cut-off text must throw ParseException.
        assertFalse(SpiderGameEngine(text.replaceFirst("As", "2s")).isValid())
        try {
            SpiderGameEngine(text.substring(0, text.length - 3))
            fail()
        } catch (e: ParseException) {
        }
    }
}
