/*
 * Holds a Spider solitaire game: face-down and face-up cards for each pile, a stock, a waste pile
 * that collects completed 13-card runs, and a history of actions. Play goes through
 * ActionHistoryManager. tryMove and dealStock build a MoveAction or DealAction; the action checks
 * legality, changes the engine's piles and records the counts it needs, and the history pushes it
 * so performNextAction can pop and revert it. initGame builds a game from a seed and settings.
 * serialize and the string constructor round-trip the whole state as dot-separated fields. Hint
 * search, run detection and validation all read piles through getPile.
 */
package me.zalbevex.solitaire

import java.text.ParseException
import java.util.ArrayDeque
import java.util.Calendar
import java.util.Collections
import java.util.Comparator
import java.util.Locale
import java.util.Random
import kotlin.annotation.AnnotationRetention
import kotlin.annotation.AnnotationTarget
import kotlin.annotation.Retention
import kotlin.annotation.Target
import me.zalbevex.gameutils.Card

/**
 * visiblePiles and hiddenPiles are parallel arrays of length pileCount: index i of each describes
 * the same pile. A face-down card moves to the face-up side only when that pile's face-up cards
 * run out.
 */
class SpiderGameEngine : GameEngine {
    /**
     * Face-up cards of each pile, with the top card at the end; moves, deals and run clears act on
     * these.
     */
    private var visiblePiles: Array<SolitairePile>
    /**
     * Receives completed runs 13 cards at a time and returns them on revert. isComplete and
     * getFoundationCount derive their results from its size.
     */
    private val wastePile: SolitairePile
    /**
     * Stays null after the no-argument constructor until initGame runs. Many methods dereference
     * it with !!, so a game must be started or parsed before they are called.
     */
    private var stock: SolitairePile? = null
    /**
     * Face-down cards of each pile; only its top card is ever popped, to refill an emptied face-up
     * pile.
     */
    private var hiddenPiles: Array<SolitairePile>
    /**
     * Kept for the engine's lifetime; a new game clears it rather than replacing it.
     */
    private val history: ActionHistoryManager

    /**
     * Number of piles; getMoveCount and pileCount() both return it, and every per-pile loop runs
     * to it.
     */
    var pileCount: Int = 0
        private set
    private var suitCount: Int = 0
    private var deckCount: Int = 0

    /**
     * Creates an engine with no piles and no stock; startRandomGame, startNewGame or restartGame
     * must run before play.
     */
    constructor() {
        this.pileCount = 0

        this.visiblePiles = Array<SolitairePile>(this.pileCount) { SolitairePile() }
        this.wastePile = SolitairePile()
        this.hiddenPiles = Array<SolitairePile>(this.pileCount) { SolitairePile() }
        this.history = ActionHistoryManager()
    }

    /**
     * Builds a separate engine with fresh pile objects filled from the other engine's piles and a
     * copied history. isStateValid uses it to undo actions without disturbing the original. The
     * source must already have a stock.
     */
    private constructor(other : SpiderGameEngine) {
        this.pileCount = other.getMoveCount()
        this.suitCount = other.suitCount
        this.deckCount = other.deckCount

        this.visiblePiles = Array<SolitairePile>(this.getMoveCount()) { SolitairePile() }
        this.hiddenPiles = Array<SolitairePile>(this.getMoveCount()) { SolitairePile() }
        this.stock = SolitairePile()
        this.wastePile = SolitairePile()
        for (p in 0 until this.getMoveCount()) {
            visiblePiles[p] = SolitairePile()
            hiddenPiles[p] = SolitairePile()

            visiblePiles[p].prependAll(other.visiblePiles[p])
            hiddenPiles[p].prependAll(other.hiddenPiles[p])
        }
        this.stock!!.prependAll(other.stock!!)
        this.wastePile.prependAll(other.wastePile)

        this.history = ActionHistoryManager(other.history)
        this.gameNumber = other.gameNumber
        // random is the companion's single shared Random, so this reseeds the generator that every
        // engine's startRandomGame draws from.
        random = Random(this.gameNumber)
    }

    @Throws(ParseException::class)
    constructor(string: String, numParsed: IntArray? = null) {
        var num = 0
        val stringTokens = string.split('.', limit = 5).toMutableList()

        val convertedCtr = IntArray(1)
        try {
            this.pileCount = stringTokens[0].toInt()
            num += stringTokens[0].length + 1

            this.gameNumber = stringTokens[1].toLong()
            num += stringTokens[1].length + 1

            this.suitCount = stringTokens[2].toInt()
            num += stringTokens[2].length + 1

            this.deckCount = stringTokens[3].toInt()
            num += stringTokens[3].length + 1

            // The history comes first in the tail, and the pile data begins right after the
            // characters it consumed.
            this.history = ActionHistoryManager(stringTokens[4], convertedCtr)
            num += convertedCtr[0]
            stringTokens[4] = stringTokens[4].substring(convertedCtr[0])

            // Arrays are sized from the parsed pile count. Each pile reads hidden then visible,
            // the same order serialize writes them in.
            this.hiddenPiles = Array<SolitairePile>(this.getMoveCount()) { SolitairePile() }
            this.visiblePiles = Array<SolitairePile>(this.getMoveCount()) { SolitairePile() }
            for (i in 0 until this.getMoveCount()) {
                this.hiddenPiles[i] = SolitairePile(stringTokens[4], convertedCtr)
                num += convertedCtr[0]
                stringTokens[4] = stringTokens[4].substring(convertedCtr[0])

                this.visiblePiles[i] = SolitairePile(stringTokens[4], convertedCtr)
                num += convertedCtr[0]
                stringTokens[4] = stringTokens[4].substring(convertedCtr[0])
            }

            this.stock = SolitairePile(stringTokens[4], convertedCtr)
            num += convertedCtr[0]
            stringTokens[4] = stringTokens[4].substring(convertedCtr[0])

            this.wastePile = SolitairePile(stringTokens[4], convertedCtr)
            num += convertedCtr[0]
            stringTokens[4] = stringTokens[4].substring(convertedCtr[0])

            numParsed?.set(0, num)
        }
        catch (e: IndexOutOfBoundsException) {
            throw ParseException(string, num)
        }
        catch (e: NumberFormatException) {
            throw ParseException(string, num)
        }
    }

