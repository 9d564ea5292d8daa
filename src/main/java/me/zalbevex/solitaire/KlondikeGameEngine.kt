/*
 * Runs a Klondike solitaire game over seven tableau columns, four foundations, a stock and a waste
 * pile, and records every draw and move so it can be undone. DrawAction and MoveAction each change
 * the engine's piles and can reverse that change. ActionHistoryManager runs these actions and
 * keeps them on a deque with the newest first. The engine sends draw, move and undo requests
 * through that history, and builds hints by scanning the same piles. Pile codes are plain ints: -1
 * is the waste, -2 to -5 are the foundations and 0 to 6 are the tableau columns. serialize() and
 * the String constructors write and read one dot-separated format, section by section, in the same
 * order.
 */
package me.zalbevex.solitaire

import me.zalbevex.gameutils.Card
import java.text.ParseException
import java.util.ArrayDeque
import java.util.Calendar
import java.util.Collections
import java.util.Comparator
import java.util.HashSet
import java.util.Locale
import java.util.Random
import kotlin.math.min

class KlondikeGameEngine : GameEngine {
    /**
     * Marks an int that holds a pile code as read by getPile. The annotation is kept in source
     * only, so it has no effect at runtime.
     */
    @Target(AnnotationTarget.FIELD, AnnotationTarget.VALUE_PARAMETER, AnnotationTarget.LOCAL_VARIABLE)
    @Retention(AnnotationRetention.SOURCE)
    annotation class Pile {
        companion object
    }

    /**
     * Number of tableau columns. It is read through moveCount when the pile arrays are sized, and
     * loops use that size to visit every column.
     */
    private val pileCount = 7
    /**
     * Undrawn cards. startGame and the parse constructor assign a new pile here, and DrawAction
     * pops cards from it straight into the waste.
     */
    @JvmField
    var stock: SolitairePile
    /**
     * Face-up run of each tableau column. Index i matches faceDownPiles[i], and MoveAction flips a
     * card from that pile onto an emptied column.
     */
    private val faceUpPiles: Array<SolitairePile>
    private val faceDownPiles: Array<SolitairePile>
    /**
     * Foundations in suit order: index k takes suit k and has pile code -(k + 2).
     */
    private val foundations: Array<SolitairePile>
    private val waste: SolitairePile
    /**
     * Records each performed action so that performNextAction can revert them, newest first.
     */
    val history: ActionHistoryManager
    private var drawThree = false
    /**
     * A value of -1 means restocks are unlimited. startGame turns any negative value into -1.
     */
    var maxRestocks = 0
        private set
    /**
     * Raised by a DrawAction that recycles the waste, and lowered again when that draw is
     * reverted.
     */
    var restockCount = 0
        private set

    /**
     * Fills the stock with a deck from Card.createDeck and leaves every other pile empty. No cards
     * are dealt until startGame runs.
     */
    constructor() {
        stock = SolitairePile(Card.createDeck())
        faceUpPiles = Array(moveCount) { SolitairePile() }
        faceDownPiles = Array(moveCount) { SolitairePile() }
        foundations = Array(4) { SolitairePile() }
        waste = SolitairePile()
        history = ActionHistoryManager()
    }

    /**
     * Builds a separate copy of another engine, which isStateValid uses to undo a whole history
     * without touching the live game.
     */
    private constructor(other: KlondikeGameEngine) {
        stock = SolitairePile()
        faceUpPiles = Array(moveCount) { SolitairePile() }
        faceDownPiles = Array(moveCount) { SolitairePile() }
        foundations = Array(4) { SolitairePile() }
        waste = SolitairePile()
        // Each pile here starts empty, so prependAll leaves it with the same contents as the
        // source pile.
        for (i in 0..3) {
            foundations[i].prependAll(other.foundations[i])
        }
        for (i in 0 until moveCount) {
            faceUpPiles[i].prependAll(other.faceUpPiles[i])
            faceDownPiles[i].prependAll(other.faceDownPiles[i])
        }
        stock.prependAll(other.stock)
        waste.prependAll(other.waste)
        // The history is deep-copied, so undoing on the copy pops its own deque and not the
        // original's.
        history = ActionHistoryManager(other.history)
        restockCount = other.restockCount
        maxRestocks = other.maxRestocks
        drawThree = other.drawThree
        gameNumber = other.gameNumber
        // random lives in the companion object, so every engine shares it, and this line reseeds
        // it for all of them.
        random = Random(gameNumber)
    }

    @Throws(ParseException::class)
    constructor(string: String, charsRead: IntArray?) : super() {
        val chars = IntArray(1)
        var totalCharsRead = 0

        // Splitting with limit 5 keeps the four parameter fields apart and leaves every pile and
        // history section joined in parts[4].
        val parts = string.split('.', limit = 5).toTypedArray()
        try {
            // Game parameters
            drawThree = parts[0] == "t"
            // The + 1 counts the dot that split removed after each field.
            totalCharsRead += parts[0].length + 1
            gameNumber = parts[1].toLong()
            totalCharsRead += parts[1].length + 1
            maxRestocks = parts[2].toInt()
            totalCharsRead += parts[2].length + 1
            restockCount = parts[3].toInt()
            totalCharsRead += parts[3].length + 1

            // History
            history = ActionHistoryManager(parts[4], chars)
            // Each sub-parser reports in chars[0] how many characters it used. That many
            // characters are cut from the front of parts[4], so the next section starts at index
            // 0.
            totalCharsRead += chars[0]
            parts[4] = parts[4].substring(chars[0])

            // Foundations
            foundations = Array(4) { SolitairePile() }
            for (i in 0..3) {
                foundations[i] = SolitairePile(parts[4], chars)
                totalCharsRead += chars[0]
                parts[4] = parts[4].substring(chars[0])
            }

            // Tableau
            faceDownPiles = Array(moveCount) { SolitairePile() }
            faceUpPiles = Array(moveCount) { SolitairePile() }
            // Each column is read face-down first and face-up second, the same order serialize()
            // writes them.
            for (i in 0 until moveCount) {
                faceDownPiles[i] = SolitairePile(parts[4], chars)
                totalCharsRead += chars[0]
                parts[4] = parts[4].substring(chars[0])
                faceUpPiles[i] = SolitairePile(parts[4], chars)
                totalCharsRead += chars[0]
                parts[4] = parts[4].substring(chars[0])
            }

            // Stock and waste
            stock = SolitairePile(parts[4], chars)
            totalCharsRead += chars[0]
            parts[4] = parts[4].substring(chars[0])
            waste = SolitairePile(parts[4], chars)
            totalCharsRead += chars[0]
            parts[4] = parts[4].substring(chars[0])

            charsRead?.set(0, totalCharsRead)
        } catch (e: IndexOutOfBoundsException) {
            // totalCharsRead counts only the sections that were fully read, so the error offset
            // points at the start of the section that failed.
            throw ParseException(string, totalCharsRead)
        } catch (e: NumberFormatException) {
            throw ParseException(string, totalCharsRead)
        }
    }

