/*
 * Runs a game of FreeCell with eight tableau piles, four free cells and four foundations, all
 * addressed by one signed pile number that getPile turns into a pile. Moves go through
 * ActionHistoryManager, which builds a MoveAction, checks it with MoveAction.isValid, performs it
 * and pushes it on a stack so that performNextAction can revert the newest one. A deal is fixed by
 * its seed: startGame reseeds the Random held in the companion object, which every engine shares,
 * before shuffling. serialize and the parsing constructors write and read the same text: the seed,
 * the history, then the sixteen piles in a fixed order. Hint and move searches scan piles in the
 * order of the shared companion array allPileIndices, which findHint re-sorts in place.
 */
package me.zalbevex.solitaire

import me.zalbevex.gameutils.Card
import java.text.ParseException
import java.util.ArrayDeque
import java.util.Arrays
import java.util.Calendar
import java.util.Collections
import java.util.HashSet
import java.util.Locale
import java.util.Random

/**
 * Each engine owns its pile arrays and its history; only the Random and the pile-number arrays in
 * the companion are shared between engines.
 */
class FreeCellGameEngine : GameEngine {
    /**
     * Every move and every revert goes through this manager, so the piles and the recorded actions
     * change together.
     */
    val actionHistory: ActionHistoryManager

    /**
     * Fixed at 8, the tableau count; pileCount reports this, not all sixteen pile numbers that
     * getPile maps.
     */
    val moveCount: Int
        get() = 8

    override fun pileCount(): Int = moveCount

    /**
     * Starts with every pile empty and no history; cards only appear after newGame,
     * startRandomGame or restartGame deals.
     */
    constructor() {
        tableauPiles = Array<SolitairePile?>(8) { SolitairePile() }
        freeCells = Array<SolitairePile?>(4) { SolitairePile() }
        foundationPiles = Array<SolitairePile?>(4) { SolitairePile() }
        actionHistory = ActionHistoryManager()
    }

    /**
     * The copy gets its own pile objects and its own history, so undoing actions on it, as isStateValid
     * does, leaves this engine's piles and history alone.
     */
    private constructor(engine: FreeCellGameEngine) {
        foundationPiles = Array<SolitairePile?>(4) { SolitairePile() }
        for (i in 0..3) {
            foundationPiles[i]!!.prependAll(engine.foundationPiles[i]!!)
        }
        freeCells = Array<SolitairePile?>(4) { SolitairePile() }
        for (i in 0..3) {
            freeCells[i]!!.prependAll(engine.freeCells[i]!!)
        }
        tableauPiles = Array<SolitairePile?>(8) { SolitairePile() }
        for (i in 0..7) {
            tableauPiles[i]!!.prependAll(engine.tableauPiles[i]!!)
        }
        actionHistory = ActionHistoryManager(engine.actionHistory)
        seed = engine.seed
        // random lives in the companion, so reseeding it here also resets the generator that every
        // other engine draws from.
        random = Random(seed)
    }

    /**
     * Reads the text written by serialize: the seed, a dot, the history, then the sixteen piles.
     * Each nested parser reports through a one-element array how many characters it used, and that
     * many are cut off before the next parser runs. Example: a text starting "42.0." gives seed 42
     * and an empty history that consumed 2 characters. The total is written to consumed[0] for an
     * enclosing parser.
     */
    @Throws(ParseException::class)
    constructor(string: String, consumed: IntArray?) {
        var index = 0
        val data = string.split('.', limit = 2).toTypedArray()
        val tmpConsumed = IntArray(1)
        try {
            seed = java.lang.Long.parseLong(data[0])
            // index is the offset into the whole string; it becomes both the reported consumption
            // and the error offset of any ParseException.
            index += data[0].length + 1
            actionHistory = ActionHistoryManager(data[1], tmpConsumed)
            index += tmpConsumed[0]
            foundationPiles = arrayOfNulls(4)
            // Cut off the history text so that the first foundation parser starts right after it.
            data[1] = data[1].substring(tmpConsumed[0])
            for (i in 0..3) {
                // Foundations, then free cells, then tableau: this order must match serialize.
                foundationPiles[i] = SolitairePile(data[1], tmpConsumed)
                index += tmpConsumed[0]
                data[1] = data[1].substring(tmpConsumed[0])
            }
            freeCells = arrayOfNulls(4)
            for (i in 0..3) {
                freeCells[i] = SolitairePile(data[1], tmpConsumed)
                index += tmpConsumed[0]
                data[1] = data[1].substring(tmpConsumed[0])
            }
            tableauPiles = arrayOfNulls(8)
            for (i in 0..7) {
                tableauPiles[i] = SolitairePile(data[1], tmpConsumed)
                index += tmpConsumed[0]
                data[1] = data[1].substring(tmpConsumed[0])
            }
            if (consumed != null) {
                consumed[0] = index
            }
        } catch (e: IndexOutOfBoundsException) {
            // Running past the end of the text and a non-numeric seed both become a ParseException
            // at the offset reached so far; a ParseException from a nested parser passes through
            // with its own offset.
            throw ParseException(string, index)
        } catch (e: NumberFormatException) {
            throw ParseException(string, index)
        }
    }