    /**
     * Finds one suggested move and writes its source into outPosition[0] and its target into
     * outPosition[1]; the array needs at least two entries. Pass one looks for a pile's top
     * single-suit run whose lowest card can go onto another pile's top card of the next rank and
     * same color. Pass two drops the color condition. Pass three targets an empty pile. Returns
     * false when no pass finds anything.
     */
    fun findHint(outPosition: Array<CardPosition>): Boolean {
        // Piles are tried in pileIndices order, which initGame sorts by descending face-down
        // count. Ties stay in index order, so piles with more hidden cards are suggested first.
        for (fp in pileIndices) {
            val floppyPile = getPile(fp, false)
            if (floppyPile != null) {
                // breakIdx is the index where the top single-suit run starts, for example 0 when
                // the whole face-up pile is one run; -1 means an empty pile.
                val breakIdx = findBreakInSuit(fp)
                if (breakIdx != -1) {
                    val brk = floppyPile[breakIdx]
                    // A rank-13 card has no higher rank to go onto, so it can never be the card
                    // that moves here.
                    if (brk == null || brk.rank == 13) {
                        continue
                    }
                    val anchor = brk.rank+1

                    for (pth in pileIndices) {
                        if (pth == fp) {
                            continue
                        }

                        val anchorPile = getPile(pth, false)
                        if (anchorPile != null) {
                            val lastCard = anchorPile.lastOrNull()
                            if (lastCard == null || lastCard.rank != anchor || lastCard.color != brk.color) {
                                continue
                            }

                            // Both positions get faceUp = false. getCard and cardCount pass that
                            // flag as getPile's faceDown argument, so these positions address the
                            // face-up piles.
                            val floppyPos = outPosition[0]
                            floppyPos.pile = fp
                            floppyPos.index = breakIdx
                            floppyPos.faceUp = false
                            val anchorPos = outPosition[1]
                            anchorPos.pile = pth
                            // The target index is the anchor pile's current top card.
                            anchorPos.index = anchorPile.size-1
                            anchorPos.faceUp = false
                            return true
                        }
                    }
                }
            }
        }

        // Second pass, the same search with any suit: only rank is checked against the next-higher
        // card.
        for (fp in pileIndices) {
            val floppyPile = getPile(fp, false)
            if (floppyPile != null) {
                val breakIdx = findBreakInSuit(fp)
                if (breakIdx != -1) {
                    val brk = floppyPile[breakIdx]
                    if (brk == null || brk.rank == 13) {
                        continue
                    }
                    val anchor = brk.rank+1

                    for (pth in pileIndices) {
                        if (pth == fp) {
                            continue
                        }

                        val anchorPile = getPile(pth, false)
                        if (anchorPile != null) {
                            val lastCard = anchorPile.lastOrNull()
                            if (lastCard == null || lastCard.rank != anchor) {
                                continue
                            }

                            val floppyPos = outPosition[0]
                            floppyPos.pile = fp
                            floppyPos.index = breakIdx
                            floppyPos.faceUp = false
                            val anchorPos = outPosition[1]
                            anchorPos.pile = pth
                            anchorPos.index = anchorPile.size-1
                            anchorPos.faceUp = false
                            return true
                        }
                    }
                }
            }
        }

        // Third pass: the first empty face-up pile in pileIndices order becomes the target.
        // emptyPile can keep a non-empty pile when none is empty, which is why epIdx is checked
        // too.
        var emptyPile: SolitairePile? = null
        var epIdx = -1
        for (fp in pileIndices) {
            emptyPile = getPile(fp, false)
            if (emptyPile != null && emptyPile.size == 0) {
                epIdx = fp
                break
            }
        }

        if (emptyPile != null && epIdx != -1) {
            var sourcePile: Int = -1
            var sourcePos: Int = -1
            // Only piles that still hide cards and have face-up cards qualify. The one whose top
            // run starts lowest wins, so breaks at 3 then 1 pick 1; on ties the earlier pile
            // stays.
            for (swapSource in pileIndices) {
                val otherPile = getPile(swapSource, false)
                if (otherPile == null) {
                    continue
                }

                val otherPileHidden = getPile(swapSource, true)
                if (otherPileHidden == null || otherPileHidden.size == 0) {
                    continue
                }

                val firstCard = otherPile.firstOrNull()
                if (firstCard == null) {
                    continue
                }

                if (epIdx == swapSource) {
                    continue
                }

                val swapBreak = findBreakInSuit(swapSource)
                if (swapBreak == -1 || (sourcePos != -1 && swapBreak >= sourcePos)) {
                    continue
                }

                sourcePile = swapSource
                sourcePos = swapBreak
            }

            // Fallback when no pile qualifies: any other pile with at least two face-up cards,
            // moving everything above its bottom card (index 1). Because the loop does not break,
            // the last such pile in pileIndices order is chosen.
            if (sourcePile == -1) {
                for (somePile in pileIndices) {
                    if (somePile == epIdx) {
                        continue
                    }

                    val aPile = getPile(somePile, false)
                    if (aPile != null && aPile.size > 1) {
                        sourcePile = somePile
                        sourcePos = 1
                    }
                }
            }

            if (sourcePile != -1) {
                val genSrc = outPosition[0]
                genSrc.pile = sourcePile
                genSrc.index = sourcePos
                genSrc.faceUp = false

                val emptyPlace = outPosition[1]
                emptyPlace.pile = epIdx
                // The index for an empty target is 0, the first slot it will fill.
                emptyPlace.index = 0
                emptyPlace.faceUp = false

                return true
            }
        }
        return false
    }

    private fun findBreakInSuit(pileIndex: Int): Int {
        // Single-suit form of findFirstBreak: a change of suit also ends a run.
        return findFirstBreak(pileIndex, true)
    }

    /**
     * True when the cards from index to the top each drop one rank and share one suit; a single
     * card counts. MoveAction legality and the 13-card clear checks both use it.
     */
    fun isRunFrom(pileIndex: Int, index: Int): Boolean {
        return this.isSequenceFrom(pileIndex, index, true)
    }

    /**
     * Walks upward from index, comparing each card to the one below it. For example ranks 7, 6, 5
     * pass, while 7, 5 fail on rank and a suit change fails when requireSuits is set. An empty
     * pile, an index at the end, or a null card gives false.
     */
    private fun isSequenceFrom(pileIndex: Int, index: Int, requireSuits: Boolean): Boolean {
        val pile = getPile(pileIndex, false)
        if (pile == null || pile.size == 0) {
            return false
        }

        val iter = pile.listIterator(index)
        if (!iter.hasNext()) {
            return false
        }

        var prevCard = iter.next()

        // check the rest
        while (iter.hasNext()) {
            val nxt = iter.next()
            if (nxt == null) {
                return false
            }
            else if (nxt.rank+1 != prevCard!!.rank) {
                return false
            }
            else if (requireSuits && nxt.suit != prevCard.suit) {
                return false
            }

            prevCard = nxt
        }

        return true
    }

