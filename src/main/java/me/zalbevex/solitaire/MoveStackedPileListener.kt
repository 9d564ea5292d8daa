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
   * Shows the card back on the moved view. Only while the fragment has its view, it calls detach
   * with upSize() - 13, so an upSize() of 15 passes 2.
   */
  override fun onAnimationEnd(animation: Animator) {
    super.onAnimationCancel(animation)
    view?.setImageDrawable(ContextCompat.getDrawable(context, fragment.cardBackResId))

    if (fragment.view != null) {
      pile.detach(fragment.getEngine()!!, fragment.requireView(), pile.upSize() - 13)
    }
  }

}