    fun onInit() {}

    fun newGame() {
        startRandomGame()
    }

    fun startRandomGame() {
        // The game number mixes the next value of the shared Random with the current time in
        // milliseconds.
        val rndSeed = random.nextLong()
        val time = Calendar.getInstance().timeInMillis
        startGame(rndSeed xor time)
    }

    /**
     * Resets every pile and the history, then deals a full deck shuffled with a Random seeded from
     * gameID, so the same gameID reproduces the same deal for the same starting deck order;
     * restartGame relies on this.
     */
    private fun startGame(gameID: Long) {
        seed = gameID
        for (i in 0..7) {
            tableauPiles[i]?.clear()
        }
        for (i in 0..3) {
            freeCells[i]?.clear()
        }
        for (i in 0..3) {
            foundationPiles[i]?.clear()
        }
        // Clearing the history keeps undo from reaching back into the previous game.
        actionHistory.clear()
        random = Random(seed)
        val deck = SolitairePile(Card.newDeck())
        // The freshly seeded Random makes the shuffle depend only on seed and on the order
        // Card.newDeck returns.
        Collections.shuffle(deck, random)
        for (i in 0..7) {
            // Even-numbered piles get 7 cards and odd ones 6: i = 0 gives 7 - 0 = 7 and i = 1
            // gives 7 - 1 = 6, so 4 x 7 + 4 x 6 = 52, the whole deck.
            val nCards = 7 - i % 2
            for (j in 0 until nCards) {
                tableauPiles[i]?.push(deck.pop())
            }
        }
    }

    // Negative numbers are foundations, 0-7 tableau piles and 8-11 free cells.
    private fun getPile(@Pile pileNum: Int): SolitairePile? {
        // Any other number, such as -5 or 12, yields null, which callers treat as no pile.
        return when (pileNum) {
            -1 -> foundationPiles[0]
            -2 -> foundationPiles[1]
            -3 -> foundationPiles[2]
            -4 -> foundationPiles[3]
            8 -> freeCells[0]
            9 -> freeCells[1]
            10 -> freeCells[2]
            11 -> freeCells[3]
            0 -> tableauPiles[0]
            1 -> tableauPiles[1]
            2 -> tableauPiles[2]
            3 -> tableauPiles[3]
            4 -> tableauPiles[4]
            5 -> tableauPiles[5]
            6 -> tableauPiles[6]
            7 -> tableauPiles[7]
            else -> null
        }
    }

    override fun getCard(position: CardPosition): Card? {
        val pile = getPile(position.pile)
        // A position whose faceUp flag is set is answered with null, and an index outside the pile
        // becomes null by catching the exception.
        return if (pile == null || position.faceUp) {
            null
        } else try {
            pile[position.index]
        } catch (e: IndexOutOfBoundsException) {
            null
        }
    }

    /**
     * The newest action, since the history pushes to the head of its deque; MoveAction entries
     * come back as copies.
     */
    override val nextAction: GameAction?
        get() = actionHistory.peekAction()

    /**
     * numCards is forwarded as the MoveAction's pileCardOffset, the index in fromPile where the
     * moved run starts.
     */
    override fun tryMove(numCards: Int, fromPile: Int, toPile: Int): Boolean {
        return actionHistory.tryMove(this, numCards, fromPile, toPile)
    }

    fun canUndo(): Boolean {
        return actionHistory.hasActions()
    }

    /**
     * Reverts the most recent action and reports whether there was one to revert.
     */
    override fun performNextAction(): Boolean {
        return actionHistory.undoLast(this)
    }

    /**
     * Only reports whether an action is available and changes nothing; the reverting is done by
     * performNextAction.
     */
    override fun undo(): Boolean = canUndo()

    override fun isValid(): Boolean = isStateValid()

    /**
     * Redeals the current seed, which also empties the history.
     */
    fun restartGame() {
        startGame(seed)
    }

