/*
 * Finishes a card's animated move onto the waste pile. When the pile holds exactly the engine's
 * waste draw count, the oldest card view is discarded. The move is then reported, indexes are
 * renumbered, and the piles are refreshed.
 */
package me.zalbevex.solitaire

import android.animation.Animator
import android.animation.AnimatorListenerAdapter

internal class WastePileMoveListener(
	private val position: CardPosition,
	private val pile: KlondikeGameFragment.WastePile,
	private val engine: GameEngine,
	private val fragment: KlondikeGameFragment
) : AnimatorListenerAdapter() {
	override fun onAnimationEnd(animator: Animator) {
		val pileIndex = position.pile
		val cardIndex = position.index
		val draw = (engine as KlondikeGameEngine).wasteDrawCount
		if (pile.size() == draw) {
			val fromView = pile.firstCard
			if (fromView != null) {
				pile.removeCard(fromView)
				fragment.removeCardView(fromView)
			}
		}
		fragment.onCardMoved(pileIndex, cardIndex, pile.pileIndex, engine.nextAction)
		// Renumbering is needed because removing the first card shifts every remaining card down
		// by one.
		for (i in 0 until pile.size()) {
			pile.getUpCardAt(i).cardPosition.index = i
		}
		fragment.updatePiles(engine, KlondikeGameFragment.pileIdsOf())
		if (pile.size() > 0) {
			// Locks the top card and, when present, the card below it.
			pile.getUpCardAt(pile.size() - 1).lock()
			if (pile.size() > 1) {
				pile.getUpCardAt(pile.size() - 2).lock()
			}
		}
	}
}