    /**
     * Scans the face-up pile from the bottom and remembers the last position where the descending
     * sequence broke, so the result is where the top run begins. For example, same-suit ranks 10,
     * 9, 5, 4, 3 return 2 because 5 does not follow 9. A one-card pile returns 0; an empty pile or
     * a null card returns -1.
     */
    private fun findFirstBreak(pileIndex: Int, requireSuits: Boolean): Int {
        val pile = getPile(pileIndex, false)
        if (pile == null || pile.isEmpty()) {
            return -1
        }

        val iter = pile.listIterator()
        var prevCard: Card? = iter.next()
        var pos = 0

        var breakPos = 0
        // check the rest
        while (iter.hasNext()) {
            ++pos
            val nxt = iter.next()
            if (nxt == null || prevCard == null) {
                return -1
            }
            else if (nxt.rank+1 != prevCard.rank) {
                // A rank break restarts the run at this card, and it becomes the new card to
                // compare against.
                breakPos = pos
                prevCard = nxt
                continue
            }
            else if (requireSuits && nxt.suit != prevCard.suit) {
                breakPos = pos
                prevCard = nxt
                continue
            }

            prevCard = nxt
        }

        // With no break at all, breakPos stays 0 and the whole pile is one run.
        return breakPos
    }

    fun getDeckCount(): Int {
        return deckCount
    }

    fun getSuitCount(): Int {
        return suitCount
    }

    /**
     * Returns the pile count, not a number of moves; the rest of the class uses it as the pile
     * count.
     */
    fun getMoveCount(): Int {
        return pileCount
    }

    override fun pileCount(): Int = pileCount

    /**
     * faceDown selects hiddenPiles, otherwise visiblePiles. Returns null for indices at or past
     * the array's size, and the when maps only 0 to 9, so negative indices and indices above 9
     * also give null.
     */
    private fun getPile(pileIndex: Int, faceDown: Boolean): SolitairePile? {
        val pileArray = if (faceDown) hiddenPiles else visiblePiles
        if (pileIndex >= pileArray.size) {
            return null
        }

        return when (pileIndex) {
            0 -> pileArray[0]
            1 -> pileArray[1]
            2 -> pileArray[2]
            3 -> pileArray[3]
            4 -> pileArray[4]
            5 -> pileArray[5]
            6 -> pileArray[6]
            7 -> pileArray[7]
            8 -> pileArray[8]
            9 -> pileArray[9]
            else -> null
        }
    }

    // A deal needs a card on every solitaire pile; a missing stock does not block it.
    fun canDeal(): Boolean {
        // The local copy lets the null check smart-cast the mutable stock field.
        val stock = this.stock
        if (stock != null && stock.isEmpty()) {
            return false
        }

        // Every face-up pile needs a card, so an empty pile anywhere blocks dealing.
        for (pile in this.visiblePiles) {
            if (pile.isEmpty()) {
                return false
            }
        }

        return true
    }

    /**
     * The seed is the shared generator's next long XORed with the current time in milliseconds,
     * and it is stored as the game number.
     */
    fun startRandomGame(numSuits: Int, numPiles: Int, numDecks: Int) {
        val newGameId = random.nextLong() xor
                Calendar.getInstance().timeInMillis

        initGame(newGameId, numSuits, numPiles, numDecks)
    }

    /**
     * Resets every pile and the history, reseeds the shared Random from gameId, then fills the
     * stock and deals. The same gameId and settings reproduce the same shuffle and deal, which
     * restartGame relies on. Suit counts other than 1, 2 and 4 leave the stock empty. Deck counts
     * other than 1 and 2 deal nothing.
     */
    private fun initGame(gameId: Long, numSuits: Int, numPiles: Int, numDecks: Int) {
        this.gameNumber = gameId

        this.suitCount = numSuits
        this.pileCount = numPiles
        this.deckCount = numDecks

        this.visiblePiles = Array<SolitairePile>(numPiles) { SolitairePile() }
        this.hiddenPiles = Array<SolitairePile>(numPiles) { SolitairePile() }

        for (i in 0 until numPiles) {
            this.visiblePiles[i] = SolitairePile()
            this.hiddenPiles[i] = SolitairePile()
        }

        // wastePile and history are vals, so they are emptied in place.
        this.wastePile.clear()
        this.history.clear()

        // The shuffle below draws only from this freshly seeded generator, which ties the layout
        // to the game number.
        random = Random(this.gameNumber)

        this.stock = SolitairePile()
        when (this.suitCount) {
            // One suit gets 4*deckCount copies of suit 3's cards; two suits get 2*deckCount copies
            // each of suits 3 and 0; four suits get deckCount full sets.
            1 -> {
                for (i in 0 until this.deckCount*4) {
                    this.stock!!.addAll(Card.getSuitCards(3))
                }
            }
            2 -> {
                for (i in 0 until this.deckCount*2) {
                    this.stock!!.addAll(Card.getSuitCards(3))
                    this.stock!!.addAll(Card.getSuitCards(0))
                }
            }
            4 -> {
                for (i in 0 until this.deckCount) {
                    this.stock!!.addAll(Card.getAllSuitCards())
                }
            }
        }

        Collections.shuffle(this.stock!!, random)

        // With one deck, pile i gets i face-down cards. With two decks, piles 0 to 3 get 5 and the
        // rest 4, each plus one face-up card. For example, 10 piles take 54 cards, leaving 50 in
        // the stock, which is five deals of ten.
        when (this.deckCount) {
            1 -> {
                for (i in 0 until numPiles) {
                    for (j in 0 until i) {
                        // Cards are popped from the top of the shuffled stock, so the deal order
                        // follows the shuffle.
                        this.hiddenPiles[i].push(this.stock!!.pop())
                    }
                    this.visiblePiles[i].push(this.stock!!.pop())
                }
            }

            2 -> {
                for (i in 0 until numPiles) {
                    val k = if (i > 3) 4 else 5
                    for (j in 0 until k) {
                        this.hiddenPiles[i].push(this.stock!!.pop())
                    }
                    this.visiblePiles[i].push(this.stock!!.pop())
                }
            }
        }
        // pileIndices is shared by all engines, and it is sorted by this engine's hidden sizes
        // just after dealing. Array sorting with a comparator is stable. One deck with 10 piles
        // orders piles 9 down to 0. Two decks (5,5,5,5,4,...) keep 0 to 9 unchanged.
        pileIndices.sortWith(PileComparator())
    }

    /**
     * Replays the deal of the current game number; with the same settings the layout is identical
     * and the history starts empty.
     */
    fun restartGame(numSuits: Int, numPiles: Int, numDecks: Int) {
        this.initGame(this.gameNumber, numSuits, numPiles, numDecks)
    }

    fun startNewGame(numSuits: Int, numPiles: Int, numDecks: Int) {
        this.startRandomGame(numSuits, numPiles, numDecks)
    }

    /**
     * Goes through the history to DealAction.isAllowed, which ends in canDeal.
     */
    fun canDealAction(): Boolean {
        return history.canDeal(this)
    }

