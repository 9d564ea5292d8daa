package me.zalbevex.solitaire

/**
 * A game move or state transition that can be performed or reverted.
 */
abstract class GameAction : Marshallable {
    /**
     * The engine parameter is nullable, so implementations must handle null.
     */
    abstract fun perform(engine: GameEngine?): Boolean
    abstract fun revert(engine: GameEngine?)
}
