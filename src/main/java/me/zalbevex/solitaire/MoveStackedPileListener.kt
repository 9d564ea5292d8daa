package me.zalbevex.solitaire

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.content.Context
import android.widget.ImageView

import androidx.core.content.ContextCompat

class MoveStackedPileListener(private val view: ImageView?,
                              private val context: Context,
                              private val fragment: SpiderSolitaireGameFragment,
                              private val pile: GameFragment.StackedPile
) : AnimatorListenerAdapter() {

  /**
   * Shows the card back on the moved view. Only when b0() is non-null, it calls detachCards with
   * upCount - 13, so an upCount of 15 passes 2.
   */
  override fun onAnimationEnd(animation: Animator) {
    super.onAnimationCancel(animation)
    view?.setImageDrawable(ContextCompat.getDrawable(context, fragment.cardBackResId))

    if (fragment.view != null) {
      val gameView = fragment.requireView()
      pile.detach(fragment.getEngine()!!, gameView, pile.upSize() - 13)
    }
  }

}