    val moveCount: Int
        get() = pileCount

    override fun pileCount(): Int = moveCount

    /**
     * Maps a pile code to its pile. Waste and foundations have no face-down part, so a facedown
     * request for them returns null, and so does any code outside -5..6.
     */
    private fun getPile(@Pile pileIndex: Int, facedown: Boolean): SolitairePile? {
        return when (pileIndex) {
            -1 -> if (facedown) null else waste
            -2 -> if (facedown) null else foundations[0]
            -3 -> if (facedown) null else foundations[1]
            -4 -> if (facedown) null else foundations[2]
            -5 -> if (facedown) null else foundations[3]
            0, 1, 2, 3, 4, 5, 6 ->
                if (facedown) faceDownPiles[pileIndex]
                else faceUpPiles[pileIndex]

            else -> null
        }
    }

    /**
     * Undoes the most recent action and returns false when the history is empty.
     */
    override fun performNextAction(): Boolean {
        return history.undo(this)
    }

    override fun isWon(): Boolean = isFoundationsComplete()

    /**
     * Only reports whether there is any history; the game state is not changed.
     */
    override fun undo(): Boolean = hasHistory()

    override fun isValid(): Boolean = isStateValid()

    fun onReset() {

    }

    /**
     * Resets every pile and the history, then deals the game identified by number. The same
     * number, drawThree and maxRestocks always give the same deal.
     */
    fun startGame(number: Long, drawThree: Boolean, maxRestocks: Int) {
        this.gameNumber = number
        this.drawThree = drawThree
        this.restockCount = 0
        this.maxRestocks = if (maxRestocks < 0) -1 else maxRestocks

        // Clear all the piles
        for (i in 0 until moveCount) {
            faceUpPiles[i].clear()
            faceDownPiles[i].clear()
        }
        for (i in 0..3) foundations[i].clear()
        waste.clear()
        history.clear()

        // Deal the cards
        random = Random(gameNumber)
        // Seeding the shuffle with gameNumber is what lets restartGame rebuild the same layout.
        stock = SolitairePile(Card.createDeck())
        Collections.shuffle(stock, random)
        // Column i gets i face-down cards and one face-up card. That is 21 face-down and 7 face-up
        // cards in total, leaving 24 in the stock.
        for (i in 0 until moveCount) {
            for (j in 0 until i) faceDownPiles[i].push(stock.pop())
            faceUpPiles[i].push(stock.pop())
        }
    }

    /**
     * Returns a copy of the newest action, so a caller cannot change the one stored in the
     * history.
     */
    override val nextAction: GameAction?
        get() = history.getLastAction()

    /**
     * For the waste, position.index counts within the visible top cards (the last wasteDrawCount
     * of them). An index outside the pile gives null, not an exception.
     */
    override fun getCard(position: CardPosition): Card? {
        val pile = getPile(position.pile, position.faceUp)
        var card: Card? = null
        if (pile != null) {
            try {
                card = if (position.pile != -1) {
                    pile[position.index]
                } else {
                    // Example: waste of 5 cards, draw three: index 0 reads pile[5 - 3 + 0] =
                    // pile[2], and index 2 reads pile[4].
                    pile[pile.size - min(pile.size, wasteDrawCount) + position.index]
                }
            } catch (e: IndexOutOfBoundsException) {
            }
        }
        return card
    }

    /**
     * Returns the full size of the pile, even for the waste, or 0 for a code with no pile.
     */
    override fun cardCount(position: CardPosition): Int {
        val pile = getPile(position.pile, position.faceUp)
        var rank = 0
        if (pile != null) rank = pile.size
        return rank
    }

    val wasteSize: Int
        get() = waste.size

    fun getStockSize(): Int {
        return stock.size
    }

    /**
     * Runs a DrawAction through the history, so the draw can be undone.
     */
    fun draw(): Boolean {
        return history.performDraw(this)
    }

    fun canDraw(): Boolean {
        return history.canDraw(this)
    }

    /**
     * Allows a restock while restocks remain and either the stock still has cards or the waste
     * holds more than one draw's worth. Example, draw three, stock empty: a waste of 3 gives false
     * and a waste of 4 gives true.
     */
    fun canRestock(): Boolean {
        return (maxRestocks == -1 || restockCount < maxRestocks) && (stock.size > 0 || waste.size > wasteDrawCount)
    }