    /**
     * startIndex is the card index within the pile and startPosition is the source pile; they are
     * passed on to isLegalMove in that swapped order.
     */
    fun canMove(startIndex: Int, startPosition: Int, destination: Int): Boolean {
        return this.history.canMove(this, startIndex, startPosition, destination)
    }

    // Orders pile indices by descending hidden pile size.
    private inner class PileComparator : Comparator<Int> {
        /**
         * Returns signum(size2 - size1), negative when the first pile hides more cards, so larger
         * piles sort first. For example sizes 5 and 4 give -1. A pile out of range counts as 0.
         */
        private fun compareSizes(pileIndex1: Int, pileIndex2: Int): Int {
            val hiddenPile1 = getPile(pileIndex1, true)
            val hiddenPile2 = getPile(pileIndex2, true)
            val size1 = hiddenPile1?.size ?: 0
            return Integer.signum((hiddenPile2?.size ?: 0) - size1)
        }

        override fun compare(o1: Int, o2: Int): Int {
            return compareSizes(o1, o2)
        }

        /**
         * All instances compare the same, so any two comparators are equal.
         */
        override fun equals(other: Any?): Boolean {
            return other is PileComparator
        }

        override fun hashCode(): Int {
            return this::class.java.hashCode()
        }
    }

    /**
     * Sorts every card in the stock, the waste and all piles into 13 buckets by rank. Each allowed
     * suit must then hold exactly deckCount*4/suitCount cards of every rank, and no face-down pile
     * may exceed 7 cards. With history present, it also undoes every action on a copy and
     * validates that starting position. A null card anywhere fails at once.
     */
    fun isStateValid(): Boolean {
        val runCtr = Array<ArrayList<Card?>?>(13) { ArrayList<Card?>() }
        val sq = stock!!

        for (s in sq) {
            if (s == null) {
                return false
            }
            // The bucket index is rank-1, so ranks must lie in 1..13; any other rank throws
            // ArrayIndexOutOfBoundsException.
            runCtr[s.rank-1]?.add(s)
        }

        val wpi = wastePile
        for (wp in wpi) {
            if (wp == null) {
                return false
            }
            runCtr[wp.rank-1]?.add(wp)
        }
        for (pi in 0 until getMoveCount()) {
            val vp = visiblePiles[pi]
            for (c in vp) {
                if (c == null) {
                    return false
                }
                runCtr[c.rank-1]?.add(c)
            }
            val hp = hiddenPiles[pi]
            for (c in hp) {
                if (c == null) {
                    return false
                }
                runCtr[c.rank-1]?.add(c)
            }
        }

        // suitIdx walks only the first suitCount entries, so a one-suit game checks suitList[0]
        // and a two-suit game the first two. These match the suits initGame adds, 3 and 0.
        val suitList = intArrayOf(3, 0, 2, 1)
        for (run in 1..13) {
            for (suitIdx in 0 until suitCount) {
                var runSuits = 0

                if (runCtr[run - 1] != null) {
                    for (c in runCtr[run - 1]!!) {
                        // In one- and two-suit games, any card of a suit outside the allowed ones
                        // fails validation.
                        if (suitCount == 1 && (c == null || c.suit != suitList[0])) {
                            return false
                        }

                        if (suitCount == 2 && (c == null || c.suit != suitList[0]) && (c == null || c.suit != suitList[1])) {
                            return false
                        }

                        if (c != null && c.suit == suitList[suitIdx]) {
                            runSuits++
                        }
                    }
                }

                // Expected count per rank and suit, using integer division. For example 2 decks
                // and 2 suits give 2*4/2 = 4, and 1 deck with 4 suits gives 1.
                if (runSuits != deckCount*4 / suitCount) {
                        return false
                }
            }
        }

        for (pi in 0 until getMoveCount()) {
            if (hiddenPiles[pi].size > 7) {
                return false
            }
        }

        // The copy absorbs the undos, so this engine keeps its state. After all actions are
        // reverted the copy's history is empty, so the recursive call stops there.
        if (history.canUndo()) {
            val copy = SpiderGameEngine(this)
            while (copy.history.canUndo()) {
                copy.performNextAction()
            }
            return copy.isStateValid()
        }

        return true
    }

    override fun getCard(position: CardPosition): Card? {
        // faceUp is passed as getPile's faceDown flag: true reads the hidden pile, false the
        // face-up one. An index outside the pile gives null.
        val pile = getPile(position.pile, position.faceUp)
        if (pile != null) {
            return try {
                pile[position.index]
            } catch (e: IndexOutOfBoundsException) {
                null
            }

        }
        return null
    }

    override fun cardCount(position: CardPosition): Int {
        // Counts the same pile getCard reads; an unknown pile gives 0.
        val pile = getPile(position.pile, position.faceUp)
        if (pile != null) {
            return pile.size
        }

        return 0
    }

    fun canUndo(): Boolean {
        return history.canUndo()
    }

    /**
     * Returns a copy of the most recent action so callers cannot change the counts the history
     * needs for revert.
     */
    override val nextAction: GameAction? get() {
        return this.history.peekAction()
    }

    fun onUpdate() {
    }

    override fun tryMove(startIndex: Int, startPosition: Int, destination: Int): Boolean {
        // The move is recorded only if its perform succeeds.
        return this.history.recordMove(this, startIndex, startPosition, destination)
    }

    override fun performNextAction(): Boolean {
        // Pops the newest action and reverts it, one undo step; returns false on an empty history.
        return this.history.undo(this)
    }

    /**
     * Only reports whether there is something to undo; the state changes in performNextAction or
     * finishUndo.
     */
    override fun undo(): Boolean = canUndo()

    /**
     * Ends the screen's own undo animations: the same step as performNextAction().
     */
    fun finishUndo(): Boolean = performNextAction()

    override fun isWon(): Boolean = isComplete()

    override fun isValid(): Boolean = isStateValid()

    // The name the game screen reads the completed runs by.
    val completedSuits: Int
        get() = getFoundationCount()

    fun dealStock(): Boolean {
        // Deals through the history so the deal can be undone.
        return this.history.recordDeal(this)
    }

    fun getHistory(): ActionHistoryManager {
        return history
    }

    fun isStockEmpty(): Boolean {
        // A null stock counts as not empty.
        val stock = this.stock
        return stock != null && stock.isEmpty()
    }

    fun isComplete(): Boolean {
        // Won when every card has gone to the waste pile; for example 2 decks need 2*13*4 = 104
        // cards, eight runs.
        return this.wastePile.size == this.deckCount*13*4
    }

    fun findAutoMove(outPosition: CardPosition): Boolean {
        return false
    }

    fun getStockSize(): Int {
        return this.stock!!.size
    }

    fun getDealCount(): Int {
        // Cards the next deal would place: the smaller of the pile count and the stock size, for
        // example 4 when 10 piles face 4 cards.
        return getMoveCount().coerceAtMost(this.stock!!.size)
    }

