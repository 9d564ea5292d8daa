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

    abstract fun getCard(pileRow: CardPosition?): Card?
    abstract fun tryMove(from: Int, to: Int, amount: Int): Boolean
    abstract val isWon: Boolean
    abstract val moveCount: Int
    abstract val nextAction: GameAction?
    abstract fun getCardRank(pileRow: CardPosition?): Int
}