    /**
     * Checks that every card from start to the end of the face-up pile is the opposite colour of
     * the card before it and one lower. Example: a red 7 followed by a black 6 passes. For the
     * waste, start is first turned from a window index into a pile index.
     */
    fun isSequenceValid(@Pile pileIndex: Int, start: Int): Boolean {
        val pile = getPile(pileIndex, false)
        if (pile == null || pile.isEmpty()) return false
        val iter = pile.listIterator(if (pileIndex == -1) resolveWasteIndex(start) else start)
        var prev: Card? = iter.next()
        var cur: Card?
        while (iter.hasNext()) {
            cur = iter.next()
            // One card of the same colour, or any gap in value, fails the whole run.
            if (cur == null || cur.color == prev!!.color || cur.value + 1 != prev.value) return false
            prev = cur
        }
        return true
    }

    /**
     * Waste indexes from callers are counted within the visible window, so they are turned into
     * pile indexes first.
     */
    fun canMove(index: Int, @Pile from: Int, @Pile to: Int): Boolean {
        val newIndex = if (from == -1) resolveWasteIndex(index) else index
        return history.canMove(this, newIndex, from, to)
    }

    /**
     * Example: waste of 10 cards, draw three: window index 0 becomes 0 + 10 - 3 = 7. With 2 cards
     * in the waste, min keeps the offset at 0.
     */
    private fun resolveWasteIndex(index: Int): Int {
        return index + waste.size - min(waste.size, wasteDrawCount)
    }

    /**
     * Finds the foundation that matches the card's suit and checks whether the card can move
     * there. On success it fills outMove with that foundation's code and the slot the card will
     * take.
     */
    fun canMoveToFoundation(index: Int, @Pile from: Int, outMove: CardPosition): Boolean {
        var index = index
        if (from == -1) index = resolveWasteIndex(index)
        var card: Card
        val pile = getPile(from, false)
            ?: return false
        card = pile[index]!!
        val foundationIndex: Int
        var foundationPile: Int
        // Suit k goes to foundation index k with pile code -(k + 2). This is the same mapping that
        // matchesSuit checks.
        when (card.suit) {
            0 -> {
                foundationPile = -2
                foundationIndex = 0
            }

            1 -> {
                foundationPile = -3
                foundationIndex = 1
            }

            2 -> {
                foundationPile = -4
                foundationIndex = 2
            }

            3 -> {
                foundationPile = -5
                foundationIndex = 3
            }

            else -> throw IllegalStateException(card.suit.toString() + " is not a valid suit.")
        }
        if (history.canMove(this, index, from, foundationPile)) {
            outMove.pile = foundationPile
            // The foundation's current size is the index the card will take once it is added.
            outMove.index = foundations[foundationIndex].size
            outMove.faceUp = false
            return true
        }
        return false
    }

    /**
     * The game is won when each of the four foundations holds 13 cards.
     */
    fun isFoundationsComplete(): Boolean {
        for (pile in foundations) {
            if (pile.size != 13) return false
        }
        return true
    }

    fun hasHistory(): Boolean {
        return history.hasActions()
    }

    /**
     * Checks that all 52 cards are present and that each column is within its limits. If there is
     * history, it also checks the position reached by undoing every action.
     */
    fun isStateValid(): Boolean {
        // A set ignores duplicates, so this check finds missing cards, not repeated ones.
        val deck: MutableSet<Card?> = HashSet()
        deck.addAll(stock)
        deck.addAll(waste)
        for (i in 0 until moveCount) {
            if (faceDownPiles[i] == null || faceUpPiles[i] == null) return false
            deck.addAll(faceDownPiles[i])
            deck.addAll(faceUpPiles[i])
        }
        for (i in 0..3) {
            if (foundations[i] == null) return false
            deck.addAll(foundations[i])
        }
        // Every value 1..13 of every suit 0..3 must appear somewhere in the piles.
        for (i in 0..3) {
            for (j in 1..13) {
                if (!deck.contains(Card(j, i))) return false
            }
        }

        for (i in 0 until moveCount) {
            if (!faceUpPiles[i].isEmpty()) {
                // A face-up run must be an alternating, descending sequence of at most 13 cards.
                // Column i may hold no more than i + 1 face-down cards.
                if (!isSequenceValid(i, 0) || faceUpPiles[i].size > 13 || faceDownPiles[i].size > i + 1) {
                    return false
                }
            }
        }
        if (history.hasActions()) {
            // Undo every action on a copy and check the starting position as well
            val copy = KlondikeGameEngine(this)
            while (copy.history.hasActions()) {
                copy.performNextAction()
            }
            return copy.isStateValid()
        }
        return true
    }

    /**
     * Looks for a waste or tableau card that can go on a foundation right now. It fills outQueue
     * with where that card is and returns true for the first match. Piles are scanned in the
     * current order of pileIndices.
     */
    fun findFoundationHint(outQueue: CardPosition): Boolean {
        for (code in foundationCodes) {
            val foundation = getPile(code, false)
            var foundationSuit: Int
            if (foundation != null) {
                foundationSuit = when (code) {
                    -2 -> 0
                    -3 -> 1
                    -4 -> 2
                    -5 -> 3
                    else -> continue
                }
                val topCard = foundation.topCard()
                val targetValue: Int
                // An empty foundation needs an ace. A foundation topped by a king is full and is
                // skipped.
                if (topCard == null) targetValue = 1 // Ace
                else if (topCard.value == 13) continue
                else targetValue = topCard.value + 1
                // Only the card returned by each pile's topCard() is tested.
                for (pile in pileIndices) {
                    val tableauPile = getPile(pile, false)
                    if (tableauPile != null) {
                        val card = tableauPile.topCard()
                        if (card != null && card.value == targetValue && card.suit == foundationSuit) {
                            outQueue.pile = pile
                            // For the waste this gives an index in the visible window: 2 cards
                            // with draw three gives min(1, 2) = 1. For a column both terms are
                            // size - 1.
                            outQueue.index =
                                min(tableauPile.size - 1, (if (pile == -1) wasteDrawCount else tableauPile.size) - 1)
                            outQueue.faceUp = false
                            return true
                        }
                    }
                }
            }
        }
        return false
    }

