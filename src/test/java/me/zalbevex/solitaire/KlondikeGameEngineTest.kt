/*
 * Tests the Klondike engine directly, with no Android UI: dealing, drawing and restocking, move
 * rules, hints, winning, undo, and saving and restoring games. The position helper builds a game
 * from the engine's serialized format, so each test can start from a hand-made layout. Undo does
 * not change the position right away: it sets nextAction, and only performNextAction applies the
 * reversal, as the asserts after each step show.
 */
package me.zalbevex.solitaire

import java.text.ParseException
import me.zalbevex.gameutils.Card
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test

class KlondikeGameEngineTest {

    /**
     * Serializes one pile so the position helper can join them into a full save.
     */
    private fun pile(cards: List<Card>) = SolitairePile(cards).serialize()

    /**
     * A saved game built from the given piles; the cards not named go to the stock (in deck order)
     * unless a stock is given.
     */
    private fun position(
        up: Map<Int, List<Card>>,
        down: Map<Int, List<Card>> = emptyMap(),
        foundations: List<List<Card>> = List(4) { emptyList() },
        stock: List<Card>? = null,
        drawThree: Boolean = false
    ): KlondikeGameEngine {
        // Every card not placed in a pile goes to the stock, so the position still uses the full
        // deck and isValid can pass.
        val used = up.values.flatten() + down.values.flatten() + foundations.flatten()
        // The header starts with "t" for draw-three or "f" for draw-one.
        val sb = StringBuilder(if (drawThree) "t" else "f").append(".7.-1.0.0.")
        foundations.forEach { sb.append(pile(it)) }
        // Each of the 7 columns is written as its face-down pile followed by its face-up pile, and
        // columns not in the maps are empty.
        for (i in 0..6) sb.append(pile(down[i] ?: emptyList())).append(pile(up[i] ?: emptyList()))
        // The stock comes next and then an empty waste, so a hand-made position always starts with
        // nothing drawn.
        sb.append(pile(stock ?: Card.createDeck().filter { it !in used })).append(pile(emptyList()))
        // A null read-count array is passed because these tests do not check how much text was
        // read.
        return KlondikeGameEngine(sb.toString(), null)
    }

    private fun count(engine: GameEngine, pile: Int, faceDown: Boolean = false) =
        engine.cardCount(CardPosition(pile, 0, faceDown))

    // K hearts on 0; Q spades over a face-down 5 clubs on 1; A diamonds on 2.
    private fun kingQueenAce() = position(
        up = mapOf(0 to listOf(Card(13, 0)), 1 to listOf(Card(12, 3)), 2 to listOf(Card(1, 2))),
        down = mapOf(1 to listOf(Card(5, 1)))
    )

    @Test
    fun aGameNumberDealsTheSameSevenColumnsAndStock() {
        val engine = KlondikeGameEngine()
        engine.startGame(42, false, -1)
        for (i in 0..6) {
            // Column i gets i face-down cards and one face-up card, so 0+1+…+6 = 21 down plus 7 up
            // = 28 cards are dealt, leaving 52 − 28 = 24 in the stock.
            assertEquals(i, count(engine, i, true))
            assertEquals(1, count(engine, i))
        }
        assertEquals(24, engine.getStockSize())
        assertEquals(0, engine.wasteSize)
        val again = KlondikeGameEngine()
        again.startGame(42, false, -1)
        // The same game number and options must deal an equal engine.
        assertEquals(engine, again)
        assertTrue(engine.isValid())
    }

    @Test
    fun drawOneOrThreeAndRestockUpToTheLimit() {
        val one = KlondikeGameEngine()
        // Draw-one with a restock limit of 1.
        one.startGame(5, false, 1)
        assertTrue(one.draw())
        assertEquals(1, one.wasteSize)
        // 1 + 23 draws move all 24 stock cards to the waste.
        repeat(23) { one.draw() }
        assertEquals(0, one.getStockSize())
        assertTrue(one.canRestock())
        // With the stock empty, a draw restocks and then draws a card: 24 cards go back and 1 is
        // drawn, leaving 23.
        assertTrue(one.draw())
        assertEquals(1, one.restockCount)
        assertEquals(23, one.getStockSize())
        repeat(23) { one.draw() }
        // After the one allowed restock is used, drawing 23 more empties the stock and nothing
        // further can be drawn.
        assertFalse(one.canRestock())
        assertFalse(one.canDraw())
        assertFalse(one.draw())

        val three = KlondikeGameEngine()
        three.startGame(5, true, -1)
        assertTrue(three.draw())
        // Draw-three takes 3 of the 24 stock cards, leaving 21.
        assertEquals(3, three.wasteSize)
        assertEquals(21, three.getStockSize())
    }

