package me.zalbevex.solitaire

import android.view.View
import android.view.ViewTreeObserver

class OnViewCreatedLayoutListener(private val view: View, private val fragment: SpiderSolitaireGameFragment)
    : ViewTreeObserver.OnGlobalLayoutListener {

  /**
   * Runs on every layout pass. It does nothing once the observer is dead or while animations run.
   * Otherwise it sends MSG_CHECK_LAYOUT unless the handler is ready and the fragment is already
   * animating.
   */
  override fun onGlobalLayout() {
    if (!view.viewTreeObserver.isAlive) {
      return
    }

    if (fragment.hasRunningAnimations) {
      return
    }

    fragment.gameHandler?.let { handler ->
      if (!handler.isReady() || !fragment.cardsDealt) {
        handler.sendEmptyMessage(GameFragment.GameHandler.MSG_CHECK_LAYOUT)
      }
    }
  }

}