    /**
     * Returns the first hint found, trying four kinds of move in turn. outQueue[0] gets the source
     * position and outQueue[1] the destination.
     */
    fun findTableauHint(outQueue: Array<CardPosition>): Boolean {
        //Move pile onto another
        pileIndices.sortWith(PileComparator())
        // Move a whole face-up run (index 0) onto another column whose topCard() is one higher and
        // the opposite colour. A king at the base has no higher card and is skipped.
        for (srcIndex in pileIndices) {
            if (srcIndex == -1) continue
            val srcPile = getPile(srcIndex, false)
            if (srcPile != null) {
                val bottomCard = srcPile.bottomCard()
                if (bottomCard != null && bottomCard.value != 13) {
                    val targetCardValue = bottomCard.value + 1
                    // Colours are read as 0 or 1, so the opposite colour is the other of the two.
                    val targetCardColor = if (bottomCard.color == 1) 0 else 1
                    for (dstIndex in pileIndices) {
                        if (dstIndex == -1 || dstIndex == srcIndex) continue
                        val dstPile = getPile(dstIndex, false)
                        if (dstPile != null) {
                            val card = dstPile.topCard()
                            if (card != null && card.value == targetCardValue && card.color == targetCardColor) {
                                outQueue[0].pile = srcIndex
                                outQueue[0].index = 0
                                outQueue[0].faceUp = false
                                outQueue[1].pile = dstIndex
                                outQueue[1].index = dstPile.size - 1
                                outQueue[1].faceUp = false
                                return true
                            }
                        }
                    }
                }
            }
        }

        //Move card to foundation
        for (foundationCode in foundationCodes) {
            val foundation = getPile(foundationCode, false)
            val foundationSuit: Int
            foundationSuit = when (foundationCode) {
                -2 -> 0
                -3 -> 1
                -4 -> 2
                -5 -> 3
                else -> return false
            }
            if (foundation != null) {
                val topCard = foundation.topCard()
                val targetValue: Int
                if (topCard == null) targetValue = 1 // Ace
                else if (topCard.value == 13) continue
                else targetValue = topCard.value + 1
                for (pile in pileIndices) {
                    val tableauPile = getPile(pile, false)
                    if (tableauPile != null) {
                        val card = tableauPile.topCard()
                        if (card != null && card.value == targetValue && card.suit == foundationSuit) {
                            outQueue[0].pile = pile
                            outQueue[0].index = min(
                                tableauPile.size - 1,
                                (if (pile == -1) wasteDrawCount else tableauPile.size) - 1
                            )
                            outQueue[0].faceUp = false
                            outQueue[1].pile = foundationCode
                            // Points at the foundation's current top slot, or at 0 when the
                            // foundation is empty.
                            outQueue[1].index = if (foundation.size == 0) 0 else foundation.size - 1
                            outQueue[1].faceUp = false
                            return true
                        }
                    }
                }
            }
        }

        //Move card from waste onto tableau
        val card = waste.topCard()
        // Move the waste's top card onto a column whose top card is one higher and the opposite
        // colour.
        if (card != null && card.value != 13) {
            val targetCardValue = card.value + 1
            val targetCardColor = if (card.color == 1) 0 else 1
            for (pile in pileIndices) {
                if (pile == -1) continue
                val tableauPile = getPile(pile, false)
                if (tableauPile != null) {
                    val targetCard = tableauPile.topCard()
                    if (targetCard != null && targetCard.value == targetCardValue && targetCard.color == targetCardColor) {
                        outQueue[0].pile = -1
                        // This is the visible-window index of the newest waste card, the same form
                        // getCard and tryMove expect.
                        outQueue[0].index = min(waste.size - 1, wasteDrawCount - 1)
                        outQueue[0].faceUp = false
                        outQueue[1].pile = pile
                        outQueue[1].index = tableauPile.size - 1
                        outQueue[1].faceUp = false
                        return true
                    }
                }
            }
        }

        //Move king from waste/tableau to empty tableau spot
        for (emptyPile in pileIndices) {
            // Only tableau columns (codes 0..6) can be the empty destination.
            if (emptyPile < 0) {
                continue
            }
            val emptyPilePile = getPile(emptyPile, false)
            if (emptyPilePile == null || emptyPilePile.size != 0) {
                continue
            }
            for (srcPile in pileIndices) {
                val srcPilePile = getPile(srcPile, false)
                if (srcPilePile == null || emptyPile == srcPile) {
                    continue
                }
                val srcFaceDownPile = getPile(srcPile, true)
                // The source is the waste, or a column that still has face-down cards. A king
                // already heading a column with nothing hidden under it is not suggested.
                if (srcPile < 0 || srcFaceDownPile != null && srcFaceDownPile.size != 0) {
                    val movingCard = if (srcPile == -1) srcPilePile.topCard() else srcPilePile.bottomCard()
                    if (movingCard != null && movingCard.value == 13) {
                        outQueue[0].pile = srcPile
                        outQueue[0].index =
                            if (srcPile == -1) min(waste.size - 1, wasteDrawCount - 1) else 0
                        outQueue[0].faceUp = false
                        outQueue[1].pile = emptyPile
                        outQueue[1].index = 0
                        outQueue[1].faceUp = false
                        return true
                    }
                }
            }
        }
        return false
    }

