package me.zalbevex.solitaire

import me.zalbevex.gameutils.Card

/**
 * The core logic that controls the game state and plays the moves.
 * It doesn't perform animations or audio-visual effects.
 */
abstract class GameEngine : Marshallable {
    /**
     * gameSeed and setSeed read and write this same field, so seed and game number are always
     * equal. It starts at 1.
     */
    var gameNumber = 1L

    val gameSeed: Long
        get() {
            return gameNumber
        }

    fun setSeed(seed: Long) {
        gameNumber = seed
    }

    /**
     * The game number again, to read and write; the setter's JVM name keeps it apart from setSeed.
     */
    var seed: Long
        get() = gameNumber
        @JvmName("assignSeed") set(value) {
            gameNumber = value
        }

    abstract fun getCard(pileRow: CardPosition): Card?
    abstract fun tryMove(index: Int, fromPile: Int, toPile: Int): Boolean
    abstract fun isWon(): Boolean
    abstract fun pileCount(): Int
    abstract val nextAction: GameAction?
    /**
     * The number of cards in the pile (or its face-down part) that the position names.
     */
    abstract fun cardCount(pileRow: CardPosition): Int

    /**
     * Reverts the newest action, the one nextAction returns. False when there is none.
     */
    abstract fun performNextAction(): Boolean

    /**
     * Only tells whether there is an action to undo; performNextAction() does the undo.
     */
    abstract fun undo(): Boolean

    /**
     * A consistency check of a restored game: every card of the deal present, and the same for
     * the position the history started from.
     */
    abstract fun isValid(): Boolean

    /**
     * Called when the game screen drops the engine; the engines hold nothing but their piles.
     */
    open fun release() {}
}