    /**
     * Layout: seed, '.', the history text, then four foundations, four free cells and eight
     * tableau piles, the order the parsing constructor reads back.
     */
    override fun serialize(): String {
        val sb = StringBuilder()
        sb.append(seed)
        sb.append('.')
        sb.append(actionHistory.serialize())
        for (i in 0..3) {
            val pile = foundationPiles[i]
            sb.append(pile!!.serialize())
        }
        for (i in 0..3) {
            val pile = freeCells[i]
            sb.append(pile!!.serialize())
        }
        for (i in 0..7) {
            val pile = tableauPiles[i]
            sb.append(pile!!.serialize())
        }
        return sb.toString()
    }

    override fun cardCount(position: CardPosition): Int {
        val pile = getPile(position.pile)
        return if (pile == null || position.faceUp) {
            0
        } else pile.size
    }

    /**
     * Engines are equal when every pile, the history and the seed match; free cells are compared
     * inside the tableau loop while i is below 4.
     */
    override fun equals(obj: Any?): Boolean {
        if (obj !is FreeCellGameEngine) {
            return false
        }
        for (i in 0..7) {
            val tableau = tableauPiles[i]
            if (tableau != obj.tableauPiles[i] || i < 4 && freeCells[i] != obj.freeCells[i]) {
                return false
            }
        }
        for (i in 0..3) {
            if (foundationPiles[i] != obj.foundationPiles[i]) {
                return false
            }
        }
        return actionHistory == obj.actionHistory && seed == obj.seed
    }

    /**
     * The seed is left out of the hash. Equal engines still hash alike, because equality also
     * needs equal piles and histories, and canUndo follows from the history.
     */
    override fun hashCode(): Int {
        return (((Arrays.hashCode(foundationPiles) * 31
                + Arrays.hashCode(tableauPiles)) * 31
                + Arrays.hashCode(freeCells)) * 31
                + actionHistory.hashCode()) * 31 + canUndo().hashCode()
    }

    /**
     * For each foundation that is not yet full, works out the next rank it needs and looks for
     * that card of the foundation's suit on top of any tableau pile or free cell. Example:
     * foundation -2 topped by a 4 of suit 1 needs the 5 of suit 1. On success outPosition points
     * at that source card and true is returned; nothing is moved.
     */
    fun findMoveToFoundation(outPosition: CardPosition): Boolean {
        for (i in foundationIndices) {
            val toPile = getPile(i) ?: continue
            // Foundation -n takes suit n - 1.
            val suit: Int = when (i) {
                -4 -> 3
                -3 -> 2
                -2 -> 1
                -1 -> 0
                else -> continue
            }
            val nextCardNum: Int
            val lastCard = toPile.lastOrNull()
            if (lastCard == null) {
                nextCardNum = 1
            } else {
                if (lastCard.rank == 13) {
                    continue
                }
                nextCardNum = lastCard.rank + 1
            }
            // Sources are scanned in the current order of allPileIndices, which findHint may have
            // re-sorted.
            for (fromPileNum in allPileIndices) {
                val fromPile = getPile(fromPileNum) ?: continue
                val card = fromPile.lastOrNull() ?: continue
                if (card.rank == nextCardNum && card.suit == suit) {
                    outPosition.pile = fromPileNum
                    outPosition.index = fromPile.size - 1
                    outPosition.faceUp = false
                    return true
                }
            }
        }
        return false
    }

    /**
     * Orders pile numbers by descending card count, treating an unknown pile as empty. Example:
     * sizes 3 and 7 give signum(7 - 3) = 1, so the 3-card pile sorts after the 7-card one.
     */
    private inner class PileComparator : Comparator<Int> {
        fun comparePiles(pileNumA: Int, pileNumB: Int): Int {
            val pileA = getPile(pileNumA)
            val pileB = getPile(pileNumB)
            val sizeA = if (pileA != null) pileA.size else 0
            val sizeB = if (pileB != null) pileB.size else 0
            return Integer.signum(sizeB - sizeA)
        }

        override fun compare(a: Int, b: Int): Int {
            return comparePiles(a, b)
        }

        /**
         * Every instance orders the same way, so all are equal and share one hash.
         */
        override fun equals(obj: Any?): Boolean {
            return obj is PileComparator
        }

        override fun hashCode(): Int {
            return PileComparator::class.java.hashCode()
        }
    }

    /**
     * True when the cards from fromIndex to the top form an alternating descending run, each card
     * one rank below and of a different color than the card under it. Example: red 9, black 8, red
     * 7 passes; red 9, red 8 fails. A single non-null top card counts as a run, while an empty or
     * unknown pile does not.
     */
    fun isValidRun(@Pile fromPile: Int, fromIndex: Int): Boolean {
        val pile = getPile(fromPile) ?: return false
        if (pile.isEmpty()) {
            return false
        }
        val iterator = pile.listIterator(fromIndex)
        var lastCard: Card = iterator.next() ?: return false
        while (iterator.hasNext()) {
            val card = iterator.next()
            if (card == null || card.color == lastCard.color || card.rank + 1 != lastCard.rank) {
                return false
            }
            lastCard = card
        }
        return true
    }