    fun getFoundationCount(): Int {
        // Each completed run adds exactly 13 cards to the waste pile, so this is the run count.
        return this.wastePile.size / 13
    }

    /**
     * Writes the fields in the exact order the string constructor reads them. A fresh two-deck,
     * two-suit, ten-pile game starts "10.<gameNumber>.2.2.0.", where "0." is the empty history,
     * followed by hidden then visible data for each pile, the stock and the waste pile.
     */
    override fun serialize(): String {
        val strbuf = StringBuilder()
        strbuf.append(this.getMoveCount())
        strbuf.append('.')
        strbuf.append(this.gameNumber)
        strbuf.append('.')
        strbuf.append(this.suitCount)
        strbuf.append('.')
        strbuf.append(this.deckCount)
        strbuf.append('.')
        strbuf.append(this.history.serialize())
        for (pi in 0 until this.getMoveCount()) {
            strbuf.append(hiddenPiles[pi].serialize())
            strbuf.append(visiblePiles[pi].serialize())
        }
        strbuf.append(this.stock!!.serialize())
        strbuf.append(this.wastePile.serialize())
        return strbuf.toString()
    }

    /**
     * Compares piles by index over this engine's pile count first, then the waste, the stock, the
     * history and the settings.
     */
    override fun equals(other: Any?): Boolean {
        if (other is SpiderGameEngine) {
            for (i in 0 until this.getMoveCount()) {
                if (this.visiblePiles[i] != other.visiblePiles[i] ||
                        this.hiddenPiles[i] != other.hiddenPiles[i]) {
                    return false
                }
            }

            return this.wastePile == other.wastePile &&
                    this.stock == other.stock &&
                    this.history == other.history &&
                    this.gameNumber == other.gameNumber &&
                    this.getMoveCount() == other.getMoveCount() &&
                    this.deckCount == other.deckCount &&
                    this.suitCount == other.suitCount
        }

        return false
    }

    /**
     * Mixes the piles and history with derived values. It calls isStateValid, so hashing also
     * replays the whole history on a copy, and getStockSize needs a non-null stock.
     */
    override fun hashCode(): Int {
        var retVal = this.stock?.hashCode() ?: 0
        retVal = 31*retVal + this.wastePile.hashCode()
        retVal = 31*retVal + this.visiblePiles.contentHashCode()
        retVal = 31*retVal + this.hiddenPiles.contentHashCode()
        retVal = 31*retVal + this.history.hashCode()
        retVal = 31*retVal + this.canDealAction().hashCode()
        retVal = 31*retVal + this.canUndo().hashCode()
        retVal = 31*retVal + this.isComplete().hashCode()
        retVal = 31*retVal + this.getStockSize()
        retVal = 31*retVal + this.isStateValid().hashCode()
        retVal = 31*retVal + this.getDealCount()
        retVal = 31*retVal + this.getFoundationCount()
        retVal = 31*retVal + (this.nextAction?.hashCode() ?: 0)
        return retVal
    }

    /**
     * Face-down cards are wrapped in "( ... )" only when a pile has any, followed by its face-up
     * cards.
     */
    override fun toString(): String {
        val strBuilder = StringBuilder()
        strBuilder.append("Game number: ")
        strBuilder.append(String.format(Locale.getDefault(), "%d", this.gameNumber))
        strBuilder.append('\n')
        strBuilder.append("Num. Suits: ")
        strBuilder.append(this.suitCount)
        strBuilder.append('\n')
        strBuilder.append("Num. Piles: ")
        strBuilder.append(this.getMoveCount())
        strBuilder.append('\n')
        strBuilder.append("Num. Decks: ")
        strBuilder.append(this.deckCount)
        strBuilder.append('\n')

        strBuilder.append("Stock: ")
        strBuilder.append(this.stock.toString())
        strBuilder.append('\n')
        strBuilder.append("Waste Pile: ")
        strBuilder.append(this.wastePile.toString())
        strBuilder.append('\n')
        for (i in 0 until this.getMoveCount()) {
            strBuilder.append("Solitaire pile ")
            strBuilder.append(i)
            strBuilder.append(": ")
            if (this.hiddenPiles[i].size > 0) {
                strBuilder.append('(')
                strBuilder.append(' ')
            }
            strBuilder.append(this.hiddenPiles[i].toString())
            if (this.hiddenPiles[i].size > 0) {
                strBuilder.append(' ')
                strBuilder.append(')')
                strBuilder.append(' ')
            }
            strBuilder.append(this.visiblePiles[i].toString())
            strBuilder.append('\n')
        }
        strBuilder.append("Action History: ")
        strBuilder.append(this.history.toString())
        strBuilder.append('\n')
        return strBuilder.toString()
    }

    companion object {
        /** The instance-state key the game screen saves the engine under. */
        const val GAME_ENGINE = "GameEngine"
        /**
         * One array shared by all engines. Its 10 entries bound every findHint loop, matching
         * getPile's limit of indices 0 to 9.
         */
        private val pileIndices = Array<Int>(10) { it }
        /**
         * Shared generator: startRandomGame draws seeds from it, and initGame and the copy
         * constructor reseed it.
         */
        private var random = Random()
    }

    /**
     * Source-only marker on pile-index parameters; it has no effect at run time.
     */
    @Retention(AnnotationRetention.SOURCE)
    @Target(AnnotationTarget.FIELD, AnnotationTarget.VALUE_PARAMETER, AnnotationTarget.LOCAL_VARIABLE)
    annotation class Pile {
        companion object
    }

    /**
     * A stack of performed actions with the newest at the head: push adds there and pop and
     * peekFirst read there. It also builds, checks and reverts actions against an engine.
     */
    class ActionHistoryManager : Marshallable {
        private val actions: ArrayDeque<GameAction>

        companion object {}

        constructor() {
            this.actions = ArrayDeque<GameAction>()
        }

        fun peekAction(): GameAction? {
            // peekFirst gives the newest action, or null when empty. Deal and move actions are
            // returned as copies.
            val action = this.actions.peekFirst()
            if (action is DealAction) {
                return DealAction(action)
            } else if (action is MoveAction) {
                return MoveAction(action)
            } else {
                return action
            }
        }

        /**
         * Record a dealing action.
         * Deal one card to each solitaire pile. If there is a card sequence in
         * a solitaire pile, remove that sequence and put it in the foundation.
         * @param gameEngine Engine to play the action on.
         * @return true on success, false on failure.
         */
        fun recordDeal(gameEngine: SpiderGameEngine): Boolean {
            val dealAction = DealAction()

            return this.perform(gameEngine, dealAction)
        }

        fun recordMove(gameEngine: SpiderGameEngine, startIndex: Int, startPosition: Int, destination: Int): Boolean {
            // Arguments are reordered into MoveAction's source pile, destination pile and source
            // offset.
            val moveAction = MoveAction(startPosition, destination, startIndex)
            return this.perform(gameEngine, moveAction)
        }

