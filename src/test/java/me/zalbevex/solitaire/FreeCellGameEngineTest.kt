/*
 * Tests FreeCellGameEngine directly, mostly on positions built as save text. position writes a
 * fixed header, then four foundation piles, four empty free cells and eight columns in that order,
 * each serialized by SolitairePile, and hands the text to the engine's parsing constructor. As the
 * tests use them, piles 0 to 7 are columns, 8 and above are free cells and negative piles are
 * foundations. Moves are canMove or tryMove(index, fromPile, toPile). After undo, nextAction
 * describes the move being taken back.
 */
package me.zalbevex.solitaire

import java.text.ParseException
import me.zalbevex.gameutils.Card
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test

class FreeCellGameEngineTest {

    /**
     * Serializes a pile in the format the engine's constructor reads.
     */
    private fun pile(cards: List<Card>) = SolitairePile(cards).serialize()

    private fun position(
        tableau: Map<Int, List<Card>>,
        foundations: List<List<Card>> = List(4) { emptyList() }
    ): FreeCellGameEngine {
        // Foundations come first, then four empty free cells, then columns 0 to 7; a column
        // missing from the map is empty.
        val sb = StringBuilder("3.0.")
        foundations.forEach { sb.append(pile(it)) }
        repeat(4) { sb.append(pile(emptyList())) }
        for (i in 0..7) sb.append(pile(tableau[i] ?: emptyList()))
        return FreeCellGameEngine(sb.toString(), null)
    }

    /**
     * Counts a pile's cards by asking through a CardPosition at index 0.
     */
    private fun count(engine: GameEngine, pile: Int) = engine.cardCount(CardPosition(pile, 0, false))

    // K spades on 0; 5 hearts under Q hearts on 1; A clubs on 2.
    private fun kingQueenAce() = position(
        mapOf(0 to listOf(Card(13, 3)), 1 to listOf(Card(5, 0), Card(12, 0)), 2 to listOf(Card(1, 1)))
    )

    @Test
    fun aGameNumberDealsTheSameEightColumns() {
        val engine = FreeCellGameEngine()
        engine.setSeed(11)
        engine.restartGame()
        // Game 11 alternates columns of 7 and 6: 4 × 7 + 4 × 6 = 52 cards.
        assertEquals(listOf(7, 6, 7, 6, 7, 6, 7, 6), (0..7).map { count(engine, it) })
        // Free cell 8 and foundation -1 both start empty.
        assertEquals(0, count(engine, 8) + count(engine, -1))
        val again = FreeCellGameEngine()
        // Setting the seed property and calling setSeed must lead to the same deal.
        again.seed = 11
        again.restartGame()
        assertEquals(engine, again)
        assertTrue(engine.isValid())
    }

    @Test
    fun movesFollowTheRulesAndUndoRestoresThePosition() {
        val engine = kingQueenAce()
        // A queen onto an ace; a card from under another into a free cell.
        assertFalse(engine.canMove(1, 1, 2))
        assertFalse(engine.canMove(0, 1, 8))
        assertFalse(engine.tryMove(1, 1, 2))
        assertEquals(kingQueenAce(), engine)

        // Q♥ goes onto K♠, then A♣ leaves column 2 for free cell 8.
        assertTrue(engine.canMove(1, 1, 0))
        assertTrue(engine.tryMove(1, 1, 0))
        assertTrue(engine.tryMove(0, 2, 8))
        // A free cell holds one card.
        assertFalse(engine.canMove(0, 1, 8))
        assertTrue(engine.canMove(0, 1, 9))
        // Column 0 now holds K♠ and Q♥.
        assertEquals(2, count(engine, 0))
        assertFalse(engine.isWon())

        // The undone move comes last-first: A♣ from column 2 to cell 8.
        assertTrue(engine.undo())
        val action = engine.nextAction as FreeCellGameEngine.MoveAction
        assertEquals(2, action.fromPile)
        assertEquals(8, action.toPile)
        assertEquals(1, action.cardsMoved)
        // Two performNextAction calls after the undo leave nothing to undo and restore the
        // starting position.
        engine.performNextAction()
        engine.performNextAction()
        assertFalse(engine.undo())
        assertEquals(kingQueenAce(), engine)
    }

    @Test
    fun autoMoveFindsTheAceAndHintTheQueenForTheKing() {
        val engine = kingQueenAce()
        val source = CardPosition()
        // A♣, the only card on column 2, is the one that can go home.
        assertTrue(engine.findMoveToFoundation(source))
        assertEquals(2, source.pile)
        assertEquals(0, source.index)
        val target = CardPosition()
        assertTrue(engine.tryMoveToFoundation(0, 2, target))
        // The foundation the ace lands on is reported as pile -2.
        assertEquals(-2, target.pile)
        assertEquals(1, count(engine, 2))

        val hint = arrayOf(CardPosition(), CardPosition())
        // The hint names Q♥ (column 1, index 1) as the card and column 0, under K♠, as the target.
        assertTrue(engine.findHint(hint))
        assertEquals(1, hint[0].pile)
        assertEquals(1, hint[0].index)
        assertEquals(0, hint[1].pile)
    }

    @Test
    fun noHintPutsAWholePileIntoAFreeCell() {
        // No empty column, empty free cells; K spades under Q hearts on 0, a red card on the rest.
        val engine = position((0..7).associateWith { if (it == 0) listOf(Card(13, 3), Card(12, 0)) else listOf(Card(it + 1, 0)) })
        // findHint must return false here, so moving a column's only card into a free cell is
        // never offered.
        assertFalse(engine.findHint(arrayOf(CardPosition(), CardPosition())))
    }

    @Test
    fun fullFoundationsWin() {
        // Each foundation holds its full suit from getSuitCards, and no cards remain elsewhere.
        val finished = position(emptyMap(), List(4) { Card.getSuitCards(it) })
        assertTrue(finished.isWon())
        assertTrue(finished.isValid())
    }

    @Test
    fun aSavedGameReadsBackEqualAndValid() {
        val engine = FreeCellGameEngine()
        engine.seed = 23
        engine.restartGame()
        // Index 6 of column 0 (the top of its 7 cards) goes into free cell 8.
        assertTrue(engine.tryMove(6, 0, 8))
        val text = engine.serialize()
        val read = IntArray(1)
        val copy = FreeCellGameEngine(text, read)
        // read[0] receives the number of characters parsed, which here is the whole text.
        assertEquals(text.length, read[0])
        assertEquals(engine, copy)
        assertTrue(copy.isValid())

        // Changing one card code keeps the text parseable but makes the card set invalid.
        assertFalse(FreeCellGameEngine(text.replaceFirst("Ah", "2h"), null).isValid())
        try {
            // Cutting the last three characters must make parsing fail.
            FreeCellGameEngine(text.substring(0, text.length - 3), null)
            fail()
        } catch (e: ParseException) {
        }
    }

    @Test
    fun aReadBackCopyIsFoundInAHashSet() {
        val engine = kingQueenAce()
        assertTrue(engine.tryMove(1, 1, 0))
        val copy = FreeCellGameEngine(engine.serialize(), null)
        assertEquals(engine, copy)
        // Equal copies must also hash equally, or the set lookup misses.
        assertTrue(hashSetOf(engine).contains(copy))
    }
}