    /**
     * Writes one suggested move to outPosition, with element 0 the source card and element 1 the
     * destination. It tries three passes in order: a run onto a tableau card one rank higher of
     * the other color, then a card onto its foundation, then a pile whose bottom card is a king
     * into an empty pile. The first match wins.
     */
    fun findHint(outPosition: Array<CardPosition>): Boolean {
        // Sorts the companion's allPileIndices in place, largest pile first; every later scan by
        // any engine sees this order.
        Arrays.sort(allPileIndices, PileComparator())
        for (fromPileNum in allPileIndices) {
            val pile = getPile(fromPileNum) ?: continue
            val pileSize = pile.size
            for (index in 0 until pileSize) {
                val card = pile[index] ?: return false
                // A king has no higher card to go onto, and only a valid run from index to the top
                // can move as a unit.
                if (card.rank != 13 && isValidRun(fromPileNum, index)) {
                    val nextCardNum = card.rank + 1
                    // The destination must carry the other color value: color 1 needs 0, anything
                    // else needs 1.
                    val nextCardSuitColor: Int = if (card.color == 1) {
                        0
                    } else {
                        1
                    }
                    for (toPileNum in allPileIndices) {
                        // The run cannot go back onto its own pile, and a free cell can only take
                        // the source's top card.
                        if (toPileNum == fromPileNum || toPileNum >= 8 && index != pile.size - 1) {
                            continue
                        }
                        val toPile = getPile(toPileNum) ?: continue
                        if (toPileNum >= 8 && toPile.size >= 1) {
                            continue
                        }
                        // Empty destinations are skipped in this pass; only the last pass looks at
                        // empty piles.
                        val targetCard = toPile.lastOrNull() ?: continue
                        if (targetCard.rank == nextCardNum && targetCard.color == nextCardSuitColor) {
                            outPosition[0].pile = fromPileNum
                            outPosition[0].index = index
                            outPosition[0].faceUp = false
                            outPosition[1].pile = toPileNum
                            outPosition[1].index = toPile.size - 1
                            outPosition[1].faceUp = false
                            return true
                        }
                    }
                }
            }
        }
        // Same search as findMoveToFoundation, but the hint also records the destination.
        for (foundationNum in foundationIndices) {
            val foundation = getPile(foundationNum)
            val suit: Int = when (foundationNum) {
                -4 -> 3
                -3 -> 2
                -2 -> 1
                -1 -> 0
                else -> return false
            }
            if (foundation != null) {
                val nextCardNum: Int
                val lastCard = foundation.lastOrNull()
                if (lastCard == null) {
                    nextCardNum = 1
                } else {
                    if (lastCard.rank == 13) {
                        continue
                    }
                    nextCardNum = lastCard.rank + 1
                }
                for (fromPileNum in allPileIndices) {
                    val fromPile = getPile(fromPileNum) ?: continue
                    val card = fromPile.lastOrNull() ?: continue
                    if (card.rank == nextCardNum && card.suit == suit) {
                        outPosition[0].pile = fromPileNum
                        outPosition[0].index = fromPile.size - 1
                        outPosition[0].faceUp = false
                        outPosition[1].pile = foundationNum
                        // The destination index is the current top card, or 0 for an empty
                        // foundation; tryMoveToFoundation instead reports the size, the slot the
                        // card would take.
                        outPosition[1].index = if (foundation.size == 0) 0 else foundation.size - 1
                        outPosition[1].faceUp = false
                        return true
                    }
                }
            }
        }
        // Here fromPileNum is the empty pile and toPileNum the pile whose bottom card is a king.
        // canMove with index 0 checks moving that whole pile, so the roles are swapped when
        // written out.
        for (fromPileNum in allPileIndices) {
            val pile = getPile(fromPileNum)
            if (pile != null && pile.size == 0) {
                for (toPileNum in allPileIndices) {
                    val toPile = getPile(toPileNum)
                    if (toPile != null && fromPileNum != toPileNum) {
                        val kingPile = getPile(toPileNum)
                        if (kingPile != null && kingPile.size != 0) {
                            val card = toPile.firstOrNull()
                            if (card != null && card.rank == 13 && canMove(0, toPileNum, fromPileNum)) {
                                outPosition[0].pile = toPileNum
                                outPosition[0].index = 0
                                outPosition[1].pile = fromPileNum
                                outPosition[1].index = 0
                                return true
                            }
                        }
                    }
                }
            }
        }
        return false
    }