        fun canMove(gameEngine: SpiderGameEngine, startIndex: Int, @Pile startPosition: Int, @Pile destination: Int): Boolean {
            // Only checks legality; nothing is changed or recorded.
            return MoveAction.isLegalMove(gameEngine, startPosition, destination, startIndex)
        }

        fun canDeal(gameEngine: SpiderGameEngine): Boolean {
            return DealAction.isAllowed(gameEngine)
        }

        fun canUndo(): Boolean {
            return !this.actions.isEmpty()
        }

        /**
         * Order-sensitive: both histories must hold equal actions in the same positions.
         */
        override fun equals(other: Any?): Boolean {
            if (other is ActionHistoryManager) {
                if (other.actions.size == this.actions.size) {
                    val iterator = this.actions.iterator()
                    val otherIterator = other.actions.iterator()
                    while (iterator.hasNext()) {
                        if (iterator.next() != otherIterator.next()) {
                            return false
                        }
                    }

                    return true
                }
            }

            return false
        }

        override fun hashCode(): Int {
            var retVal = this.actions.toList().hashCode()
            retVal = 31*retVal + this.canUndo().hashCode()
            return retVal
        }

        /**
         * Writes the count, a dot, then each action from newest to oldest, prefixed 'd' for a deal
         * or 'M' for a move. For example, one deal of 10 cards gives "1.d10.0.0.". The parser
         * appends at the tail, so the newest action stays at the head after a round trip.
         */
        override fun serialize(): String {
            val strbuf = StringBuilder()
            strbuf.append(actions.size)
            strbuf.append('.')
            val iter = actions.iterator()
            while (iter.hasNext()) {
                val action = iter.next()
                if (action is DealAction) {
                    strbuf.append('d')
                } else if (action is MoveAction) {
                    strbuf.append('M')
                }
                strbuf.append(action.serialize())
            }

            return strbuf.toString()
        }

        /**
         * Copies each deal or move action so the two histories never share mutable action objects.
         */
        constructor(historyManager: ActionHistoryManager) {
            this.actions = ArrayDeque<GameAction>(historyManager.actions.size)
            for (action in historyManager.actions) {
                if (action is DealAction) {
                    this.actions.add(DealAction(action))
                }
                else if (action is MoveAction) {
                    this.actions.add(MoveAction(action))
                }
            }
        }

        @Throws(ParseException::class)
        constructor(string: String, numParsed: IntArray?) {
            this.actions = ArrayDeque()
            val convertedCtr = IntArray(1)
            var num: Int = 0
            val stringTokens = string.split('.', limit = 2).toMutableList()

            try {
                val actionCount = stringTokens[0].toInt()
                num = stringTokens[0].length+1
                for (i in 0 until actionCount) {
                    // An empty remainder makes [0] throw StringIndexOutOfBoundsException, which
                    // the IndexOutOfBoundsException handler turns into a ParseException.
                    if (stringTokens[1][0] == 'M') {
                        ++num
                        val token = stringTokens[1].substring(1)
                        this.actions.add(MoveAction(token, convertedCtr))
                    }
                    else if (stringTokens[1][0] == 'd') {
                        ++num
                        val token = stringTokens[1].substring(1)
                        this.actions.add(DealAction(token, convertedCtr))
                    }
                    stringTokens[1] = stringTokens[1].substring(convertedCtr[0]+1)
                    num += convertedCtr[0]
                }
                numParsed?.set(0, num)
            }
            catch (e: IndexOutOfBoundsException) {
                throw ParseException(string, num)
            }
            catch (e: NumberFormatException) {
                throw ParseException(string, num)
            }
        }

        /**
         * Clear the action history.
         */
        fun clear() {
            this.actions.clear()
        }

        /**
         * Undoes the last recorded action.
         * @return true on no error, false if there was no action to undo.
         */
        fun undo(gameEngine: SpiderGameEngine): Boolean {
            if (!this.actions.isEmpty()) {
                // pop takes the head, the most recently pushed action, so undos run newest first.
                val action = this.actions.pop()
                action.revert(gameEngine)

                return true
            }

            return false
        }

        /**
         * The descending iterator lists actions oldest first, one per line.
         */
        override fun toString(): String {
            val strbuf = StringBuilder()
            val descActions = this.actions.descendingIterator()
            while (descActions.hasNext()) {
                strbuf.append(descActions.next().toString())
                if (descActions.hasNext()) {
                    strbuf.append("\n")
                }
            }

            return strbuf.toString()
        }

        /**
         * Perform the given action
         * @param action Action to perform on the game state
         * @return Returns true if it was done successfully and false otherwise
         */
        fun perform(gameEngine: SpiderGameEngine, action: GameAction): Boolean {
            // Only actions whose perform succeeded are pushed, so every recorded action carries
            // the counts its revert depends on.
            if (action.perform(gameEngine)) {
                this.actions.push(action)
                return true
            }

            return false
        }
    }

    /**
     * Records what a deal changed. cardsDealt is the number of piles that received a card.
     * cardsCleared and pilesFlipped are bitmasks with bit i for pile i: a 13-card run was cleared
     * from that pile, or a hidden card was turned up after the clear.
     */
    class DealAction : GameAction {
        private var cardsDealt: Int = 0
        private var cardsCleared: Int = 0
        private var pilesFlipped: Int = 0

        companion object {
            /**
             * Engines other than SpiderGameEngine are never allowed to deal.
             */
            fun isAllowed(engine: GameEngine): Boolean {
                val spiderEngine = engine as? SpiderGameEngine
                    ?: return false

                return spiderEngine.canDeal()
            }
        }

        constructor() {
            this.cardsDealt = 0
            this.cardsCleared = 0
            this.pilesFlipped = 0
        }

        constructor(action: DealAction) {
            this.cardsDealt = action.cardsDealt
            this.cardsCleared = action.cardsCleared
            this.pilesFlipped = action.pilesFlipped
        }

        @Throws(ParseException::class)
        constructor(string: String, numParsed: IntArray?) {
            var num = 0

            val stringTokens = string.split('.', limit = 4).toMutableList()
            try {
                this.cardsDealt = stringTokens[0].toInt()
                num = stringTokens[0].length + 1
                this.cardsCleared = stringTokens[1].toInt()
                num += stringTokens[1].length + 1
                this.pilesFlipped = stringTokens[2].toInt()
                num += stringTokens[2].length + 1

                numParsed?.set(0, num)
            }
            catch (e: IndexOutOfBoundsException) {
                throw ParseException(string, num)
            }
        }

