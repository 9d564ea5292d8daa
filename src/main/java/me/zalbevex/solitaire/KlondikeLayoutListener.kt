package me.zalbevex.solitaire

import android.view.View
import android.view.ViewTreeObserver

internal class KlondikeLayoutListener(private val view: View, private val fragment: KlondikeGameFragment) :
	ViewTreeObserver.OnGlobalLayoutListener {
	override fun onGlobalLayout() {
		// MSG_CHECK_LAYOUT is posted only on a live tree with no running animation, and only when the
		// handler isn't ready or nothing is animating.
		if (view.viewTreeObserver.isAlive && !fragment.hasRunningAnimations) {
			val handler = fragment.gameHandler
			if ((handler != null && !handler.isReady()) || !fragment.cardsDealt) {
				fragment.gameHandler?.sendEmptyMessage(GameFragment.GameHandler.MSG_CHECK_LAYOUT)
			}
		}
	}
}