    /**
     * Readable dump of the game number, each pile and the history, oldest action first.
     */
    override fun toString(): String {
        val sb = StringBuilder()
        sb.append("Game number: ")
        sb.append(String.format(Locale.getDefault(), "%d", seed))
        sb.append('\n')
        for (i in 0..7) {
            sb.append("Solitaire pile ").append(i).append(": ").append(tableauPiles[i]).append('\n')
        }
        for (i in 0..3) {
            sb.append("Cell ").append(i).append(": ").append(freeCells[i]).append('\n')
        }
        // Foundation i gets a suit name here; the names only affect this text.
        for (i in 0..3) {
            when (i) {
                0 -> sb.append("Hearts")
                1 -> sb.append("Clubs")
                2 -> sb.append("Diamonds")
                3 -> sb.append("Spades")
            }
            sb.append(" Foundation: ").append(foundationPiles[i]).append('\n')
        }
        sb.append("Action History: ").append(actionHistory.toString()).append('\n')
        return sb.toString()
    }

    // Checks that all 52 cards are present and no free cell holds more than one card,
    // then repeats the check on the state reached by undoing every action.
    fun isStateValid(): Boolean {
        // A set counts each distinct card once; presence is then checked against Card(rank, suit)
        // for ranks 1 to 13 and suits 0 to 3, which relies on Card equality.
        val disjointPile = HashSet<Card>()
        for (i in 0..7) {
            val pile = tableauPiles[i]
            disjointPile.addAll(pile!!)
        }
        for (i in 0..3) {
            val pile = foundationPiles[i]
            disjointPile.addAll(pile!!)
        }
        for (i in 0..3) {
            val pile = freeCells[i]
            disjointPile.addAll(pile!!)
        }
        for (i in 0..3) {
            for (j in 1..13) {
                if (!disjointPile.contains(Card(j, i))) return false
            }
        }
        for (pile in freeCells) {
            if (pile!!.size > 1) {
                return false
            }
        }
        // The copy is unwound one action at a time through performNextAction, so the layout it started from
        // must also pass the checks.
        if (actionHistory.hasActions()) {
            // Check the initial state as well
            val other = FreeCellGameEngine(this)
            while (other.actionHistory.hasActions()) {
                other.performNextAction()
            }
            // The copy's history is empty by now, so the recursive call stops after its own
            // checks.
            return other.isStateValid()
        }
        return true
    }

    /**
     * Checks whether the card at index in fromPile can go straight to its suit's foundation. If
     * so, it writes that foundation and the slot the card would occupy to outPosition, without
     * moving anything. Example: a card of suit 2 targets pile -3; with 5 cards already there, the
     * slot is 5.
     */
    fun tryMoveToFoundation(index: Int, @Pile fromPile: Int, outPosition: CardPosition): Boolean {
        val pile = getPile(fromPile) ?: return false
        val c = pile[index] ?: return false
        val foundationPileNum: Int
        val foundationNum: Int
        // foundationPileNum holds the foundation pile number for the card's suit, -(suit + 1).
        when (c.suit) {
            0 -> {
                foundationPileNum = -1
                foundationNum = 0
            }
            1 -> {
                foundationPileNum = -2
                foundationNum = 1
            }
            2 -> {
                foundationPileNum = -3
                foundationNum = 2
            }
            3 -> {
                foundationPileNum = -4
                foundationNum = 3
            }
            else -> throw IllegalStateException(c.suit.toString() + " is not a valid suit.")
        }
        // The rule that only the top card may go to a foundation comes from MoveAction.isValid.
        if (actionHistory.canMove(this, index, fromPile, foundationPileNum)) {
            outPosition.pile = foundationPileNum
            outPosition.index = foundationPiles[foundationNum]!!.size
            outPosition.faceUp = false
            return true
        }
        return false
    }

    /**
     * Won only when each of the four foundations holds exactly 13 cards.
     */
    override fun isWon(): Boolean {
        for (pile in foundationPiles) {
            if (pile == null || pile.size != 13) {
                return false
            }
        }
        return true
    }

    /**
     * Array index i matches pile number i for the tableau; free cell i is pile 8 + i and
     * foundation i is pile -(i + 1).
     */
    private val tableauPiles: Array<SolitairePile?>
    private val foundationPiles: Array<SolitairePile?>
    private val freeCells: Array<SolitairePile?>
    /**
     * index is the start of the run in fromPile, as in MoveAction; nothing is moved.
     */
    fun canMove(index: Int, @Pile fromPile: Int, @Pile toPile: Int): Boolean {
        return actionHistory.canMove(this, index, fromPile, toPile)
    }