        /**
         * Perform the action.
         * @return Returns true if it was done successfully and false otherwise
         */
        override fun perform(gameLogic: GameEngine): Boolean {
            val engine = gameLogic as? SpiderGameEngine ?: return false

            if (!isAllowed(engine)) {
                return false
            }

            // The count is rebuilt as cards land, so it equals the number of piles that actually
            // received a card.
            this.cardsDealt = 0
            // Deals one stock card onto each face-up pile in index order, stopping early if the
            // stock runs out.
            for (pile in engine.visiblePiles) {
                if (engine.stock!!.isEmpty()) {
                    break
                }
                pile.push(engine.stock!!.pop())

                ++this.cardsDealt
            }

            // After the deal, any pile whose top 13 cards form a single-suit run is moved to the
            // waste and marked in cardsCleared.
            for (pileIndex in 0 until engine.getMoveCount()) {
                val pile = engine.visiblePiles[pileIndex]
                if (pile.size < 13) {
                    continue
                }

                // The run must start 13 from the top; for example a 15-card pile is checked from
                // index 2.
                if (!engine.isRunFrom(pileIndex, pile.size-13)) {
                    continue
                }

                this.cardsCleared = (this.cardsCleared or (1 shl pileIndex))
                for (i in 0 until 13) {
                    engine.wastePile.push(pile.pop())
                }
                // An emptied pile turns up its top face-down card, if any, and the flip is
                // recorded for revert.
                if (pile.size == 0) {
                    val hiddenPile = engine.hiddenPiles[pileIndex]
                    if (hiddenPile.size > 0) {
                        pile.push(hiddenPile.pop())
                        this.pilesFlipped = (this.pilesFlipped or (1 shl pileIndex))
                    }
                }
            }

            return true
        }

        /**
         * Reverts the action.
         */
        override fun revert(gameLogic: GameEngine) {
            // Undoes perform in reverse. Piles are walked from the highest index down because the
            // waste pile is a stack and the last cleared run sits on top. Each flipped card goes
            // back face down before its 13 cards return. Popping the waste reverses the cleared
            // order a second time, so each run comes back as it was.
            val engine = gameLogic as? SpiderGameEngine ?: return

            for (pileIndex in (engine.getMoveCount()-1) downTo 0) {
                val cleared = (1 shl pileIndex) and this.cardsCleared
                if (cleared == 0) {
                    continue
                }

                val pile = engine.visiblePiles[pileIndex]
                val flipped = (1 shl pileIndex) and this.pilesFlipped
                if (flipped != 0) {
                    val hidden = engine.hiddenPiles[pileIndex]
                    hidden.push(pile.pop())
                }

                for (i in 0 until 13) {
                    pile.push(engine.wastePile.pop())
                }
            }

            // The last dealt pile gives its card back first, so pile 0's card ends on top of the
            // stock, where it was before the deal.
            for (i in this.cardsDealt downTo 1) {
                engine.stock!!.push(
                        engine.visiblePiles[i-1].pop())
            }
        }

        override fun serialize(): String {
            // Same layout the string constructor reads; for example "10.4.0." means 10 cards dealt
            // and a run cleared from pile 2 (bit value 4).
            val strbuf = String.format(Locale.getDefault(), "%d%c%d%c%d%c",
                    this.cardsDealt, '.',
                    this.cardsCleared, '.',
                    this.pilesFlipped, '.')
            return strbuf
        }

        override fun equals(other: Any?): Boolean {
            return other is DealAction && other.cardsDealt==this.cardsDealt && other.cardsCleared==this.cardsCleared && other.pilesFlipped==this.pilesFlipped
        }

        override fun hashCode(): Int {
            var retVal = this.cardsDealt
            retVal = 31*retVal + this.cardsCleared
            retVal = 31*retVal + this.pilesFlipped
            return retVal
        }

        override fun toString(): String {
            return String.format(Locale.getDefault(),
                    "deal %d", this.cardsDealt)
        }

        fun getCardsDealt(): Int {
            return cardsDealt
        }

        /**
         * Same value as cardsDealt, the number of piles that got a card.
         */
        val pileCount: Int
            get() = cardsDealt
    }

    /**
     * One move of a run between face-up piles. sourceOffset is the index in the source of the
     * lowest moved card and cardsMoved is how many cards went. revealedSource and revealedDest
     * record turned-up hidden cards. cascade records that a 13-card run was cleared from the
     * destination.
     */
    class MoveAction : GameAction {
        private val sourcePile: Int
        private val destPile: Int
        private var sourceOffset: Int

        private var cardsMoved: Int = 0
        private var revealedSource: Boolean = false
        private var revealedDest: Boolean = false
        private var cascade: Boolean = false

        companion object {
            /**
             * Legal when both piles exist and the cards from startIndex form a single-suit run.
             * The destination must also be empty or have a top card exactly one rank above the
             * moving card. The destination's suit is not checked; for example a same-suit 7-6-5
             * may go onto any 8.
             */
            fun isLegalMove(
                    engine: GameEngine,
                    startPosition: Int,
                    destination: Int,
                    startIndex: Int
            ): Boolean {
                val spiderEngine = engine as? SpiderGameEngine ?: return false

                val srcPile = spiderEngine.getPile(startPosition, false)
                val dstPile = spiderEngine.getPile(destination, false)
                if (srcPile == null || dstPile == null) {
                    return false
                }

                // isRunFrom also rejects a startIndex at the end of the pile, so the card read
                // below exists.
                if (!spiderEngine.isRunFrom(startPosition, startIndex)) {
                    return false
                }

                val card = srcPile[startIndex]
                val dstTopCard = if (dstPile.size == 0) null else dstPile[dstPile.size-1]
                if (dstTopCard != null && card!!.rank != dstTopCard.rank-1) {
                    return false
                }

                return true
            }
        }

        constructor(action: MoveAction) {
            this.sourcePile = action.sourcePile
            this.destPile = action.destPile
            this.sourceOffset = action.sourceOffset

            this.cardsMoved = action.cardsMoved
            this.revealedSource = action.revealedSource
            this.revealedDest = action.revealedDest
            this.cascade = action.cascade
        }

        constructor(
            @Pile sourcePile: Int,
            @Pile destPile: Int,
            sourceOffset: Int
        ) {
            this.sourcePile = sourcePile
            this.destPile = destPile
            this.sourceOffset = sourceOffset
        }

        @Throws(ParseException::class)
        constructor(string: String, numParsed: IntArray?) {
            var num = 0
            val stringTokens = string.split('.', limit = 8).toMutableList()
            try {
                this.sourcePile = stringTokens[0].toInt()
                num = stringTokens[0].length+1

                this.destPile = stringTokens[1].toInt()
                num += stringTokens[1].length+1

                this.sourceOffset = stringTokens[2].toInt()
                num += stringTokens[2].length+1

                this.cardsMoved = stringTokens[3].toInt()
                num += stringTokens[3].length+1

                this.revealedSource = stringTokens[4] == "t"
                num += stringTokens[4].length+1

                this.revealedDest = stringTokens[5] == "t"
                num += stringTokens[5].length+1

                this.cascade = stringTokens[6] == "t"
                num += stringTokens[6].length+1

                numParsed?.set(0, num)
            }
            catch (e: IndexOutOfBoundsException) {
                throw ParseException(string, num)
            }
        }