    /**
     * Mixes the shared generator with the current time in milliseconds to pick a new game number.
     */
    fun startRandomGame(drawThree: Boolean, maxRestocks: Int) {
        startGame(
            random.nextLong() xor Calendar.getInstance().timeInMillis,
            drawThree,
            maxRestocks
        )
    }

    /**
     * Deals again from the current gameNumber, so the layout repeats while the rules passed in may
     * change.
     */
    fun restartGame(drawThree: Boolean, maxRestocks: Int) {
        startGame(gameNumber, drawThree, maxRestocks)
    }

    fun startNewGame(drawThree: Boolean, maxRestocks: Int) {
        startRandomGame(drawThree, maxRestocks)
    }

    /**
     * Sets how many cards each draw moves and how many waste cards are visible.
     */
    val wasteDrawCount: Int
        get() = if (drawThree) 3 else 1

    /**
     * Writes the flag, gameNumber, maxRestocks and restockCount as dot-terminated fields. Then
     * come the history, the foundations, each column (face-down then face-up), the stock and the
     * waste, each in its own format. The parse constructor reads them back in this order.
     */
    override fun serialize(): String {
        val sb = StringBuilder()

        // Game parameters
        sb.append(if (drawThree) 't' else 'f').append('.')
        sb.append(gameNumber).append('.')
        sb.append(maxRestocks).append('.')
        sb.append(restockCount).append('.')

        // History
        sb.append(history.serialize())

        // Foundations
        for (i in 0..3) {
            sb.append(foundations[i].serialize())
        }

        // Tableau
        for (i in 0 until moveCount) {
            sb.append(faceDownPiles[i].serialize())
            sb.append(faceUpPiles[i].serialize())
        }

        // Stock and waste
        sb.append(stock.serialize())
        sb.append(waste.serialize())
        return sb.toString()
    }

    /**
     * Resolves a waste window index into a pile index, then runs the move through the history so
     * it can be undone.
     */
    override fun tryMove(index: Int, from: Int, to: Int): Boolean {
        val resolvedIndex = if (from == -1) resolveWasteIndex(index) else index
        return history.performMove(this, resolvedIndex, from, to)
    }

    /**
     * Two engines are equal only if every pile, the history, the game number and the rule settings
     * all match.
     */
    override fun equals(`object`: Any?): Boolean {
        if (`object` !is KlondikeGameEngine) return false
        for (i in 0 until moveCount) {
            if (faceUpPiles[i] != `object`.faceUpPiles[i] || faceDownPiles[i] != `object`.faceDownPiles[i]) return false
        }
        for (i in 0..3) {
            if (foundations[i] != `object`.foundations[i]) return false
        }
        return waste == `object`.waste && stock == `object`.stock && history == `object`.history && gameNumber == `object`.gameNumber && drawThree == `object`.drawThree && restockCount == `object`.restockCount && maxRestocks == `object`.maxRestocks
    }

    /**
     * Besides the fields, this hash mixes in values worked out from them, such as canDraw, the
     * pile sizes and the isStateValid result.
     */
    override fun hashCode(): Int {
        var result = stock.hashCode()
        result = 31 * result + waste.hashCode()
        result = 31 * result + foundations.contentHashCode()
        result = 31 * result + faceUpPiles.contentHashCode()
        result = 31 * result + faceDownPiles.contentHashCode()
        result = 31 * result + history.hashCode()
        result = 31 * result + restockCount
        result = 31 * result + maxRestocks
        result = 31 * result + drawThree.hashCode()
        result = 31 * result + wasteDrawCount
        result = 31 * result + canDraw().hashCode()
        result = 31 * result + hasHistory().hashCode()
        result = 31 * result + isFoundationsComplete().hashCode()
        result = 31 * result + getStockSize()
        result = 31 * result + wasteSize
        // isStateValid() copies the engine and undoes its whole history, so hashing costs more as the
        // history grows.
        result = 31 * result + isStateValid().hashCode()
        result = 31 * result + (nextAction?.hashCode() ?: 0)
        result = 31 * result + moveCount
        return result
    }

    override fun toString(): String {
        val sb = StringBuilder()
        sb.append("Game number: ")
            .append(String.format(Locale.getDefault(), "%d", gameNumber))
            .append('\n')
        sb.append("Draw three: ").append(drawThree).append('\n')
        sb.append("Stock: ").append(stock.toString()).append('\n')
        sb.append("Waste Pile: ").append(waste.toString()).append('\n')
        for (i in 0 until moveCount) {
            sb.append("Solitaire pile ").append(i).append(": ")
            if (faceDownPiles[i].size > 0) sb.append("( ")
            sb.append(faceDownPiles[i].toString())
            if (faceDownPiles[i].size > 0) sb.append(" ) ")
            sb.append(faceUpPiles[i].toString()).append('\n')
        }
        for (i in 0..3) {
            // Foundation labels follow the foundation index order 0..3.
            when (i) {
                0 -> sb.append("Hearts")
                1 -> sb.append("Clubs")
                2 -> sb.append("Diamonds")
                3 -> sb.append("Spades")
            }
            sb.append(" Foundation: ")
                .append(foundations[i].toString())
                .append('\n')
        }
        sb.append("Action History: ").append(history.toString()).append('\n')
        return sb.toString()
    }

    /**
     * One press of the stock: it moves up to one or three cards from the stock to the waste, and
     * first recycles the waste if the stock is empty. It records enough to undo itself.
     */
    class DrawAction : GameAction {
        var drawCount = 0
            private set
        private var restock = false

        constructor()

        constructor(other: DrawAction) {
            drawCount = other.drawCount
            restock = other.restock
        }