    /**
     * Marks ints that hold a pile number; with source retention it is dropped after compilation
     * and has no effect at run time.
     */
    @Retention(AnnotationRetention.SOURCE)
    @Target(AnnotationTarget.FIELD, AnnotationTarget.VALUE_PARAMETER, AnnotationTarget.LOCAL_VARIABLE)
    annotation class Pile {
        companion object
    }

    /**
     * Stack of performed actions with the newest at the head of the deque; it validates, applies
     * and reverts moves on the engine passed in, and is serialized inside the engine's text.
     */
    class ActionHistoryManager : Marshallable {
        private val actions: ArrayDeque<GameAction>

        constructor() {
            actions = ArrayDeque()
        }

        /**
         * Deep copy: each MoveAction is rebuilt, and only MoveAction entries are carried over.
         */
        constructor(historyManager: ActionHistoryManager) {
            actions = ArrayDeque(historyManager.actions.size)
            for (action in historyManager.actions) {
                if (action is MoveAction) {
                    actions.add(MoveAction(action))
                }
            }
        }

        /**
         * Parses a count, '.', then that many entries, each an 'M' followed by a MoveAction text.
         * Example: "1.M3.8.5.1." reads count 1 (index 2), the 'M' (3) and a move that consumed 8,
         * for 11 in all. Entries are appended in the order read, the head-first order serialize
         * wrote, so the newest action stays at the head.
         */
        @Throws(ParseException::class)
        constructor(string: String, consumed: IntArray?) {
            var index = 0
            actions = ArrayDeque()
            val consumedLocal = IntArray(1)
            try {
                val masterSplit = string.split('.', limit = 2).toTypedArray()
                val actionCount = Integer.parseInt(masterSplit[0])
                index += masterSplit[0].length + 1
                for (i in 0 until actionCount) {
                    val type = masterSplit[1][0]
                    if (type == 'M') {
                        index++
                        val moveAction = MoveAction(masterSplit[1].substring(1), consumedLocal)
                        actions.add(moveAction)
                    }
                    // The extra 1 skips the 'M' that was cut off before the move was parsed.
                    masterSplit[1] = masterSplit[1].substring(consumedLocal[0] + 1)
                    index += consumedLocal[0]
                }
                if (consumed != null) {
                    consumed[0] = index
                }
            } catch (e: IndexOutOfBoundsException) {
                throw ParseException(string, index)
            } catch (e: NumberFormatException) {
                // A NumberFormatException from the move parser, which does not catch it itself,
                // also becomes a ParseException here.
                throw ParseException(string, index)
            }
        }

        /**
         * A MoveAction comes back as a copy, so changing it cannot alter the stored history.
         */
        fun peekAction(): GameAction? {
            val action = actions.peekFirst()
            return if (action is MoveAction) {
                MoveAction(action)
            } else action
        }

        /**
         * The action is recorded only if perform succeeded, so a refused move leaves the history
         * unchanged.
         */
        fun applyAction(gameEngine: FreeCellGameEngine, action: GameAction): Boolean {
            if (action.perform(gameEngine)) {
                actions.push(action)
                return true
            }
            return false
        }

        /**
         * No check is made before reverting: revert uses the stored card count, so the piles must
         * still be as the action left them.
         */
        fun undoLast(gameEngine: FreeCellGameEngine): Boolean {
            if (!actions.isEmpty()) {
                actions.pop().revert(gameEngine)
                return true
            }
            return false
        }

        fun hasActions(): Boolean {
            return !actions.isEmpty()
        }

        fun clear() {
            actions.clear()
        }

        /**
         * A pure check: cardsToMove is passed on as the run's starting index in fromPile.
         */
        fun canMove(gameEngine: FreeCellGameEngine, cardsToMove: Int, @Pile fromPile: Int, @Pile toPile: Int): Boolean {
            return MoveAction.isValid(gameEngine, fromPile, toPile, cardsToMove)
        }

        fun tryMove(gameEngine: FreeCellGameEngine, cardsToMove: Int, @Pile fromPile: Int, @Pile toPile: Int): Boolean {
            return applyAction(gameEngine, MoveAction(fromPile, toPile, cardsToMove))
        }

        /**
         * Writes the count, then each action from the head, newest first, in the format the
         * parsing constructor reads.
         */
        override fun serialize(): String {
            val sb = StringBuilder()
            sb.append(actions.size)
            sb.append('.')
            for (action in actions) {
                if (action is MoveAction) {
                    sb.append('M')
                }
                sb.append(action.serialize())
            }
            return sb.toString()
        }