        /**
         * Check whether the move action is legal.
         * @param engine Engine to check the action against.
         *
         * @return Returns true if it is legal, false otherwise.
         */
        private fun isLegal(engine: GameEngine): Boolean {
            return isLegalMove(engine, this.sourcePile, this.destPile, this.sourceOffset)
        }

        /**
         * Perform the action.
         * @param gameLogic Engine to play the action on.
         * @return Returns true if it was done successfully and false otherwise
         */
        override fun perform(gameLogic: GameEngine): Boolean {
            val engine = gameLogic as? SpiderGameEngine ?: return false
            val srcPile = engine.getPile(this.sourcePile, false)
            val dstPile = engine.getPile(this.destPile, false)

            if (!this.isLegal(engine)) {
                return false
            }

            if (srcPile == null || dstPile == null) {
                return false
            }

            // The moved cards are copied onto the destination before being popped from the source.
            // The pop loop counts them into cardsMoved, which starts at 0 for a fresh action.
            val sublist = srcPile.subList(this.sourceOffset, srcPile.size)
            dstPile.addAll(sublist)

            while (srcPile.size > this.sourceOffset) {
                ++this.cardsMoved
                srcPile.pop()
            }

            val hiddenSourcePile = engine.hiddenPiles[this.sourcePile]
            this.revealedSource = false
            // Only a source emptied of face-up cards turns up a hidden card.
            if (srcPile.size == 0) {
                if (hiddenSourcePile.size > 0) {
                    srcPile.push(hiddenSourcePile.pop())
                    this.revealedSource = true
                }
            }

            // Only the destination is checked for a completed run, since it is the only pile that
            // gained cards.
            if (dstPile.size >= 13) {
                if (engine.isRunFrom(this.destPile, dstPile.size-13)) {
                    this.cascade = true
                    for (i in 0 until 13) {
                        engine.wastePile.push(dstPile.pop())
                    }

                    val hiddenDestPile = engine.hiddenPiles[this.destPile]
                    this.revealedDest = false
                    if (dstPile.size == 0) {
                        if (hiddenDestPile.size > 0) {
                            dstPile.push(hiddenDestPile.pop())
                            this.revealedDest = true
                        }
                    }
                }
            }

            return true
        }

        /**
         * Reverts the action.
         * @param gameLogic Engine to revert the action on.
         */
        override fun revert(gameLogic: GameEngine) {
            // Reverts in the opposite order to perform. A cleared run is restored first, which
            // puts the moved cards back on top of the destination. The source's turned-up card
            // goes back face down before the moved cards return. Then the top cardsMoved cards of
            // the destination go back onto the source in their original order.
            val engine = gameLogic as? SpiderGameEngine ?: return
            val sourcePile = engine.getPile(this.sourcePile, false)
            val destPile = engine.getPile(this.destPile, false)
            if (sourcePile == null || destPile == null) {
                return
            }

            if (this.cascade) {
                // The card turned up after the clear must be re-hidden before the 13 cards return
                // on top of it.
                if (this.revealedDest) {
                    val dest = engine.hiddenPiles[this.destPile]
                    dest.push(destPile.pop())
                }

                for (i in 0 until 13) {
                    destPile.push(engine.wastePile.pop())
                }
            }

            if (this.revealedSource) {
                val src = engine.hiddenPiles[this.sourcePile]
                src.push(sourcePile.pop())
            }

            // The cards are copied back before the destination is popped, keeping the moved run in
            // order on the source.
            val cards: List<Card> = destPile.subList(
                    destPile.size-this.cardsMoved, destPile.size)
            sourcePile.addAll(cards)
            for (i in 0 until this.cardsMoved) {
                destPile.pop()
            }
        }

        override fun serialize(): String {
            // Field order matches the string constructor; for example "3.5.4.2.t.f.f." moves 2
            // cards from index 4 of pile 3 to pile 5 and reveals a source card.
            val strbuf = String.format(Locale.getDefault(),
                    "%d%c%d%c%d%c%d%c%c%c%c%c%c%c",
                    this.sourcePile, '.',
                    this.destPile, '.',
                    this.sourceOffset, '.',
                    this.cardsMoved, '.',
                    if (this.revealedSource) 't' else 'f', '.',
                    if (this.revealedDest) 't' else 'f', '.',
                    if (this.cascade) 't' else 'f', '.')
            return strbuf
        }

        override fun equals(other: Any?): Boolean {
            // All seven recorded fields take part, so a move with the same piles but different
            // outcomes is unequal.
            return other is MoveAction &&
                    other.sourcePile == this.sourcePile &&
                    other.destPile == this.destPile &&
                    other.sourceOffset == this.sourceOffset &&
                    other.revealedSource == this.revealedSource &&
                    other.revealedDest == this.revealedDest &&
                    other.cascade == this.cascade &&
                    other.cardsMoved == this.cardsMoved
        }

        override fun hashCode(): Int {
            var retVal = this.sourcePile
            retVal = 31*retVal + this.destPile
            retVal = 31*retVal + this.sourceOffset
            retVal = 31*retVal + this.cardsMoved
            retVal = 31*retVal + this.revealedSource.hashCode()
            retVal = 31*retVal + this.revealedDest.hashCode()
            retVal = 31*retVal + this.cascade.hashCode()
            return retVal
        }

        override fun toString(): String {
            // Prints "card" or "cards" according to cardsMoved, for example "move (1 card @ 4.
            // from pile 3 to pile 5. ...)".
            return String.format(
                Locale.getDefault(),
                "move (%d card%s @ %d. from pile %d to pile %d. reveal src: %b. reveal dst: %b. cascade: %b)",
                this.cardsMoved,
                if (this.cardsMoved != 1) "s" else "",
                this.sourceOffset,
                this.sourcePile,
                this.destPile,
                this.revealedSource,
                this.revealedDest,
                this.cascade
            )
        }

        fun getSourcePile(): Int {
            return sourcePile
        }

        fun getSourceOffset(): Int {
            // Index in the source pile of the lowest card this move took.
            return sourceOffset
        }

        fun getCardCount(): Int {
            // Number of cards moved, filled in by perform or by parsing.
            return cardsMoved
        }

        fun getDestPile(): Int {
            return destPile
        }

        fun isCascade(): Boolean {
            return cascade
        }

        fun isSourceRevealed(): Boolean {
            return revealedSource
        }

        fun isDestRevealed(): Boolean {
            return revealedDest
        }
    }
}