    @Test
    fun drawThreeTakesWhatIsLeftAndUndoPutsItBack() {
        val engine = position(up = emptyMap(), stock = listOf(Card(4, 1), Card(9, 0)), drawThree = true)
        // Only 2 cards are left, so a draw-three moves those 2 and does not fail.
        assertTrue(engine.draw())
        assertEquals(2, engine.wasteSize)
        assertEquals(0, engine.getStockSize())
        assertTrue(engine.undo())
        engine.performNextAction()
        assertEquals(2, engine.getStockSize())
        assertEquals(0, engine.wasteSize)
    }

    @Test
    fun aMoveFollowsTheRulesAndUndoHidesTheRevealedCardAgain() {
        val engine = kingQueenAce()
        val start = kingQueenAce()
        // Not one lower, onto the waste, a queen onto an empty column.
        assertFalse(engine.canMove(0, 1, 2))
        assertFalse(engine.canMove(0, 2, -1))
        assertFalse(engine.canMove(0, 1, 3))
        assertFalse(engine.tryMove(0, 1, 2))
        assertEquals(start, engine)

        assertTrue(engine.canMove(0, 1, 0))
        assertTrue(engine.tryMove(0, 1, 0))
        // The queen lands on the king, making 2 face-up cards on column 0. This also turns over
        // the 5 clubs that was face down on column 1.
        assertEquals(2, count(engine, 0))
        assertEquals(0, count(engine, 1, true))
        assertEquals(Card(5, 1), engine.getCard(CardPosition(1, 0, false)))
        // The win check leaves the move alone.
        assertFalse(engine.isWon())
        assertTrue(engine.undo())
        // The move to undo records that it revealed a card, so reversing it can turn that card
        // face down again.
        val action = engine.nextAction as KlondikeGameEngine.MoveAction
        assertTrue(action.isRevealed())

        assertTrue(engine.performNextAction())
        assertEquals(start, engine)
        // With the only move undone, there is no history left to undo.
        assertFalse(engine.undo())
    }

    @Test
    fun hintsPointAtTheAceAndAtTheQueenForTheKing() {
        val engine = kingQueenAce()
        val source = CardPosition()
        // The ace on column 2 is found as a foundation move, and its position is written into the
        // given CardPosition.
        assertTrue(engine.findFoundationHint(source))
        assertEquals(2, source.pile)
        assertEquals(0, source.index)
        val out = CardPosition()
        assertTrue(engine.canMoveToFoundation(0, 2, out))
        // The target foundation is written into the out position as pile -4.
        assertEquals(-4, out.pile)

        val hint = arrayOf(CardPosition(), CardPosition())
        // The hint is written into the two-element array as a source and a destination: the queen
        // on column 1 onto the king on column 0.
        assertTrue(engine.findTableauHint(hint))
        assertEquals(1, hint[0].pile)
        assertEquals(0, hint[1].pile)
    }

    @Test
    fun fullFoundationsWin() {
        // Each foundation holds one whole suit and the tableau and stock are empty.
        val finished = position(up = emptyMap(), foundations = List(4) { Card.getSuitCards(it) })
        assertTrue(finished.isWon())
        assertTrue(finished.isValid())
        assertFalse(kingQueenAce().isWon())
    }

    @Test
    fun aSavedGameReadsBackEqualAndValid() {
        val engine = KlondikeGameEngine()
        // Draw-three with a restock limit of 2.
        engine.startGame(77, true, 2)
        // 8 draws of 3 cards each empty the 24-card stock, so the next draw has to restock.
        repeat(8) { engine.draw() }
        val beforeRestock = engine.serialize()
        assertTrue(engine.draw())
        assertEquals(1, engine.restockCount)
        val text = engine.serialize()
        val read = IntArray(1)
        val copy = KlondikeGameEngine(text, read)
        // The constructor writes into read[0] how many characters it used, and here that must be
        // the whole text.
        assertEquals(text.length, read[0])
        assertEquals(engine, copy)
        assertTrue(copy.isValid())
        // Undoing the restocking draw of the read-back history gives the waste back in order.
        assertTrue(copy.performNextAction())
        assertEquals(beforeRestock, copy.serialize())

        // A card twice and one missing; a cut-off save.
        assertFalse(KlondikeGameEngine(text.replaceFirst("Ah", "2h"), null).isValid())
        try {
            // Half a save must throw ParseException; if the constructor returns, fail() ends the
            // test.
            KlondikeGameEngine(text.substring(0, text.length / 2), null)
            fail()
        } catch (e: ParseException) {
        }
    }
}