        /**
         * Compares actions pairwise in stack order; sizes are compared first so the second
         * iterator cannot run out.
         */
        override fun equals(obj: Any?): Boolean {
            if (obj !is ActionHistoryManager) {
                return false
            }
            if (obj.actions.size != actions.size) {
                return false
            }
            val iterator = actions.iterator()
            val otherIter = obj.actions.iterator()
            while (iterator.hasNext()) {
                if (iterator.next() != otherIter.next()) {
                    return false
                }
            }
            return true
        }

        /**
         * Combines the list hash, the newest action and whether any action exists; all three
         * follow from the action list, so equal histories hash alike.
         */
        override fun hashCode(): Int {
            val nextHash = actions.toList().hashCode()
            val peekHash: Int
            val peek = peekAction()
            peekHash = peek?.hashCode() ?: 0
            return (nextHash * 31
                    + peekHash) * 31 + hasActions().hashCode()
        }

        override fun toString(): String {
            val sb = StringBuilder()
            // Descending iteration runs from tail to head, so the text lists the oldest action
            // first.
            val iterator = actions.descendingIterator()
            while (iterator.hasNext()) {
                sb.append(iterator.next().toString())
                if (iterator.hasNext()) {
                    sb.append("\n")
                }
            }
            return sb.toString()
        }

        companion object
    }

    /**
     * One move of the run starting at pileCardOffset in fromPile onto the top of toPile;
     * cardsMoved records how many cards perform actually moved, so revert takes back exactly that
     * many.
     */
    class MoveAction : GameAction {
        @Pile
        val fromPile: Int

        @Pile
        val toPile: Int
        private var pileCardOffset: Int
        var cardsMoved: Int

        constructor(@Pile fromPile: Int, @Pile toPile: Int, pileCardOffset: Int) {
            cardsMoved = 0
            this.fromPile = fromPile
            this.toPile = toPile
            this.pileCardOffset = pileCardOffset
        }

        override fun perform(gameLogic: GameEngine): Boolean {
            if (gameLogic is FreeCellGameEngine) {
                val sPile: SolitairePile? = gameLogic.getPile(fromPile)
                val dPile: SolitairePile? = gameLogic.getPile(toPile)
                if (isValidMove(gameLogic) && sPile != null && dPile != null) {
                    // Example: a 6-card source with offset 3 appends cards 3, 4 and 5 to the
                    // destination, then pops three times, leaving 3 cards and cardsMoved = 3. The
                    // append comes before the pops because the sub-list reads from the source.
                    dPile.addAll(sPile.subList(pileCardOffset, sPile.size))
                    while (sPile.size > pileCardOffset) {
                        cardsMoved++
                        sPile.pop()
                    }
                    return true
                }
            }
            return false
        }

        /**
         * Takes the last cardsMoved cards of the destination and appends them back onto the source
         * in their original order, then pops them off the destination, without any validity check.
         */
        override fun revert(gameLogic: GameEngine) {
            if (gameLogic is FreeCellGameEngine) {
                val sPile: SolitairePile? = gameLogic.getPile(fromPile)
                val dPile: SolitairePile? = gameLogic.getPile(toPile)
                if (sPile != null && dPile != null) {
                    sPile.addAll(dPile.subList(dPile.size - cardsMoved, dPile.size))
                    for (i in 0 until cardsMoved) {
                        dPile.pop()
                    }
                }
            }
        }

        private fun isValidMove(gameLogic: GameEngine): Boolean {
            return isValid(gameLogic, fromPile, toPile, pileCardOffset)
        }

        /**
         * Four numbers, each followed by a dot. Example: a move from 3 to 8 at offset 5 with 1
         * card moved gives "3.8.5.1.".
         */
        override fun serialize(): String {
            return String.format(Locale.getDefault(), "%d%c%d%c%d%c%d%c",
                    fromPile, '.',
                    toPile, '.',
                    pileCardOffset, '.',
                    cardsMoved, '.')
        }

        /**
         * Because cardsMoved is compared too, a performed copy of a move differs from an
         * unperformed one.
         */
        override fun equals(obj: Any?): Boolean {
            return if (obj is MoveAction) {
                obj.fromPile == fromPile
                        && obj.toPile == toPile
                        && obj.pileCardOffset == pileCardOffset
                        && obj.cardsMoved == cardsMoved
            } else false
        }

        override fun hashCode(): Int {
            return ((fromPile * 31
                    + toPile) * 31
                    + pileCardOffset) * 31 + cardsMoved
        }