        @Throws(ParseException::class)
        constructor(string: String, charsRead: IntArray?) {
            var totalCharactersRead = 0
            val parts = string.split('.', limit = 3).toTypedArray()
            try {
                drawCount = parts[0].toInt()
                totalCharactersRead += parts[0].length + 1
                restock = parts[1] == "t"
                totalCharactersRead += parts[1].length + 1
                charsRead?.set(0, totalCharactersRead)
            } catch (e: IndexOutOfBoundsException) {
                throw ParseException(string, totalCharactersRead)
            }
        }

        /**
         * Returns false, with nothing changed, when the engine is not a Klondike engine or no draw
         * is possible.
         */
        override fun perform(gameLogic: GameEngine): Boolean {
            if (gameLogic is KlondikeGameEngine) {
                if (!isApplicable(gameLogic)) return false
                // An empty stock takes the whole waste back first, and restock records this so
                // revert can put it back.
                if (gameLogic.stock.size == 0) {
                    gameLogic.stock.prependAll(gameLogic.waste)
                    gameLogic.waste.clear()
                    restock = true
                    gameLogic.restockCount = gameLogic.restockCount + 1
                }
                // Example: draw three with 2 cards left moves 2. drawCount records exactly that
                // number for revert.
                drawCount = min(if (gameLogic.drawThree) 3 else 1, gameLogic.stock.size)
                for (i in 0 until drawCount) {
                    gameLogic.waste.push(gameLogic.stock.pop())
                }
                return true
            }
            return false
        }

        /**
         * Steps run in reverse: the drawn cards go back to the stock first, and only then is a
         * restock undone by moving the stock back into the waste.
         */
        override fun revert(gameLogic: GameEngine) {
            if (gameLogic is KlondikeGameEngine) {
                for (i in 0 until drawCount) {
                    gameLogic.stock.push(gameLogic.waste.pop())
                }
                if (restock) {
                    gameLogic.waste.prependAll(gameLogic.stock)
                    gameLogic.stock.clear()
                    gameLogic.restockCount = gameLogic.restockCount - 1
                }
            }
        }

        /**
         * Example: three cards drawn without a restock gives "3.f.".
         */
        override fun serialize(): String {
            val delimiter = '.'
            return String.format(
                Locale.getDefault(), "%d%c%c%c",
                drawCount, delimiter, if (restock) 't' else 'f', delimiter
            )
        }

        override fun equals(`object`: Any?): Boolean {
            if (`object` is DrawAction) return `object`.restock == restock && `object`.drawCount == drawCount
            return false
        }

        override fun hashCode(): Int {
            var result = drawCount
            result = 31 * result + restock.hashCode()
            return result
        }

        override fun toString(): String {
            return String.format(Locale.getDefault(), "draw %d (restock: %b)", drawCount, restock)
        }

        companion object {
            /**
             * A draw is possible when the stock has cards or a restock is allowed.
             */
            fun isApplicable(gameEngine: GameEngine): Boolean {
                return if (gameEngine is KlondikeGameEngine) {
                    gameEngine.stock.size != 0 || gameEngine.canRestock()
                } else false
            }
        }
    }

    /**
     * Moves the cards from cardOffset to the end of one pile onto another. If that empties a
     * tableau column, it turns up the next face-down card. It records the count and the reveal so
     * revert can rebuild the earlier state.
     */
    class MoveAction : GameAction {
        val fromPile: Int
        val toPile: Int
        /**
         * Pile index of the first card that moves. Every card after it in the source moves too.
         */
        private var cardOffset: Int
        var cardsMoved = 0
            private set
        /**
         * True when perform turned up a face-down card, which revert must turn back down.
         */
        private var revealed = false

        constructor(other: MoveAction) {
            fromPile = other.fromPile
            toPile = other.toPile
            cardOffset = other.cardOffset
            cardsMoved = other.cardsMoved
            revealed = other.revealed
        }

        constructor(@Pile fromPileIndex: Int, @Pile toPileIndex: Int, cardOffset: Int) {
            fromPile = fromPileIndex
            toPile = toPileIndex
            this.cardOffset = cardOffset
        }

        @Throws(ParseException::class)
        constructor(string: String, charsRead: IntArray?) {
            var totalCharactersRead = 0
            val parts = string.split('.', limit = 6).toTypedArray()
            try {
                fromPile = parts[0].toInt()
                totalCharactersRead += parts[0].length + 1
                toPile = parts[1].toInt()
                totalCharactersRead += parts[1].length + 1
                cardOffset = parts[2].toInt()
                totalCharactersRead += parts[2].length + 1
                cardsMoved = parts[3].toInt()
                totalCharactersRead += parts[3].length + 1
                revealed = parts[4] == "t"
                totalCharactersRead += parts[4].length + 1
                charsRead?.set(0, totalCharactersRead)
            } catch (e: IndexOutOfBoundsException) {
                throw ParseException(string, totalCharactersRead)
            }
        }

        /**
         * The move is checked against the current piles before anything changes. The return value
         * says whether the move happened.
         */
        override fun perform(gameLogic: GameEngine): Boolean {
            if (gameLogic is KlondikeGameEngine) {
                val faceDownPiles = gameLogic.faceDownPiles
                val from = gameLogic.getPile(fromPile, false)
                val to = gameLogic.getPile(toPile, false)
                if (isValid(gameLogic) && from != null && to != null) {
                    // subList is a view of the source pile, so it is copied into the destination
                    // before the source is shortened.
                    val cards = from.subList(cardOffset, from.size)
                    to.addAll(cards)
                    // Pops from the end until the source is cut back to cardOffset, counting each
                    // card that moved.
                    while (from.size > cardOffset) {
                        cardsMoved++
                        from.pop()
                    }
                    revealed = false
                    // Only tableau sources (codes 0 and up) have face-down cards to turn up.
                    if (fromPile >= 0) {
                        if (from.size == 0) {
                            if (faceDownPiles[fromPile].size > 0) {
                                revealed = true
                                from.push(faceDownPiles[fromPile].pop())
                            }
                        }
                    }
                    return true
                }
            }
            return false
        }

