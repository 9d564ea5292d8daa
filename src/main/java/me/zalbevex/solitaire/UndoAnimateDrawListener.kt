/*
 * Runs after an undo animation ends. It removes each animated card view from the waste pile, if
 * one exists, and from the fragment.
 */
package me.zalbevex.solitaire

import android.animation.Animator
import android.animation.AnimatorListenerAdapter

internal class UndoAnimateDrawListener(private val views: ArrayList<CardImageView>, private val fragment: KlondikeGameFragment) :
	AnimatorListenerAdapter() {
	override fun onAnimationEnd(animation: Animator) {
		for (v in views) {
			val pile = fragment.wastePileOf()
			if (pile != null) {
				pile.removeCard(v)
			}
			fragment.removeCardView(v)
		}
	}
}