        override fun toString(): String {
            return String.format(Locale.getDefault(), "move (%d card%s @ %d. from pile %d to pile %d.)",
                    cardsMoved, if (cardsMoved == 1) "" else "s",
                    pileCardOffset, fromPile,
                    toPile)
        }

        constructor(action: MoveAction) {
            fromPile = action.fromPile
            toPile = action.toPile
            pileCardOffset = action.pileCardOffset
            cardsMoved = action.cardsMoved
        }

        /**
         * Reads four dot-terminated numbers; splitting with a limit of 5 leaves everything after
         * them as the fifth part. consumed reports the field lengths plus four dots, 8 for
         * "3.8.5.1.". A non-numeric field throws NumberFormatException out of this constructor.
         */
        @Throws(ParseException::class)
        constructor(string: String, consumed: IntArray?) {
            var index = 0
            val data = string.split('.', limit = 5).toTypedArray()
            try {
                fromPile = Integer.parseInt(data[0])
                index += data[0].length + 1
                toPile = Integer.parseInt(data[1])
                index += data[1].length + 1
                pileCardOffset = Integer.parseInt(data[2])
                index += data[2].length + 1
                cardsMoved = Integer.parseInt(data[3])
                index += data[3].length + 1
                if (consumed != null) {
                    consumed[0] = index
                }
            } catch (e: IndexOutOfBoundsException) {
                throw ParseException(string, index)
            }
        }

        companion object {
            /**
             * Both pile numbers must exist, and a foundation or free cell only takes the source's
             * top card. Foundation to foundation is refused, a free cell must be empty, and the
             * cards from pileCardOffset up must form a valid run. An empty destination takes any
             * card in a free cell, a king on the tableau, or an ace of the matching suit on a
             * foundation. Otherwise the card must be one rank lower and of the other color on the
             * tableau, or one rank higher and of the matching suit on a foundation.
             */
            fun isValid(engine: GameEngine, @Pile fromPile: Int, @Pile toPile: Int, pileCardOffset: Int): Boolean {
                if (engine !is FreeCellGameEngine) {
                    return false
                }
                val fromPileObj: SolitairePile? = engine.getPile(fromPile)
                val toPileObj: SolitairePile? = engine.getPile(toPile)
                // && binds tighter than ||, so this is true when a card of suit s goes to
                // foundation -(s + 1), for example suit 2 with pile -3.
                val matchesSuit = { c: Card, i: Int ->
                    c.suit == 1
                            && i == -2 || c.suit == 0
                            && i == -1 || c.suit == 2
                            && i == -3 || c.suit == 3
                            && i == -4
                }
                if (fromPileObj != null && toPileObj != null) {
                    if (toPile < 0 || toPile >= 8) {
                        if (pileCardOffset != fromPileObj.size - 1) {
                            return false
                        }
                    }
                    if (fromPile < 0 && toPile < 0) {
                        return false
                    }
                    val fromCard = fromPileObj[pileCardOffset] ?: return false
                    val toCard = if (toPileObj.size == 0) null else toPileObj[toPileObj.size - 1]
                    if (toPile >= 8 && toPileObj.size > 0) {
                        return false
                    }
                    // Example: a black 7 onto a red 8 in tableau pile 2 passes the non-empty
                    // branch; the same 7 onto an empty tableau pile fails, since only a king may
                    // go there.
                    val moveOk: Boolean = if (toCard == null) {
                        toPile >= 8 && toPile <= 11 || toPile >= 0 && fromCard.rank == 13 || toPile < 0 && fromCard.rank == 1 && matchesSuit(fromCard, toPile)
                    } else {
                        toPile >= 0 && fromCard.color != toCard.color
                                && fromCard.rank == toCard.rank - 1 || toPile < 0
                                && fromCard.rank == toCard.rank + 1
                                && matchesSuit(fromCard, toPile)
                    }
                    return engine.isValidRun(fromPile, pileCardOffset) && moveOk
                }
                return false
            }
        }
    }

    companion object {
        /**
         * Foundation pile numbers in suit order, -1 for suit 0 through -4 for suit 3.
         */
        private val foundationIndices = intArrayOf(-1, -2, -3, -4)
        /**
         * Boxed so that Arrays.sort can take PileComparator; shared by every engine and reordered
         * in place by findHint.
         */
        private val allPileIndices: Array<Int> = arrayOf(0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11)
        /**
         * Shared by all engines: startGame and the copy constructor reseed it, and startRandomGame
         * draws the next game number from it.
         */
        private var random: Random = Random()
    }
}