        /**
         * Moves the last cardsMoved cards of the destination back onto the source.
         */
        override fun revert(gameLogic: GameEngine) {
            if (gameLogic is KlondikeGameEngine) {
                val from = gameLogic.getPile(fromPile, false)
                val to = gameLogic.getPile(toPile, false)
                if (from != null && to != null) {
                    // The revealed card must go back face-down before the moved cards return.
                    // Otherwise pop would take one of the moved cards off the source instead.
                    if (revealed) {
                        val downPile = gameLogic.faceDownPiles[fromPile]
                        downPile.push(from.pop())
                    }
                    val cards = to.subList(to.size - cardsMoved, to.size)
                    from.addAll(cards)
                    for (i in 0 until cardsMoved) to.pop()
                }
            }
        }

        /**
         * Example: one card from column 3 to foundation -2 at offset 4, with a reveal, gives
         * "3.-2.4.1.t.".
         */
        override fun serialize(): String {
            val delimiter = '.'
            return String.format(
                Locale.getDefault(), "%d%c%d%c%d%c%d%c%c%c",
                fromPile, delimiter, toPile, delimiter, cardOffset, delimiter, cardsMoved, delimiter,
                if (revealed) 't' else 'f', delimiter
            )
        }

        override fun equals(`object`: Any?): Boolean {
            if (`object` is MoveAction) return `object`.fromPile == fromPile && `object`.toPile == toPile && `object`.cardOffset == cardOffset && `object`.revealed == revealed && `object`.cardsMoved == cardsMoved
            return false
        }

        override fun hashCode(): Int {
            var result = fromPile
            result = 31 * result + toPile
            result = 31 * result + cardOffset
            result = 31 * result + cardsMoved
            result = 31 * result + revealed.hashCode()
            return result
        }

        override fun toString(): String {
            return String.format(
                Locale.getDefault(),
                "move (%d card%s @ %d. from pile %d to pile %d. reveal: %b)",
                cardsMoved,
                if (cardsMoved != 1) "s" else "",
                cardOffset,
                fromPile,
                toPile,
                revealed
            )
        }

        private fun isValid(gameEngine: GameEngine): Boolean {
            return isMoveLegal(gameEngine, fromPile, toPile, cardOffset)
        }

        fun isRevealed(): Boolean {
            return revealed
        }

        companion object {
            /**
             * Checks one move against the pile codes and the current piles. Example: a black 6 may
             * go on a red 7 in a column, and only an ace of the right suit may start an empty
             * foundation.
             */
            fun isMoveLegal(
                gameEngine: GameEngine,
                @Pile fromPile: Int,
                @Pile toPile: Int,
                cardOffset: Int
            ): Boolean {
                if (gameEngine is KlondikeGameEngine) {
                    val from = gameEngine.getPile(fromPile, false)
                    val to = gameEngine.getPile(toPile, false)
                    if (from != null && to != null) {
                        // A card going to a foundation must be the last card of its source, so
                        // only single cards reach a foundation.
                        if (toPile < 0 && toPile != -1 && cardOffset != from.size - 1) return false
                        // A card taken from a foundation may only go to a column.
                        if (fromPile < 0 && fromPile != -1 && toPile < 0) return false
                        val movingCard = from.get(cardOffset) ?: return false
                        val destinationCard: Card? = if (to.size == 0) null else to[to.size - 1]
                        // In a column the moving card must be the opposite colour and one lower
                        // than the top card. On a foundation it must be one higher and match the
                        // suit. The waste code -1 matches no suit, so the waste is never a legal
                        // destination.
                        return if (destinationCard != null) {
                            (toPile >= 0) && movingCard.color != destinationCard.color && movingCard.value == destinationCard.value - 1 ||
                                    (toPile < 0) && movingCard.value == destinationCard.value + 1 && matchesSuit(
                                movingCard,
                                toPile
                            )
                        } else {
                            // An empty column takes only a king (13). An empty foundation takes
                            // only an ace (1) of its own suit.
                            toPile >= 0 && movingCard.value == 13 || toPile < 0 && movingCard.value == 1 && matchesSuit(
                                movingCard,
                                toPile
                            )
                        }
                    }
                }
                return false
            }

            /**
             * Suit k matches foundation code -(k + 2). Any other code, including the waste,
             * matches nothing.
             */
            private fun matchesSuit(card: Card, foundationCode: Int): Boolean {
                return card.suit == 1 && foundationCode == -3 || card.suit == 0 && foundationCode == -2 || card.suit == 2 && foundationCode == -4 || card.suit == 3 && foundationCode == -5
            }
        }
    }

    /**
     * Holds the performed actions with the newest at the head of the deque. It can run new
     * actions, undo them one at a time, and write or read the whole list.
     */
    class ActionHistoryManager : Marshallable {
        private val actions: ArrayDeque<GameAction>

        constructor() {
            actions = ArrayDeque()
        }

        /**
         * Each DrawAction and MoveAction is copied, so the two histories can be undone separately.
         * Actions of any other type are dropped.
         */
        constructor(other: ActionHistoryManager) {
            actions = ArrayDeque(other.actions.size)
            var action: GameAction
            for (g in other.actions) {
                if (g is DrawAction) action = DrawAction(g)
                else if (g is MoveAction) action = MoveAction(g)
                else continue
                actions.add(action)
            }
        }

