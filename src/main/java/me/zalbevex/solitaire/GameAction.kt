package me.zalbevex.solitaire

/**
 * A game move or state transition that can be performed or reverted.
 */
abstract class GameAction : Marshallable {
    /**
     * Implementations act only on their own engine type and leave any other one alone.
     */
    abstract fun perform(engine: GameEngine): Boolean
    abstract fun revert(engine: GameEngine)
}