        /**
         * Reads "count." followed by count actions, each tagged 'M' or 'D'. Actions are appended
         * in the order read, so the newest written first stays at the head.
         */
        @Throws(ParseException::class)
        constructor(string: String, charsRead: IntArray?) {
            actions = ArrayDeque()
            var actionCount = 0
            var totalCharsRead = 0
            val characters = IntArray(1)
            val parts = string.split('.', limit = 2).toTypedArray()
            try {
                actionCount = Integer.valueOf(parts[0])
                totalCharsRead += parts[0].length + 1
                for (i in 0 until actionCount) {
                    // The tag character is counted here and removed from the text passed to the
                    // action's parser.
                    if (parts[1][0] == 'M') {
                        totalCharsRead++
                        actions.add(MoveAction(parts[1].substring(1), characters))
                    } else if (parts[1][0] == 'D') {
                        totalCharsRead++
                        actions.add(DrawAction(parts[1].substring(1), characters))
                    }
                    // The + 1 drops the tag as well as the characters the action parser used.
                    // Example: "D3.f.M…" has 1 + 4 characters cut before the 'M'.
                    parts[1] = parts[1].substring(characters[0] + 1)
                    totalCharsRead += characters[0]
                }
                charsRead?.set(0, totalCharsRead)
            } catch (e: IndexOutOfBoundsException) {
                throw ParseException(string, totalCharsRead)
            } catch (e: NumberFormatException) {
                throw ParseException(string, totalCharsRead)
            }
        }

        fun clear() {
            actions.clear()
        }

        fun performDraw(gameEngine: KlondikeGameEngine): Boolean {
            return pushAction(gameEngine, DrawAction())
        }

        /**
         * Returns a copy of the newest action, or null when the history is empty.
         */
        fun getLastAction(): GameAction? {
            val result = actions.peekFirst()
            if (result is DrawAction) return DrawAction(result)
            if (result is MoveAction) return MoveAction(result)
            return result
        }

        /**
         * Writes actions newest first, each behind its tag. Example: "2.D3.f.M3.-2.4.1.t.".
         */
        override fun serialize(): String {
            val sb = StringBuilder()
            sb.append(actions.size).append('.')
            for (action in actions) {
                if (action is DrawAction) sb.append('D')
                else if (action is MoveAction) sb.append('M')
                sb.append(action.serialize())
            }
            return sb.toString()
        }

        fun canDraw(gameEngine: KlondikeGameEngine): Boolean {
            return DrawAction.isApplicable(gameEngine)
        }

        fun canMove(
            gameEngine: KlondikeGameEngine,
            index: Int,
            @Pile from: Int,
            @Pile to: Int
        ): Boolean {
            return MoveAction.isMoveLegal(gameEngine, from, to, index)
        }

        fun hasActions(): Boolean {
            return !actions.isEmpty()
        }

        fun performMove(
            gameEngine: KlondikeGameEngine,
            index: Int,
            @Pile from: Int,
            @Pile to: Int
        ): Boolean {
            return pushAction(gameEngine, MoveAction(from, to, index))
        }

        /**
         * An action is recorded only if perform succeeded, so a failed draw or move leaves no
         * entry to undo.
         */
        fun pushAction(gameEngine: KlondikeGameEngine, action: GameAction): Boolean {
            if (action.perform(gameEngine)) {
                actions.push(action)
                return true
            }
            return false
        }

        /**
         * Pops the newest action and reverts it, returning false when there is nothing to undo.
         */
        fun undo(gameEngine: KlondikeGameEngine): Boolean {
            if (!actions.isEmpty()) {
                actions.pop().revert(gameEngine)
                return true
            }
            return false
        }

        /**
         * Lists actions from oldest to newest, one per line.
         */
        override fun toString(): String {
            val sb = StringBuilder()
            val it = actions.descendingIterator()
            while (it.hasNext()) {
                sb.append(it.next().toString())
                if (it.hasNext()) sb.append("\n")
            }
            return sb.toString()
        }

        /**
         * Histories are equal when they hold equal actions in the same order.
         */
        override fun equals(`object`: Any?): Boolean {
            if (`object` !is ActionHistoryManager) return false
            if (`object`.actions.size == actions.size) {
                val iterator = actions.iterator()
                val otherIterator = `object`.actions.iterator()
                while (iterator.hasNext()) {
                    if (iterator.next() != otherIterator.next()) return false
                }
                return true
            }
            return false
        }

        override fun hashCode(): Int {
            var result = actions.toList().hashCode()
            result = 31 * result + hasActions().hashCode()
            return result
        }

        companion object
    }

    /**
     * Orders pile codes by how many face-down cards they hold, largest first. Codes with no
     * face-down pile (waste and foundations) count as 0.
     */
    private inner class PileComparator : Comparator<Int> {
        fun comparePileSizes(pile1: Int, pile2: Int): Int {
            val pileOne = getPile(pile1, true)
            val pileTwo = getPile(pile2, true)
            val size1 = pileOne?.size ?: 0
            val size2 = pileTwo?.size ?: 0
            // The arguments are swapped to sort largest first. Example: sizes 4 and 1 give
            // compare(1, 4) < 0, so the pile with 4 comes first.
            return Integer.compare(size2, size1)
        }

        override fun compare(o1: Int, o2: Int): Int {
            return comparePileSizes(o1, o2)
        }

        override fun equals(other: Any?): Boolean {
            return other is PileComparator
        }

        override fun hashCode(): Int {
            return PileComparator::class.java.hashCode()
        }
    }

    companion object {
        /**
         * Foundation codes in suit order 0..3.
         */
        private val foundationCodes = intArrayOf(-2, -3, -4, -5)
        /**
         * The waste followed by the seven columns. findTableauHint sorts this array in place, so
         * its order carries over between calls.
         */
        private val pileIndices = arrayOf(-1, 0, 1, 2, 3, 4, 5, 6)
        /**
         * One generator shared by every engine. startGame and the copy constructor reseed it from
         * the game number.
         */
        private var random = Random()
    }
}
