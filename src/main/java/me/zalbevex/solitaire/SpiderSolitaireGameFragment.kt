/*
 * Runs the Spider and Spiderette game screen: it owns a SpiderGameEngine, builds the board views
 * from it and turns touches, button taps and stock taps into engine calls with matching
 * animations. The engine is created or restored in onActivityCreated before any layout;
 * updateLayout then sizes the cards, adds the stock, foundation slots, pile placeholders and
 * thirteen hidden deal views, and fills each StackedPile from the engine, so getPile works only
 * after that point. Card touches run through one listener that tracks a single finger from press
 * to drag to drop and asks the engine whether a drop is legal; onCardMoved then moves the views
 * and sends completed suits to the foundations. Undo, hint and deal reverse or drive the same
 * views, state is saved to a Bundle and to SharedPreferences, and recordWin updates statistics,
 * achievements and a background upload once the engine reports a won game.
 */
package me.zalbevex.solitaire

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.content.Context
import android.os.Bundle
import android.os.Message
import android.os.SystemClock
import android.util.Log
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.Button
import android.widget.GridLayout
import android.widget.ImageView
import android.widget.Toast
import androidx.appcompat.content.res.AppCompatResources
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import androidx.fragment.app.FragmentActivity
import me.zalbevex.gameutils.Logcat
import org.json.JSONObject
import java.io.BufferedWriter
import java.io.OutputStreamWriter
import java.net.URL
import java.text.ParseException
import java.util.ArrayList
import java.util.Calendar
import java.util.Locale
import javax.net.ssl.HttpsURLConnection
import kotlin.math.roundToInt

class SpiderSolitaireGameFragment : GameFragment() {
    /**
     * The stock image in the first column of the top row, assigned in updateLayout. Its screen
     * position is the start point of every deal animation and its click listener deals a new row;
     * it is cleared in onDestroyView.
     */
    private var stockView: ImageView? = null
    /**
     * Holds the cards and the rules. It is null until onActivityCreated creates or restores it and
     * again after onDestroy, which is why nearly every method starts with a null check.
     */
    private var engine: SpiderGameEngine? = null

    /**
     * The reveal-all setting of the current game. setupGame and restoreState pass its negation to
     * the static CardImageView.setReveal, and it is saved both in the instance Bundle and in the
     * background-save preferences.
     */
    private var revealCards = false

    /**
     * One slot per possible completed suit, deck count times four, filled from the right end of
     * the top row in updateLayout. engine.completedSuits is used as an index into it, so its size
     * must match the engine's deck count.
     */
    private var foundationViews: Array<ImageView?>? = null

    /**
     * Thirteen hidden card views placed in the stock cell. They carry the flying images for a
     * stock deal, one per pile, and for a completed suit brought back from a foundation on undo;
     * they are set to GONE again when those animations end.
     */
    private var dealViews : Array<CardImageView?>? = null

    /**
     * Compared against R.string.mode_spiderette everywhere; any other value, including null, plays
     * as Spider with two decks and ten piles.
     */
    private var mGameMode : String? = null

    /**
     * Scratch array filled with the stock's screen position by each animation method; the values
     * are only valid right after the fill in the same method.
     */
    private val stockLocation = IntArray(2)

    /**
     * Ends up as 1, 2 or 4 after onActivityCreated. It is appended to the save key and to the
     * statistics keys, so each suit count keeps its own saved game and records.
     */
    private var suitCount = 1

    // Deals a new row from the stock when the stock is tapped.
    private var stockClickListener: View.OnClickListener? = View.OnClickListener {
        // canInteract(true) also refuses while a card is pressed or dragged, while dealing or
        // animating, while a hint is shown and after a win, so a tap in any of these states does
        // nothing.
        if (!canInteract(true) || engine == null || gameHandler == null ||
            !gameHandler!!.isLayoutReady) {
            return@OnClickListener
        }

        // When the engine refuses to deal, the toast appears only if cards are still in the stock;
        // a tap on an empty stock is silently ignored.
        if (engine != null && !engine!!.canDeal()) {
            if (engine != null && !engine!!.isStockEmpty()) {
                Toast.makeText(context, R.string.cannot_deal, Toast.LENGTH_LONG).show()
            }
            return@OnClickListener
        }
        val activity = activity ?: return@OnClickListener
        val application = activity.application as SolitaireApplication
        // The deal counts as one move and the counter is shown before the cards start to fly.
        moveCount = moveCount + 1
        updateMoveAndTimeViews()
        // animateSpiderDeal asks the engine to deal before it builds any animation, so the engine
        // already holds the new row while the deal views fly; this listener hides the stock for
        // the flight and restores it, hides the deal views and calls updatePiles for every pile at
        // the end.
        animateSpiderDeal(BaseAnimatorListener(object : AnimatorListenerAdapter() {
            private var soundId = 0

            override fun onAnimationStart(animator: Animator) {
                // The stock is hidden while the cards leave its position.
                stockView!!.visibility = View.INVISIBLE
                soundId = playDealSound()
            }

            override fun onAnimationEnd(animator: Animator) {
                application.stopStream(soundId)
                if (stockView != null) {
                    stockView!!.visibility = View.VISIBLE
                }
                // The deal views only carried the images during the flight; they are hidden again
                // once the piles are updated from the engine below.
                for (dealView in dealViews!!) {
                    dealView!!.visibility = View.GONE
                }
                updatePiles(engine, PILE_INDICES)
            }
        }))
        // Drops any selection that was left before the deal.
        resetCardSelection()
        // The first move of a game starts the timer; a game that is already won never restarts it.
        if (!isTimerRunning && !engine!!.isWon()) {
            scheduleTimerTick()
        }
    }

    /**
     * Tracks one finger at a time through selectionCount: 0 means idle, 1 means a card is pressed
     * but not yet dragged, 2 means the card and the cards above it are being dragged.
     * activePointerId names the tracked finger and movingCard the pressed view. Returning false
     * leaves the event unhandled, returning true consumes it.
     */
    private val mCardOnTouchListener: View.OnTouchListener = object : View.OnTouchListener {
        override fun onTouch(v: View, event: MotionEvent): Boolean {
            // Before the layout is ready, or after the view or engine is gone, events pass through
            // unhandled.
            if (view == null || engine == null || gameHandler == null || !gameHandler!!.isLayoutReady) {
                return false
            }
            Logcat.info(this.javaClass.simpleName, String.format(Locale.getDefault(), "Action: %d Pointers: %d", event.actionMasked, event.pointerCount))
            // While animations or a deal run, or after a win, events are consumed and ignored so
            // the board cannot change under them.
            if (hasRunningAnimations || isDealing || engine!!.isWon()) {
                return true
            }
            // The two checks below refuse presses and moves on cards that are covered in the view
            // or turned down in the model; up events skip both so a drag that started on a face-up
            // card can always finish. The view check returns false, the model check consumes the
            // event.
            val cardView = v as CardImageView
            val cp = cardView.cardPosition
            val nextCardPile = CardPosition(cp)
            nextCardPile.index++

            if (event.actionMasked != MotionEvent.ACTION_POINTER_UP &&
                event.actionMasked != MotionEvent.ACTION_UP &&
                cardView.isCovered()) {
                Logcat.error("TouchListener", "Card is turned down 1")
                return false
            }

            if (event.actionMasked != MotionEvent.ACTION_POINTER_UP &&
                event.actionMasked != MotionEvent.ACTION_UP &&
                cp.isTurnedDown) {
                Logcat.error("TouchListener", "Card is turned down 2")
                return true
            }

            // For anything but a down event, only the pointer whose id is stored in activePointerId
            // is followed. Any other finger is ignored. index stays -1 on down events, where it is
            // not used.
            var index = -1
            // Example: a second finger that lands while the first is dragging produces
            // ACTION_POINTER_DOWN and is refused in the down branch because activePointerId is
            // already set; its later ACTION_POINTER_UP carries a different id and returns false
            // here.
            if (event.actionMasked == MotionEvent.ACTION_DOWN ||
                event.actionMasked == MotionEvent.ACTION_POINTER_DOWN) {
                // A new pointer has no tracked index yet.
            } else if (activePointerId == -1 ||
                event.getPointerId(event.actionIndex) != activePointerId) {
                // Pointer ID doesn't match that of the finger that is already on the card
                return false
            } else {
                // The pointer index is what getX, getY and the historical variants need in the
                // move branch.
                index = event.findPointerIndex(activePointerId)
            }

            var movedCard = false
            var targetModel: CardPosition? = null
            when (event.actionMasked) {
                // A press selects the card only when the engine reports a movable run starting at
                // it; otherwise the event is consumed with nothing selected, so the later up finds
                // no movingCard and returns early.
                MotionEvent.ACTION_DOWN, MotionEvent.ACTION_POINTER_DOWN -> {
                    // While a card is already pressed or dragged, further presses are refused.
                    if (selectionCount == 1 || selectionCount == 2) {
                        return false
                    }
                    if (activePointerId != -1) {
                        return false
                    }
                    if (!cp.isTurnedDown) {
                        if (!engine!!.isRunFrom(cp.pile, cp.index)) {
                            return true
                        }
                        if (selectionCount == 0) {
                            selectionCount = 1
                        }
                        // The pointer id is stored. The raw touch point and
                        // the card's current translation become the origin for every drag offset.
                        activePointerId = event.getPointerId(event.actionIndex)
                        touchX = event.rawX
                        touchY = event.rawY
                        dragStartX = v.getTranslationX()
                        dragStartY = v.getTranslationY()
                        movingCard = cardView
                    } else {
                        Logcat.info(this.javaClass.toString(), "Card is isTurnedDown")
                    }
                }
                // A release with selectionCount 2 is a drop that the engine must accept; with
                // selectionCount 1 the press never moved far enough and counts as a tap, passed on
                // through performClick.
                MotionEvent.ACTION_UP, MotionEvent.ACTION_POINTER_UP -> if (movingCard != null) {
                    val sourcePosition = movingCard!!.cardPosition
                    var targetCardView: ImageView?

                    if (selectionCount == 2) {
                        check(movingCard != null) { "Action view is supposed to be dragged view" }

                        // Convert motionEvent's coordinates to screen coordinates.
                        targetCardView = findCardAt(event.rawX.roundToInt(), event.rawY.roundToInt())
                        // When the finger is not over any view, the card nearest to the dragged
                        // one becomes the target, so a drop slightly beside a pile still counts.
                        if (targetCardView == null) {
                            targetCardView = findNearestCard(movingCard!!)
                        }
                        if (targetCardView != null) {
                            // An empty pile has no card views; its placeholder is a plain
                            // ImageView whose tag holds the CardPosition set in updateLayout,
                            // which lets an empty pile be a drop target.
                            if (targetCardView is CardImageView) {
                                targetModel = targetCardView.cardPosition
                            } else {
                                targetModel = targetCardView.tag as CardPosition
                            }
                            // The engine gets the source index, the source pile and only the pile
                            // of the target; the target card's own index plays no part.
                            movedCard = engine!!.canMove(sourcePosition.index, sourcePosition.pile, targetModel.pile)
                        }

                        if (!movedCard) {
                            // Move rejected, return dragged cards to place
                            cancelDrag()
                        }
                    } else if (selectionCount == 1) {
                        movingCard!!.performClick()
                    }
                    // On an accepted drop the target pile animates the dragged card in through
                    // animateAndAppend, and onCardDropped runs for a drag.
                    if (movedCard) {
                        val targetStack = getPile(targetModel!!.pile)
                        if (targetStack != null) {
                            targetStack.animateAndAppend(engine!!, movingCard!!, false)
                            if (selectionCount != 1) {
                                onCardDropped()
                            }
                        }
                    }
                    // Every release that had a pressed card clears the selection, and the pointer
                    // id is reset so the next press is accepted.
                    if (selectionCount == 1 || selectionCount == 2) {
                        selectionCount = 0
                        movingCard = null
                    }

                    // The move counter grows only for an accepted drop; updateMoveAndTimeViews
                    // below shows it.
                    if (movedCard) {
                        moveCount++
                    }
                    activePointerId = -1
                } else {
                    return true
                }
                // While the card is only pressed, every sample of this event, the batched history
                // first and the current position last, is checked against the drag threshold, and
                // the first sample beyond it switches to dragging.
                MotionEvent.ACTION_MOVE -> if (selectionCount == 1 && movingCard != null) {
                    val slop = resources.getDimensionPixelSize(R.dimen.drag_threshold)
                    // If the user moves their finger enough, enable drag mode.
                    movingCard!!.getLocationOnScreen(viewLocation)
                    // The range runs to historySize inclusive; the extra last step reads the
                    // current coordinates instead of a historical one.
                    for (i in 0..event.historySize) {
                        val x: Float
                        val y: Float
                        if (i == event.historySize) {
                            x = event.getX(index)
                            y = event.getY(index)
                        } else {
                            x = event.getHistoricalX(index, i)
                            y = event.getHistoricalY(index, i)
                        }
                        // getX and getY are relative to the card, so adding the card's screen
                        // position gives a screen point that can be compared with the raw press
                        // point. Example: with a threshold of 8 px the squared distance is
                        // compared with 64, so a movement of 6 px across and 6 px down gives 72
                        // and starts the drag.
                        val diffX = touchX - (viewLocation[0].toFloat() + x)
                        val diffY = touchY - (viewLocation[1].toFloat() + y)
                        val distance = diffX * diffX + diffY * diffY
                        if (distance >= slop * slop) {
                            selectionCount = 2
                            dragCards(movingCard!!, event)
                            break
                        }
                    }
                } else if (selectionCount == 2 && movingCard != null) {
                    dragCards(movingCard!!, event)
                }
                // A cancel sends dragged cards back to their places and clears all tracking so the
                // next press starts clean.
                MotionEvent.ACTION_CANCEL -> {
                    if (selectionCount == 2) {
                        // Cancel dragging a card
                        cancelDrag()
                    }
                    activePointerId = -1
                    selectionCount = 0
                    movingCard = null
                }
                else -> return false
            }
            // Reached by every handled event that did not return early.
            updateMoveAndTimeViews()
            // recordWin returns at once unless the engine reports a won game, so calling it after
            // every accepted drop is enough to catch the winning move.
            if (movedCard) {
                recordWin()
            }

            if (!isTimerRunning && !engine!!.isWon()) {
                scheduleTimerTick()
            }
            return true
        }
    }

    /**
     * Applies an engine move to the views: the cards from the given index upward leave the source
     * pile and are added face up to the target pile, each placed at the scale that fits the
     * target's new size. When the action completed a suit, the top thirteen cards of the target
     * then fly to the matching foundation slot.
     */
    override fun onCardMoved(from: Int, index: Int, to: Int, action: GameAction?) {
        val context = context
        if (view == null ||
            engine == null || context == null) {
            return
        }

        val fromStack = getPile(from)
        val toStack = getPile(to)
        if (toStack == null) {
            return
        }
        if (fromStack == null) {
            return
        }

        // detach hands back the views from the given index upward; without them nothing is moved.
        val deltaStack = fromStack.detach(engine!!, requireView(), index)
                ?: return
        // The scale is computed for the target's size after the move, so the grown pile still fits
        // on the board.
        val scale = computeCardScale(toStack.upSize() + deltaStack.upSize(),
                toStack.downSize() + deltaStack.downSize())
        // bringToFront keeps each moved card above the target pile's existing cards, in order from
        // the lowest moved card to the top.
        for (view in deltaStack) {
            toStack.addFaceUpCard(view)
            placeTopCard(to, view, scale)
            view.update(engine!!)
            view.bringToFront()
        }

        val moveAction = action as SpiderGameEngine.MoveAction?
        if (moveAction != null && moveAction.isCascade()) {
            if (foundationViews != null) {
                val initLoc = IntArray(2)
                // completedSuits already counts the suit just made, so its slot is one lower.
                // Example: after the first completed suit the count is 1 and the cards fly to
                // foundationViews[0].
                val foundationView = foundationViews!![engine!!.completedSuits - 1]
                GameFragment.getScreenLocation(foundationView!!, initLoc)
                val listener = BaseAnimatorListener(MoveStackedPileListener(foundationView, context, this, toStack))
                // A completed suit is the top 13 cards of the pile.
                toStack.animateMove(toStack.upSize() - 13, initLoc, listener)
                // The cards left below the removed suit are spread out again at the scale for the
                // smaller pile, starting from the card at the suit's base.
                toStack.animateMarginStretch(computeCardScale(toStack.upSize() - 13, toStack.downSize()),
                        toStack.getUpCardAt(toStack.upSize() - 13), null)
            }
        }
    }

    /**
     * Creates the views of one pile from the engine: the face-down cards first, then the face-up
     * ones, so the view order matches the engine's order from bottom to top, and every card uses
     * one scale computed from both counts.
     */
    private fun fillPile(pileIndex: Int) {
        // Add cards from the game engine into the respective stack pile.
        val context = context
        if (context == null || engine == null) {
            return
        }

        val tempCardPosition = CardPosition()
        val pile = getPile(pileIndex)
        if (pile == null) {
            return
        }
        tempCardPosition.pile = pileIndex
        tempCardPosition.index = 0
        tempCardPosition.isTurnedDown = false
        // Here the result of cardCount is used as the number of face-up cards in the pile, and
        // with isTurnedDown set as the number of face-down cards.
        val upCount = engine!!.cardCount(tempCardPosition)
        // The same position object is reused, now asking for the count of face-down cards.
        tempCardPosition.isTurnedDown = true
        val downCount = engine!!.cardCount(tempCardPosition)
        // Example: 4 face-down and 1 face-up card give one scale for all five views, so spacing is
        // even across the pile.
        val initialScale = computeCardScale(upCount, downCount)
        // j = 0 builds the face-down cards and j = 1 the face-up ones.
        for (j in 0..1) {
            tempCardPosition.isTurnedDown = j == 0
            val count = if (tempCardPosition.isTurnedDown) downCount else upCount
            for (i in 0 until count) {
                val cardView : CardImageView = if (tempCardPosition.isTurnedDown) pile.createDownCard(context, engine!!) else pile.createUpCard(context, engine!!)
                if (isLockedPile(pileIndex)) {
                    cardView.lock()
                }
                placeTopCard(pileIndex, cardView, initialScale)
                cardView.update(engine!!)
                // While a new game or a restart is pending, the cards are created hidden.
                callbackListener?.let {
                    if (it.isNewGamePending()) {
                        cardView.visibility = View.INVISIBLE
                    } else if (it.isRestartPending()) {
                        cardView.visibility = View.INVISIBLE
                    }
                }
                Utils.bringToFront(cardView)
            }
        }
    }

    /**
     * Animates the opening deal from the stock. The animation is built only when animatorSet is
     * null; a set that already exists is started again as it is. Each row is one AnimatorSet that
     * plays a card for every pile at once, and the rows play one after another.
     */
    private fun animateDeal(listener: Animator.AnimatorListener) {
        if (view == null || engine == null) {
            return
        }

        // A deal that is still running is cancelled before it is started again.
        if (animatorSet != null && animatorSet!!.isRunning) {
            Logcat.info(SpiderSolitaireGameFragment::class.java.simpleName, "Canceled running animation")
            animatorSet!!.cancel()
        }

        if (animatorSet == null) {
            val animators: MutableList<Animator> = ArrayList()
            // Cards start raised by this Z translation above the board and sink to zero as they
            // land.
            val initZ = resources.getDimension(R.dimen.translation_z_initial)
            if (stockView != null) {
                GameFragment.getScreenLocation(stockView!!, stockLocation)
            }
            Logcat.info(SpiderSolitaireGameFragment::class.java.simpleName,
                    String.format(Locale.getDefault(), "dealViewLoc (%d, %d)", stockLocation[0], stockLocation[1]))
            // Deal the first seven cards of every pile, one row at a time.
            run {
                var i = 0
                // Only the first seven rows are animated; a pile with fewer cards simply has no
                // card in the later rows, and cards above row seven are not animated.
                while (i < 7) {
                    val rowSet = AnimatorSet()
                    val pileAnimators: MutableList<Animator> = ArrayList()
                    for (j in PILE_INDICES) {
                        val pile = getPile(j)
                        // Piles past the engine's pile count are skipped, which drops the last
                        // three entries of PILE_INDICES in Spiderette.
                        if (pile == null || !isTableauPile(j) || i >= pile.size()) {
                            continue
                        }
                        val cardView = pile.cardAt(i)
                        val animatorSet = AnimatorSet()
                        if (!isLockedPile(j)) {
                            cardView.unlock()
                        } else {
                            cardView.lock()
                        }
                        if (!ViewCompat.isLaidOut(cardView)) {
                            Logcat.warning("animateDeal",
                                    String.format(Locale.getDefault(), "ImageView in pile %d isn't laid out yet!", j))
                        }
                        GameFragment.getScreenLocation(cardView, viewLocation)
                        Logcat.info(SpiderSolitaireGameFragment::class.java.simpleName,
                                String.format(Locale.getDefault(), "pile: %d translation (%d, %d)", j, viewLocation[0], viewLocation[1]))
                        // The start translation is the stock position minus the card's own
                        // position, so each card begins drawn over the stock and ends at its
                        // laid-out place. Example: stock at (40, 100) and card at (200, 400) start
                        // at translation (-160, -300) and end at (0, 0).
                        animatorSet.play(ObjectAnimator.ofFloat(cardView, View.TRANSLATION_X, stockLocation[0] - viewLocation[0].toFloat(), 0f)).with(ObjectAnimator.ofFloat(cardView, View.TRANSLATION_Y, stockLocation[1] - viewLocation[1].toFloat(), 0f)).with(
                                ObjectAnimator.ofFloat(cardView, View.TRANSLATION_Z, initZ, 0f))
                        animatorSet.setDuration(resources.getInteger(R.integer.dealAnimationTime).toLong()).interpolator = fastInterpolator
                        animatorSet.addListener(CardAnimatorListener(cardView, this, engine!!))
                        pileAnimators.add(animatorSet)
                    }

                    // Rows with no cards add nothing; with no rows at all the method returns
                    // before the listener is attached, so it never fires.
                    if (pileAnimators.size != 0) {
                        rowSet.playTogether(pileAnimators)
                        animators.add(rowSet)
                    }
                    i++
                }
            }
            if (animators.size == 0) {
                return
            }
            // The listener is attached to the outer set, so its start and end run once for the
            // whole deal and not once per card.
            animatorSet = AnimatorSet()
            animatorSet!!.addListener(listener)
            animatorSet!!.playSequentially(animators)
        }
        animatorSet!!.start()
    }

    /**
     * Animate a card group from stock.
     * @param listener for animation end event.
     */
    private fun animateSpiderDeal(listener: Animator.AnimatorListener) {
        if (view == null || stockView == null || engine == null || dealViews == null) {
            return
        }

        // Deal a row from the stock in the engine.
        engine!!.dealStock()

        val allAnimations : MutableList<Animator> = ArrayList()

        stockView!!.let { GameFragment.getScreenLocation(it, stockLocation) }

        Logcat.info(SpiderSolitaireGameFragment::class.java.simpleName,
                String.format(Locale.getDefault(), "stockViewLoc (%d, %d)", stockLocation[0], stockLocation[1]))

        // count follows the loop position, so the deal view used for a pile has the same index as
        // that pile in PILE_INDICES.
        var count = -1
        for (pileIndex in PILE_INDICES) {
            ++count
            val pile = getPile(pileIndex) ?: continue

            // The engine has already dealt, but the pile's views have not changed, so the new card
            // sits at the index equal to the current face-up count. A null card means this pile
            // got nothing from the deal.
            val currentTopCardIndex = pile.upSize()
            val cardPosition = CardPosition(pileIndex, currentTopCardIndex, false)
            if (engine!!.getCard(cardPosition) == null) {
                continue
            }
            // Without a placeholder the pile is skipped.
            val currentImageView = pile.placeholder ?: continue

            // The flight ends relative to the pile's top card, or to the placeholder when the pile
            // is empty.
            val item: ImageView = pile.topCard ?: currentImageView

            // When one more card changes the fitting scale, the cards already in the pile are
            // stretched to the new spacing while the deal flies.
            val oldScale = computeCardScale(pile.upSize(), pile.downSize())
            val newScale = computeCardScale(pile.upSize() + 1, pile.downSize())

            if (Math.abs(oldScale - newScale) > 1e-6) {
                pile.animateStretch(newScale, null)
            }

            // A hidden deal view flies from the stock to the top of the pile.
            val finalView = dealViews!![count]!!
            // The deal view takes the new card's position so update draws the card the engine has
            // just dealt.
            finalView.cardPosition = cardPosition
            finalView.uncover()
            finalView.update(engine!!)
            // Deal views sit in the stock cell, so the translations below are measured from the
            // stock position.
            finalView.setTranslationX(0f)
            finalView.setTranslationY(0f)

            val animatorSet = AnimatorSet()

            if (!ViewCompat.isLaidOut(finalView)) {
                Logcat.warning("animateSpiderDeal",
                        String.format(Locale.getDefault(), "ImageView in pile %d isn't laid out yet!", pileIndex))
            }
            GameFragment.getScreenLocation(item, viewLocation)
            Logcat.info(SpiderSolitaireGameFragment::class.java.simpleName,
                    String.format(Locale.getDefault(), "pile: %d translation (%d, %d)", pileIndex, viewLocation[0], viewLocation[1]))
            // The X target is the distance from the stock to the pile. The Y target adds the new
            // card's offset at the new scale and removes the old top card's offset at the old
            // scale, so the card lands one step below the old top; for index 0 the old offset is
            // taken as zero and the card lands on the placeholder plus its own offset.
            animatorSet.play(ObjectAnimator.ofFloat(finalView, View.TRANSLATION_X, (viewLocation[0] - stockLocation[0]).toFloat())).with(
                    ObjectAnimator.ofFloat(finalView, View.TRANSLATION_Y, (viewLocation[1] - stockLocation[1]) + newScale * pile.getCardOffset(cardPosition.index, false) - oldScale * (if ((cardPosition.index == 0)) 0 else pile.getCardOffset(cardPosition.index - 1, false)))).with(
                    ObjectAnimator.ofFloat(finalView, View.TRANSLATION_Z, 0f))
            animatorSet.setDuration(resources.getInteger(R.integer.dealAnimationTime).toLong()).interpolator = fastInterpolator
            animatorSet.addListener(CardAnimatorListener(finalView, this, engine!!))
            allAnimations.add(animatorSet)
        }

        // When no pile received a card there is nothing to animate and the listener never runs.
        if (allAnimations.size == 0) {
            return
        }

        val finalAnimatorSet = AnimatorSet()
        finalAnimatorSet.addListener(listener)
        // The cards fly one pile at a time, in PILE_INDICES order.
        finalAnimatorSet.playSequentially(allAnimations)
        finalAnimatorSet.start()
    }

    // Whether the board accepts input right now; optionally also requires an unfinished game.
    private fun canInteract(requireUnfinished: Boolean): Boolean {
        if (engine != null && gameHandler != null && gameHandler!!.isReady()) {
            // Any pressed or dragged card, a running deal or animation, or an active hint blocks
            // input.
            if (selectionCount != 1 && selectionCount != 2 &&
                    !isDealing && !hasRunningAnimations && !isSelectionActive) {
                if (!requireUnfinished || !engine!!.isWon()) {
                    return true
                }
            }
        }
        return false
    }

    private fun cancelDrag() {
        if (movingCard == null) {
            Logcat.warning(SpiderSolitaireGameFragment::class.java.toString(), "cancelDrag: Action view is null!")
            return
        }
        // The dragged views are still in their pile; only their translation moved them, so
        // animating the translations back to zero returns them to their laid-out places.
        val pile = getPile(movingCard!!.cardPosition.pile)
        val cardIndex = indexInPile(movingCard!!)
        if (pile != null && cardIndex >= 0) {
            // The iterator yields the pressed card and every card on top of it, which are the
            // cards that were dragged together.
            val iterator = pile.iteratorFrom(cardIndex)
            val returnSet = AnimatorSet()
            val animators = ArrayList<Animator>()
            while (iterator.hasNext()) {
                val draggedView = iterator.next()
                Utils.bringToFront(draggedView)
                val cardSet = AnimatorSet()
                cardSet.play(ObjectAnimator.ofFloat(draggedView, View.TRANSLATION_X, 0f))
                        .with(ObjectAnimator.ofFloat(draggedView, View.TRANSLATION_Y, 0f))
                        .with(ObjectAnimator.ofFloat(draggedView, View.TRANSLATION_Z, 0f))
                cardSet.interpolator = decelerateInterpolator
                cardSet.duration = resources.getInteger(R.integer.cardReturnAnimationTime).toLong()
                animators.add(cardSet)
            }
            returnSet.playTogether(animators)
            returnSet.addListener(defaultAnimatorListener)
            returnSet.start()
        }
    }

    /**
     * Moves the dragged card, and in a pile the cards above it, by the distance the finger has
     * travelled since the press, added to the translation each card had at the press.
     */
    private fun dragCards(view: CardImageView, event: MotionEvent) {
        if (engine == null) {
            Logcat.warning(SpiderSolitaireGameFragment::class.java.toString(),
                    "SolitaireGameEngine is null.")
            return
        }
        // Only the card chosen at the press can be dragged.
        if (movingCard != null && view != movingCard) {
            Logcat.warning(SpiderSolitaireGameFragment::class.java.toString(),
                    "Already dragging another view!")
            return
        }

        // This is the source card position.
        val cp = view.cardPosition
        if (cp.isTurnedDown) {
            Logcat.info(SpiderSolitaireGameFragment::class.java.toString(),
                    "Attempting to drag a isTurnedDown view. Ignoring...")
            return
        }

        // The finger tracked since the press must still be in this event; otherwise the cards stay
        // where they are.
        val activePointerIndex = event.findPointerIndex(activePointerId)
        if (activePointerIndex == -1) {
            Logcat.warning(SpiderSolitaireGameFragment::class.java.simpleName,
                    "Active pointer index is invalid!")
            return
        }

        val pileIndex = cp.pile
        // Cards in a pile are dragged together with the cards above them; the other branch moves
        // only the given view.
        if (pileIndex >= 0) {
            // Drag the card together with every card above it.
            val cardIndex = indexInPile(view)
            val yDragStart = dragStartY
            val cardManager = getPile(cp.pile)
            if (cardManager == null || cardIndex < 0) {
                return
            }
            for (draggedView in cardManager.iteratorFrom(cardIndex)) {
                // Example: a press at raw X 300 with translation 0, then the finger at raw X 340,
                // gives translation X 40 for every dragged card.
                draggedView.translationX = dragStartX + event.rawX - touchX
                // The same Y translation for every dragged card keeps their spacing within the run
                // unchanged.
                draggedView.translationY = event.rawY + yDragStart - touchY
                Utils.bringToFront(draggedView)
            }
        } else {
            if (cp.index >= 1) {
                val cardManager = getPile(pileIndex)
                if (cardManager != null) {
                    val coveredView = cardManager.upCardAt(cp.index - 1)
                    coveredView?.visibility = View.VISIBLE
                }
            }
            view.translationX = dragStartX + event.rawX - touchX
            view.translationY = dragStartY + event.rawY - touchY

            Utils.bringToFront(view)
        }
    }

    /**
     * Shows the victory screen through the callback with this game's moves, time, seed and the two
     * record flags, then starts the fireworks over the root view.
     */
    private fun reportWin(moveRecord: Boolean, timeRecord: Boolean) {
        if (engine == null || context == null || preferences == null) {
            return
        }
        if (callbackListener != null) {
            callbackListener!!.showVictory(moveCount, elapsedSeconds, engine!!.seed, moveRecord, timeRecord)
        }
        // Running fireworks are stopped before they are initialized and started again.
        stopFireworks()
        if (fireworksHandler != null) {
            isFireworkRunning = true
            if (view != null) {
                fireworksHandler?.initialize(view as ViewGroup)
                fireworksHandler?.start()
            }
        }
    }

    /**
     * The card's index within its pile's views, or -1 when its pile is not found.
     */
    private fun indexInPile(view: CardImageView): Int {
        val cardManager = getPile(view.cardPosition.pile)
        return cardManager?.indexOfCard(view) ?: -1
    }

    /**
     * Does nothing until the layout is ready, because the piles do not exist before that.
     */
    private fun refreshPiles() {
        if (gameHandler != null && gameHandler!!.isLayoutReady &&
                stackPiles != null) {
            for (cardManager in stackPiles!!) {
                cardManager?.refresh()
            }
        }
    }

    private fun startNewGame() {
        Logcat.error(SpiderSolitaireGameFragment::class.java.name, "Initializing new SolitaireGameEngine")

        createEngine()
    }

    private fun createEngine() {
        // Spiderette is played with one deck on 7 piles, Spider with two decks on 10 piles.
        val deckCount = if (mGameMode != null && mGameMode == getString(R.string.mode_spiderette)) 1 else 2
        // Spiderette deals one deck onto seven piles, Spider two decks onto ten piles, with the
        // suit count chosen in onActivityCreated.
        engine = SpiderGameEngine()
        engine!!.startNewGame(suitCount,
                if (deckCount == 1) 7 else 10,
                deckCount)
        // A new game takes the reveal setting, as setupGame does.
        preferences?.let { revealCards = it.getBoolean(getString(R.string.preference_reveal_all_cards_key), true) }
    }

    /**
     * Restores a game from the instance Bundle. When the engine string is missing, invalid or
     * fails to parse, a new engine is created and the timer, move and flag fields are not read
     * from the Bundle.
     */
    private fun restoreGame(savedGameState: Bundle?) {
        if (savedGameState == null) {
            Log.i("GameSave", "No save state was found. Starting new game.")
            startNewGame()
            return
        }

        try {
            // A missing engine key yields an empty string, which then goes through the same
            // validity check as a damaged one.
            engine = SpiderGameEngine(
                    savedGameState.getString(SpiderGameEngine.GAME_ENGINE, ""))
            if (!engine!!.isValid()) {
                Log.e("GameSave", "Game save state is corrupted. Starting new game.")
                createEngine()
            } else {
                // The game loaded properly. Load other variables.
                Logcat.error(SpiderSolitaireGameFragment::class.java.simpleName,
                        "Game state is valid. Loading...")
                // These keys are the ones onSaveInstanceState writes.
                isTimerRunning = savedGameState.getBoolean("timerStarted")
                usedUndoOrHint = savedGameState.getBoolean("didUndoOrHint")
                elapsedSeconds = savedGameState.getInt("timeElapsed")
                cardsDealt = savedGameState.getBoolean("cardsDealt")

                revealCards = savedGameState.getBoolean("revealCards")
                moveCount = savedGameState.getInt("gameMoves")
            }
        } catch (e: ParseException) {
            Log.e("GameSave", "Game save state is corrupted. Starting new game.")
            createEngine()
        }
    }

    private fun onNewGameClicked() {
        if (canInteract(false) && gameHandler != null && gameHandler!!.isLayoutReady) {
            dismissHint()
            // When an interstitial is shown, the new game is only marked pending through the
            // callback; otherwise it starts at once.
            val showAd = if (callbackListener != null) callbackListener!!.showInterstitial() else false
            if (callbackListener != null) {
                val bundle = Bundle()
                bundle.putString("content_type", "button")
                bundle.putString("item_id", "new")
                callbackListener!!.logEvent("select_content", bundle)
            }
            if (!showAd) {
                restartGame(true)
            } else if (callbackListener != null) {
                callbackListener!!.setNewGamePending(true)
                callbackListener!!.setRestartPending(false)
            }
        }
    }

    private fun onSettingsClicked() {
        if (canInteract(false)) {
            dismissHint()
            if (callbackListener != null) {
                val bundle = Bundle()
                bundle.putString("content_type", "button")
                bundle.putString("item_id", "settings")
                callbackListener!!.logEvent("select_content", bundle)
            }
            if (callbackListener != null) {
                callbackListener!!.showSettings()
            }
        }
    }

    /**
     * Reverses the engine's last action and animates the views to match. A plain move sends the
     * moved cards back to their source pile. A completed suit comes back from its foundation
     * through the deal views onto both piles involved. A deal sends each dealt top card back to
     * the stock. The move counter grows and the game is marked as assisted.
     */
    private fun onUndoClicked(activity: FragmentActivity, rootView: View, clickedView: View) {
        val context = context
        if (!canInteract(false)) {
            return
        }
        // Undo needs the deal views and foundation slots, which exist only after updateLayout.
        if (engine == null || engine!!.isWon() || gameHandler == null || !gameHandler!!.isLayoutReady ||
                context == null || dealViews == null || foundationViews == null) {
            return
        }
        if (callbackListener != null) {
            val bundle = Bundle()
            bundle.putString("content_type", "button")
            bundle.putString("item_id", "undo")
            callbackListener!!.logEvent("select_content", bundle)
        }
        dismissHint()
        // The action is read before undo because it tells which kind of action is being reversed
        // and which piles it touched.
        val action = engine?.nextAction
        if (engine!!.undo()) {
            // An undo counts as a move. usedUndoOrHint marks the game as assisted, which withholds
            // the no-undo achievement and count in recordWin.
            moveCount = moveCount + 1
            usedUndoOrHint = true
            // Each successful undo adds one to a per-mode counter in the score preferences.
            val sharedPreferences = clickedView.context
                    .getSharedPreferences(getString(R.string.preference_most_recent_score_key), Context.MODE_PRIVATE)
            val undoKey = getString(if (mGameMode != null && mGameMode == getString(R.string.mode_spiderette))
                R.string.pref_spiderette_undo_count else R.string.pref_spider_undo_count)
            sharedPreferences.edit().putInt(undoKey, sharedPreferences.getInt(undoKey, 0) + 1).apply()
            val application = activity.application as SolitaireApplication
            if (action is SpiderGameEngine.MoveAction) {
                val fromStack = getPile(action.getSourcePile())
                val toStack = getPile(action.getDestPile())
                if (toStack != null && fromStack != null && toStack.placeholder != null &&
                        fromStack.placeholder != null && stockView != null) {
                    // For a completed suit and for a deal the engine's undo is finished with
                    // finishUndo later in this method, once the views are ready to change.
                    if (action.isCascade()) {
                        // Bring the completed suit back from the foundation onto the piles.
                        val animatorFactory = object : DealInterface {
                            // Places the card with number index in the returning run at offset
                            // plus index vertical steps below the pile's top, at the pile's scale,
                            // measured from the stock cell where the deal views sit. Example:
                            // offset 30, step 20, index 2 and scale 0.5 give 35 px below the
                            // pile's top card.
                            fun createAnimator(cardView: View?, location: IntArray?, offset: Float, scale: Float, index: Int): AnimatorSet {
                                val cardSet = AnimatorSet()
                                if (cardView != null && location != null) {
                                    val builder = cardSet.play(ObjectAnimator.ofFloat(cardView, View.TRANSLATION_X,
                                            (location[0] - stockLocation[0]).toFloat()))
                                            .with(ObjectAnimator.ofFloat(cardView, View.TRANSLATION_Y,
                                                    location[1] - stockLocation[1] + scale * (offset + verticalStep * index)))
                                    cardSet.interpolator = slowInterpolator
                                    cardSet.duration = resources.getInteger(R.integer.undoAnimationTime).toLong()
                                    builder.with(ObjectAnimator.ofFloat(cardView, View.TRANSLATION_Z, 0f))
                                }
                                return cardSet
                            }
                        }
                        // finishUndo runs before the counts are read, so cardCount already
                        // includes the cards coming back from the foundation.
                        engine!!.finishUndo()
                        val position = CardPosition()
                        val undoSet = AnimatorSet()
                        // Each returning card needs its own deal view, and a suit has thirteen,
                        // which matches the thirteen deal views.
                        val animators = ArrayList<Animator>(dealViews!!.size)
                        position.isTurnedDown = false
                        position.pile = action.getDestPile()
                        val toCount = engine!!.cardCount(position)
                        // After finishUndo the suit is no longer counted, so completedSuits is the
                        // index of the slot it came from.
                        val foundationView = foundationViews!![engine!!.completedSuits]
                        val foundationLocation = IntArray(2)
                        GameFragment.getScreenLocation(foundationView!!, foundationLocation)
                        var fromOffset = 0f
                        // The first returning card lands one step below the current top: no step
                        // for an empty pile, horizontalStep when the engine reports the
                        // destination revealed, verticalStep otherwise.
                        val toOffset = if (toStack.isEmpty) 0f else if (action.isDestRevealed()) horizontalStep.toFloat() else verticalStep.toFloat()
                        // The scale is that of the pile as the views stand now, before updatePiles
                        // rebuilds them.
                        val toScale = computeCardScale(toStack.upSize(), toStack.downSize())
                        val toTop: ImageView? = toStack.topCard ?: toStack.placeholder
                        GameFragment.getScreenLocation(toTop!!, viewLocation)
                        GameFragment.getScreenLocation(stockView!!, stockLocation)
                        // Cards from the current face-up count up to the engine's count are the
                        // ones returning to this pile; i keeps counting across both loops so each
                        // card gets its own deal view.
                        position.index = toStack.upSize()
                        var i = 0
                        while (position.index < toCount) {
                            val dealView = dealViews!![i]!!
                            dealView.uncover()
                            dealView.cardPosition = position
                            dealView.update(engine!!)
                            // Each deal view starts over the foundation slot; the translation is
                            // taken from the stock cell where the view is laid out.
                            dealView.translationX = (foundationLocation[0] - stockLocation[0]).toFloat()
                            dealView.translationY = (foundationLocation[1] - stockLocation[1]).toFloat()
                            dealView.visibility = View.VISIBLE
                            Utils.bringToFront(dealView)
                            animators.add(animatorFactory.createAnimator(dealViews!![i], viewLocation, toOffset, toScale,
                                    position.index - toStack.upSize()))
                            position.index++
                            i++
                        }
                        // The remaining cards of the suit return to the source pile, starting at
                        // the offset the engine recorded for the move.
                        position.pile = action.getSourcePile()
                        val fromCount = engine!!.cardCount(position)
                        if (!fromStack.isEmpty) {
                            fromOffset = (if (action.isSourceRevealed()) horizontalStep else verticalStep).toFloat()
                        }
                        val fromScale = computeCardScale(fromStack.upSize(), fromStack.downSize())
                        val fromTop: ImageView? = fromStack.topCard ?: fromStack.placeholder
                        GameFragment.getScreenLocation(fromTop!!, viewLocation)
                        position.index = action.getSourceOffset()
                        while (position.index < fromCount) {
                            val dealView = dealViews!![i]!!
                            dealView.uncover()
                            dealView.cardPosition = position
                            dealView.update(engine!!)
                            dealView.translationX = (foundationLocation[0] - stockLocation[0]).toFloat()
                            dealView.translationY = (foundationLocation[1] - stockLocation[1]).toFloat()
                            dealView.visibility = View.VISIBLE
                            Utils.bringToFront(dealView)
                            animators.add(animatorFactory.createAnimator(dealViews!![i], viewLocation, fromOffset, fromScale,
                                    position.index - action.getSourceOffset()))
                            position.index++
                            i++
                        }
                        // At the end the deal views are hidden and every pile is rebuilt from the
                        // engine; at the start the slot the suit left shows the empty outline
                        // again.
                        undoSet.addListener(object : AnimatorListenerAdapter() {
                            override fun onAnimationEnd(animation: Animator) {
                                if (dealViews != null) {
                                    for (dealView in dealViews!!) {
                                        dealView!!.visibility = View.GONE
                                    }
                                }
                                updatePiles(engine, PILE_INDICES)
                            }

                            override fun onAnimationStart(animation: Animator) {
                                if (foundationViews != null && engine != null) {
                                    val emptyFoundation = foundationViews!![engine!!.completedSuits]
                                    emptyFoundation?.setImageDrawable(ContextCompat.getDrawable(context,
                                            R.drawable.outline_king))
                                }
                            }
                        })
                        undoSet.playTogether(animators)
                        undoSet.start()
                    } else {
                        // The moved run is the top getCardCount face-up cards of the destination
                        // pile, and cardView is the lowest of them. Example: a pile with 8 face-up
                        // cards after 3 were moved onto it gives index 5.
                        val cardIndex = toStack.upSize() - action.getCardCount()
                        val cardView = getCardView(action.getDestPile(), cardIndex)
                        if (cardView != null) {
                            fromStack.animateAndAppend(engine!!, cardView, true)
                        }
                    }
                }
            } else if (action is SpiderGameEngine.DealAction) {
                // The dealt cards fly back to the stock first; only when that ends is the engine's
                // undo finished and the top view of each dealt pile detached.
                val listener = object : AnimatorListenerAdapter() {
                    private var soundId = 0

                    override fun onAnimationStart(animator: Animator) {
                        stockView?.visibility = View.INVISIBLE
                        soundId = playDealSound()
                    }

                    override fun onAnimationEnd(animator: Animator) {
                        application.stopStream(soundId)
                        if (engine != null) {
                            val dealAction = engine?.nextAction as SpiderGameEngine.DealAction?
                                    ?: return
                            // The deal being undone is read again here, when the animation ends,
                            // before finishUndo completes it.
                            val dealtPiles = dealAction.pileCount
                            engine!!.finishUndo()
                            // Only the first pileCount piles received a card in that deal, so only
                            // they lose their top card.
                            for ((i, pileIndex) in PILE_INDICES.withIndex()) {
                                if (i >= dealtPiles) {
                                    break
                                }
                                val pile = getPile(pileIndex) ?: continue
                                // The remaining cards are stretched to the scale that fits one
                                // card fewer before the top view is removed.
                                if (pile.upSize() >= 1) {
                                    val oldScale = computeCardScale(pile.upSize(), pile.downSize())
                                    val newScale = computeCardScale(pile.upSize() - 1, pile.downSize())
                                    if (Math.abs(oldScale - newScale) > 1e-6) {
                                        pile.animateStretch(newScale, null)
                                    }
                                    // detach from upSize() - 1 takes the top card view off the pile.
                                    pile.detach(engine!!, rootView, pile.upSize() - 1)
                                }
                            }
                            if (stockView != null) {
                                stockView!!.visibility = View.VISIBLE
                            }
                            updateStockImage()
                            // Runs the deal had completed are back on their piles.
                            updatePiles(engine, PILE_INDICES)
                        }
                    }
                }
                animateUndoDeal(BaseAnimatorListener(listener))
            }
        } else {
            Toast.makeText(this.context, R.string.no_undo, Toast.LENGTH_SHORT).show()
        }
        resetCardSelection()
        updateMoveAndTimeViews()
    }

    /**
     * Asks the engine for a hint and highlights the card it names. A hint counts as a move and
     * marks the game as assisted, like an undo.
     */
    private fun onHintClicked(clickedView: View) {
        if (preferences == null) {
            return
        }
        if (canInteract(false) && engine != null && !engine!!.isWon() &&
                gameHandler != null && gameHandler!!.isLayoutReady) {
            if (callbackListener != null) {
                val bundle = Bundle()
                bundle.putString("content_type", "button")
                bundle.putString("item_id", "hint")
                callbackListener!!.logEvent("select_content", bundle)
            }
            dismissHint()
            moveCount = moveCount + 1
            usedUndoOrHint = true
            // The hint is counted under the same per-mode key as undo, so the stored counter
            // covers both.
            val sharedPreferences = clickedView.context
                    .getSharedPreferences(getString(R.string.preference_most_recent_score_key), Context.MODE_PRIVATE)
            val hintKey = getString(if (mGameMode != null && mGameMode == getString(R.string.mode_spiderette))
                R.string.pref_spiderette_undo_count else R.string.pref_spider_undo_count)
            sharedPreferences.edit().putInt(hintKey, sharedPreferences.getInt(hintKey, 0) + 1).apply()
            resetCardSelection()
            // findHint fills cardPositions when it finds a move; the first entry is the card to
            // highlight, and no hint leaves highlightView null.
            highlightView = if (engine!!.findHint(cardPositions)) getCardForPosition(cardPositions[0]) else null
            if (highlightView == null) {
                Toast.makeText(context, R.string.no_hint, Toast.LENGTH_SHORT).show()
            }
            setViewHighlight(highlightView, true)
            if (highlightView != null) {
                // isSelectionActive makes canInteract refuse input while the hint is shown, and
                // the handler message follows after hintDuration.
                isSelectionActive = true
                // arg1 tells the handler whether the hint points at the stock.
                gameHandler?.sendMessageDelayed(Message.obtain(gameHandler, GameHandler.MSG_ShowSelected,
                        if (highlightView != stockView) 0 else 1, 0), resources.getInteger(R.integer.hintDuration).toLong())
            }
            // A hint on a fresh game starts the timer, as a move would.
            if (!isTimerRunning && !engine!!.isWon()) {
                scheduleTimerTick()
            }
            updateMoveAndTimeViews()
        }
    }

    /**
     * Opens the options with the current seed and logs the button event.
     */
    private fun onMoreClicked() {
        if (canInteract(false) && callbackListener != null) {
            val bundle = Bundle()
            bundle.putString("content_type", "button")
            bundle.putString("item_id", "more")
            callbackListener!!.logEvent("select_content", bundle)
            dismissHint()
            if (engine != null) {
                callbackListener!!.showMoreOptions(engine!!.seed)
            }
        }
    }

    /**
     * Removes every pile's card views and empties the piles, clears the foundation images and
     * drops the slot array, and cancels the deal animation and strips its listeners so their
     * callbacks cannot touch removed views.
     */
    private fun clearViews() {
        clearRunningAnimationsList()
        cardViewsCreated = false
        if (stackPiles != null) {
            for (cardManager in stackPiles!!) {
                if (cardManager != null) {
                    removeStackViews(cardManager)
                    cardManager.clear()
                }
            }
        }
        if (foundationViews != null) {
            for (foundationView in foundationViews!!) {
                foundationView!!.setImageDrawable(null)
            }
            foundationViews = null
        }
        if (animatorSet != null) {
            if (animatorSet!!.isRunning) {
                animatorSet!!.cancel()
            }
            for (animator in animatorSet!!.getChildAnimations()) {
                animator.removeAllListeners()
            }
            animatorSet!!.removeAllListeners()
        }
        animatorSet = null
    }

    /**
     * Plays the given game number with the current mode and suit count.
     */
    private fun setGameNumber(gameNumber: Long) {
        if (engine == null) {
            return
        }
        // The seed is set before restartGame(false) deals that number again.
        engine!!.seed = gameNumber
        restartGame(false)
    }

    /**
     * The upload runs on its own thread because Android does not allow network access on the main
     * thread; the result is never reported back.
     */
    private fun submitWin(moves: Int, time: Int) {
        Thread { postWinStats(moves, time) }.start()
    }

    /**
     * Sends one win as a JSON object by HTTPS POST: device id, formatted game number, reveal flag,
     * suit count, moves, time, a timestamp and the mode.
     */
    private fun postWinStats(moves: Int, time: Int) {
        val urlString = "https://game-stats.example/wins.json"
        try {
            val urlConnection = URL(urlString).openConnection() as HttpsURLConnection
            val data = JSONObject()
            // Without a listener or a tracking id the win is sent with an anonymous marker as
            // device id.
            if (callbackListener != null) {
                val trackingId = callbackListener!!.getTrackingId()
                data.put("dev_id", trackingId ?: "<anonymous>")
            } else {
                data.put("dev_id", "<anonymous>")
            }
            data.put("game_no", Utils.formatGameCode(getEngine()?.seed ?: 0L))
            // The static reveal flag from CardImageView, not the revealCards field.
            data.put("classic", CardImageView.getReveal())
            data.put("suits", engine?.getSuitCount())
            data.put("moves", moves)
            data.put("time", time)
            data.put("timestamp", Calendar.getInstance().time.toString())
            // One deck means Spiderette; anything else is reported as Spider.
            data.put("mode", if (engine?.getDeckCount() == 1) "spiderette" else "spider")
            urlConnection.setDoOutput(true)
            urlConnection.setRequestMethod("POST")
            val wr = BufferedWriter(OutputStreamWriter(urlConnection.getOutputStream()))
            // trimIndent drops the first blank line and the indentation, so the body starts with
            // the JSON text.
            wr.write("\n    $data\n    \n    \n    ".trimIndent())
            wr.close()
            // When the response is not 200, the error stream is closed. Any exception is
            // logged and the win is not resent.
            if (urlConnection.responseCode != 200) {
                urlConnection.errorStream.close()
            }
            urlConnection.disconnect()
        } catch (ex: Exception) {
            val msg = String.format(Locale.ENGLISH, "Exception: %s", ex)
            Logcat.warning("AsyncTask", msg)
        }
    }

    /**
     * Animates the undo of a stock deal: the top card of each dealt pile flies back to the stock,
     * one pile after another from the last dealt pile to the first. The listener's end handler
     * then detaches those views.
     */
    private fun animateUndoDeal(listener: Animator.AnimatorListener) {
        if (view == null || stockView == null || engine == null) {
            return
        }

        val pileAnimationSets = ArrayList<Animator>()
        GameFragment.getScreenLocation(stockView!!, stockLocation)
        Logcat.info(SpiderSolitaireGameFragment::class.java.simpleName,
                String.format(Locale.getDefault(), "stockViewLoc (%d, %d)", stockLocation[0], stockLocation[1]))

        // Without a deal as the next action to undo, nothing is animated and the listener never
        // runs.
        val dealAction = engine!!.nextAction as SpiderGameEngine.DealAction?
                ?: return

        val dealtPiles = dealAction.pileCount
        // Undo the deal starting from the last pile.
        for (j in 0 until dealtPiles) {
            // The piles are walked backwards. Example: a deal over 10 piles animates piles 9, 8
            // and so on down to 0.
            val pileNo = PILE_INDICES[dealtPiles - j - 1]
            val stack = getPile(pileNo)
            if (stack == null) {
                continue
            }

            // A pile with no face-up card has nothing to send back.
            val topCard = stack.topCard ?: continue

            val animatorSet = AnimatorSet()
            if (!ViewCompat.isLaidOut(topCard)) {
                Logcat.warning("undoAnimateDeal",
                        String.format(Locale.getDefault(), "ImageView in pile %d isn't laid out yet!", pileNo))
            }
            GameFragment.getScreenLocation(topCard, viewLocation)
            Logcat.info(SpiderSolitaireGameFragment::class.java.simpleName,
                    String.format(Locale.getDefault(), "pile: %d translation (%d, %d)", pileNo, viewLocation[0], viewLocation[1]))
            // Each card ends at the stock position, the reverse of the deal's start translation.
            animatorSet.play(ObjectAnimator.ofFloat(topCard, View.TRANSLATION_X, stockLocation[0] - viewLocation[0].toFloat())).with(
                    ObjectAnimator.ofFloat(topCard, View.TRANSLATION_Y, stockLocation[1] - viewLocation[1].toFloat())).with(
                    ObjectAnimator.ofFloat(topCard, View.TRANSLATION_Z, 0f))
            animatorSet.setDuration(resources.getInteger(R.integer.dealAnimationTime).toLong()).interpolator = fastInterpolator
            animatorSet.addListener(CardAnimatorListener(topCard, this, engine!!))
            pileAnimationSets.add(animatorSet)
        }

        if (pileAnimationSets.size == 0) {
            return
        }
        val rootAnimatorSet = AnimatorSet()
        rootAnimatorSet.addListener(listener)
        rootAnimatorSet.playSequentially(pileAnimationSets)
        rootAnimatorSet.start()
    }

    private fun updateStockImage() {
        if (engine != null && stockView != null) {
            // A card back while cards remain in the stock, the empty-deck image once it is empty.
            val drawableId = if (engine!!.getStockSize() > 0) cardBackResId else R.drawable.ic_back_deck
            stockView!!.setImageDrawable(AppCompatResources.getDrawable(stockView!!.context, drawableId))
        }
    }

    /**
     * The handler and the stock listener are dropped and the engine is released after the fragment
     * itself is destroyed.
     */
    override fun onDestroy() {
        super.onDestroy()
        gameHandler = null
        stockClickListener = null

        engine?.release()

        engine = null
    }

    /**
     * Writes the running game to the background-save preferences so onActivityCreated can resume
     * it. The engine string key is the mode's save key with the suit count appended; the timer,
     * assisted, elapsed time, dealt and move keys depend only on the mode. The save version is
     * written too, and a save with another version is not loaded.
     */
    override fun onGamePaused() {
        val context = context
        if (context == null || engine == null) {
            return
        }
        val prefsName = getString(R.string.preference_background_save_key)
        val prefs = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE)
        val editor = prefs.edit()
        val isSpiderette = mGameMode != null && mGameMode == getString(R.string.mode_spiderette)
        editor.putInt(
                getString(R.string.preference_save_version_key),
                resources.getInteger(R.integer.save_version)
        )
                .putString(
                        getString(
                                if (isSpiderette)
                                    R.string.preference_save_spiderette_key
                                else
                                    R.string.preference_save_spider_key
                        ) + suitCount, engine!!.serialize()
                )
                .putBoolean(
                        getString(
                                if (isSpiderette)
                                    R.string.preference_timer_spiderette_key
                                else
                                    R.string.preference_timer_spider_key
                        ), isTimerRunning
                )
                .putBoolean(
                        getString(
                                if (isSpiderette)
                                    R.string.preference_input_blocked_spiderette_key
                                else
                                    R.string.preference_input_blocked_spider_key
                        ), usedUndoOrHint
                )
                .putBoolean(
                        getString(R.string.preference_reveal_all_cards_key),
                        revealCards
                )
                .putInt(
                        getString(
                                if (isSpiderette)
                                    R.string.preference_time_elapsed_spiderette_key
                                else
                                    R.string.preference_time_elapsed_spider_key
                        ), elapsedSeconds
                )
                .putBoolean(
                        getString(
                                if (isSpiderette)
                                    R.string.preference_animating_spiderette_key
                                else
                                    R.string.preference_animating_spider_key
                        ), cardsDealt
                )
                .putInt(
                        getString(
                                if (isSpiderette)
                                    R.string.preference_moves_spiderette_key
                                else
                                    R.string.preference_moves_spider_key
                        ), moveCount
                )
                .apply()
    }

    private fun fillPiles() {
        // Fill each and every pile with proper cards.
        for (i in PILE_INDICES) {
            fillPile(i)
        }
        // isBoardReady reports false until every pile has been filled once.
        cardViewsCreated = true
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_game_spider, container, false)
    }

    /**
     * Detaches the stock listener, removes the foundation slots and deal views from the grid and
     * drops the references; the engine survives so a new view can be built from it.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        stockView?.setOnClickListener(null)

        if (view != null) {
            val gridLayout = requireView().findViewById<GridLayout>(R.id.grid_layout)
            if (foundationViews != null) {
                for (view in foundationViews!!) {
                    view!!.setImageDrawable(null)
                    gridLayout.removeView(view)
                }
            }
            if (dealViews != null) {
                for (view in dealViews!!) {
                    view!!.clearCard()
                    gridLayout.removeView(view)
                }
            }
        }

        foundationViews = null
        dealViews = null
        stockView = null
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        if (engine == null) {
            return
        }
        // A deal interrupted by saving is not resumed: isDealing is cleared and a restart is
        // marked pending through the callback.
        if (isDealing && callbackListener != null) {
            isDealing = false
            callbackListener!!.setRestartPending(true)
        }
        // These keys are the ones restoreGame reads back.
        outState.putBoolean("revealCards", revealCards)
        outState.putBoolean("didUndoOrHint", usedUndoOrHint)
        outState.putBoolean("timerStarted", isTimerRunning)
        outState.putInt("timeElapsed", elapsedSeconds)
        outState.putInt("gameMoves", moveCount)
        outState.putBoolean("cardsDealt", cardsDealt)
        outState.putString(SpiderGameEngine.GAME_ENGINE, engine!!.serialize())
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val activity = activity ?: return
        // The board is built from the layout listener once the view has a size, not here.
        layoutListener = OnViewCreatedLayoutListener(view, this)

        view.viewTreeObserver.addOnGlobalLayoutListener(layoutListener)

        // set callbackListeners on buttons
        val newGameButton = view.findViewById<Button>(R.id.button_new_game)
        val hintButton = view.findViewById<Button>(R.id.button_hint)
        val undoButton = view.findViewById<Button>(R.id.button_undo)
        val moreButton = view.findViewById<Button>(R.id.button_more)
        val settingsButton = view.findViewById<Button>(R.id.button_settings)
        newGameButton.setOnClickListener(View.OnClickListener { onNewGameClicked() })
        settingsButton.setOnClickListener(View.OnClickListener { onSettingsClicked() })
        // Undo also needs the activity and root view for the application's sound streams and for
        // detaching views.
        undoButton.setOnClickListener(View.OnClickListener { v -> onUndoClicked(activity, view, v) })
        hintButton.setOnClickListener(View.OnClickListener { v -> onHintClicked(v) })
        moreButton.setOnClickListener(View.OnClickListener { onMoreClicked() })
    }

    /**
     * After animations settle, a card the engine can move automatically is tapped through a
     * synthetic press and release, so it follows the same touch path as a user's tap.
     */
    override fun onAnimationsFinished() {
        if (callbackListener == null || engine == null) {
            return
        }
        // Simulate a tap on the card that the engine can move automatically.
        val cp = CardPosition()
        if (isAutoMoveEnabled && !engine!!.isWon() && engine!!.findAutoMove(cp)) {
            val cardView = getCardView(cp.pile, cp.index)
            if (cardView != null && cardView.isUnlocked()) {
                // Both events share the press time; the release is stamped tap_timeout later.
                val downTime = SystemClock.uptimeMillis()
                val upTime = SystemClock.uptimeMillis() + resources.getInteger(R.integer.tap_timeout)
                val downEvent = MotionEvent.obtain(downTime, downTime, MotionEvent.ACTION_DOWN, 0f, 0f, 0)
                val upEvent = MotionEvent.obtain(downTime, upTime, MotionEvent.ACTION_UP, 0f, 0f, 0)
                // The press selects the card with selectionCount 1, and the release, with no move
                // in between, takes the tap branch and calls performClick.
                cardView.dispatchTouchEvent(downEvent)
                cardView.dispatchTouchEvent(upEvent)
            }
        }
    }

    override fun getEngine(): GameEngine? {
        return engine
    }

    /**
     * True only when the next action to undo is a move that revealed a card on its source pile.
     */
    override fun lastMoveRevealed(): Boolean {
        return if (engine == null) {
            false
        } else {
            val act = engine!!.nextAction
            act is SpiderGameEngine.MoveAction && act.isSourceRevealed()
        }
    }

    /**
     * Pile numbers below the engine's pile count; in Spiderette, piles 7 to 9 are not tableau
     * piles.
     */
    override fun isTableauPile(pileNo: Int): Boolean {
        return engine != null && pileNo >= 0 && pileNo < engine!!.pileCount
    }

    /**
     * No pile is locked in this game.
     */
    override fun isLockedPile(pileNo: Int): Boolean {
        return false
    }

    override fun getPileIndices(): IntArray =
        PILE_INDICES

    override fun updateControls() {}

    override val boardId: Int
        get() = R.id.grid_layout

    /**
     * The check throws IllegalStateException before updateLayout has set isLayoutInitialized; an
     * index past the pile array returns null.
     */
    override fun getPile(stack: Int): StackedPile? {
        check(gameHandler != null && isLayoutInitialized) { "Game layout isn't initialized yet." }
        return if (stackPiles == null || stack >= stackPiles!!.size) {
            null
        } else stackPiles!![stack]
    }

    /**
     * Stores a finished game's statistics, updates achievements, uploads the result and shows the
     * victory screen. It returns early unless the engine reports a won game, and a short game only
     * stops the timer.
     */
    public override fun recordWin() {
        val context = context ?: return
        if (engine == null || !engine!!.isWon() ||
                callbackListener == null || preferences == null) {
            return
        }
        stopTimer()
        isTimerRunning = false
        // Example: a win after 300 seconds but only 59 moves stops the timer and stores nothing.
        if (elapsedSeconds < 10 || moveCount < 60) {
            // Too short a game to count towards the statistics.
            return
        }

        val stats = context.getSharedPreferences(getString(R.string.preference_most_recent_score_key), Context.MODE_PRIVATE)

        val movesKey : String
        val gamesKey : String
        val timeKey : String
        val winsKey : String
        val bestMovesKey : String
        val bestTimeKey : String
        val noUndoWinsKey : String

        // Each statistic has one key per mode; the totals get the suit count appended below, while
        // the best-move and best-time keys carry it already.
        val isSpiderette = mGameMode != null && mGameMode == getString(R.string.mode_spiderette)
        if (isSpiderette) {
            movesKey = getString(R.string.pref_spiderette_total_moves)
            gamesKey = getString(R.string.pref_spiderette_total_games)
            timeKey = getString(R.string.pref_spiderette_total_time)
            winsKey = getString(R.string.pref_spiderette_win_count)
            bestMovesKey = getString(R.string.pref_spiderette_best_moves) + suitCount
            bestTimeKey = getString(R.string.pref_spiderette_best_time) + suitCount
            noUndoWinsKey = getString(R.string.pref_spiderette_no_undo_wins)
        } else {
            movesKey = getString(R.string.pref_spider_total_moves)
            gamesKey = getString(R.string.pref_spider_total_games)
            timeKey = getString(R.string.pref_spider_total_time)
            winsKey = getString(R.string.pref_spider_win_count)
            bestMovesKey = getString(R.string.pref_spider_best_moves) + suitCount
            bestTimeKey = getString(R.string.pref_spider_best_time) + suitCount
            noUndoWinsKey = getString(R.string.pref_spider_no_undo_wins)
        }

        // + 1 counts this win, which the editor below has not stored yet.
        val totalWins = GameActivity.sumWinStats(context) + 1
        // These are the stored totals plus this game; they are written only when the editor is
        // applied at the end.
        val updatedMoves = stats.getInt(movesKey + suitCount, 0) + moveCount
        val updatedGames = stats.getInt(gamesKey + suitCount, 0) + 1
        val updatedTime = stats.getInt(timeKey + suitCount, 0) + elapsedSeconds
        val updatedWins = stats.getInt(winsKey + suitCount, 0) + 1

        var editor = stats.edit()
                .putInt(movesKey + suitCount, updatedMoves)
                .putInt(gamesKey + suitCount, updatedGames)
                .putInt(timeKey + suitCount, updatedTime)
                .putInt(winsKey + suitCount, updatedWins)
        // Progress achievements receive the total number of wins including this one.
        callbackListener!!.unlockAchievement(getString(R.string.achievement_first_win))
        callbackListener!!.incrementAchievement(getString(R.string.achievement_thinker), totalWins, 3)
        callbackListener!!.incrementAchievement(getString(R.string.achievement_skilled), totalWins, 10)
        callbackListener!!.incrementAchievement(getString(R.string.achievement_solitaire_expert), totalWins, 30)
        callbackListener!!.incrementAchievement(getString(R.string.achievement_solitaire_master), totalWins, 50)
        callbackListener!!.incrementAchievement(getString(R.string.achievement_dedicated), totalWins, 100)
        if (suitCount == 2 || suitCount == 4) {
            // Wins with more than one suit, over both game modes.
            val spiderFourSuitWins = stats.getInt(getString(R.string.pref_spider_win_count) + "4", 0)
            // The stored counts do not yet include this win, so one is added. Example: 1 two-suit
            // and 2 four-suit Spider wins and none in Spiderette give 1 + 1 + 2 + 0 + 0 = 4.
            val multiSuitWins = stats.getInt(getString(R.string.pref_spider_win_count) + "2", 0) + 1 + spiderFourSuitWins +
                    stats.getInt(getString(R.string.pref_spiderette_win_count) + "2", 0) +
                    stats.getInt(getString(R.string.pref_spiderette_win_count) + "4", 0)
            callbackListener!!.incrementAchievement(getString(R.string.achievement_arachnid), multiSuitWins, 3)
            // Only four-suit Spider wins count here, again with this win added to the stored
            // count.
            if (suitCount == 4 && mGameMode == getString(R.string.mode_spider)) {
                callbackListener!!.incrementAchievement(getString(R.string.achievement_arachnid), spiderFourSuitWins + 1, 5)
            }
        }
        // Only a game with no undo or hint counts as a win without undo.
        if (!usedUndoOrHint) {
            callbackListener!!.unlockAchievement(getString(R.string.achievement_thoughtful))
            editor = editor.putInt(noUndoWinsKey, stats.getInt(noUndoWinsKey, 0) + 1)
        }

        var bestTimeUpdated = false
        var bestMovesUpdated = false

        // The missing-key default Int.MAX_VALUE makes the first win a record; an elapsed time of
        // zero is never stored as a best time.
        if (elapsedSeconds < stats.getInt(bestTimeKey, Int.MAX_VALUE) && elapsedSeconds != 0) {
            editor = editor.putInt(bestTimeKey, elapsedSeconds)
            bestTimeUpdated = true
        }

        // Example: a stored best of 120 moves and a win in 110 stores 110 and marks a moves
        // record.
        if (moveCount < stats.getInt(bestMovesKey, Int.MAX_VALUE)) {
            editor = editor.putInt(bestMovesKey, moveCount)
            bestMovesUpdated = true
        }

        // The event extras describe this win for the callback's analytics.
        val extras = Bundle()

        extras.putInt("moves", moveCount)
        extras.putInt("time_taken", elapsedSeconds)
        extras.putLong("game_number", engine!!.seed)
        extras.putBoolean("time_taken_record", bestTimeUpdated)
        extras.putBoolean("moves_record", bestMovesUpdated)
        extras.putBoolean("did_undo_hint", usedUndoOrHint)

        extras.putBoolean("reveal", revealCards)
        if (preferences != null) {
            extras.putString("mode", mGameMode)
            extras.putInt("suits", suitCount)
        }

        if (callbackListener != null) {
            callbackListener!!.logEvent("victory", extras)
            callbackListener!!.recordEvent("won", "true")
        }

        if (bestMovesUpdated) {
            editor = editor.putInt(bestMovesKey, moveCount)
        }

        (if (bestTimeUpdated) editor.putInt(bestTimeKey, elapsedSeconds) else editor).apply()
        // The upload and the victory screen come after the statistics are written.
        submitWin(moveCount, elapsedSeconds)
        reportWin(bestMovesUpdated, bestTimeUpdated)
    }

    /**
     * Tears the board down so it can be built again: the layout listener is removed, every card
     * view is cleared and loses its touch listener, the placeholders lose their images, and the
     * piles, foundation slots and grid children are removed. Fireworks are cleaned up and the
     * handler is reset.
     */
    override fun resetFlags() {
        super.resetFlags()
        val rootView = view as ViewGroup?
        if (rootView != null) {
            // Removing the listener stops later layout passes from triggering setup on a board
            // being torn down.
            rootView.viewTreeObserver.removeOnGlobalLayoutListener(layoutListener)
            val gridLayout = rootView.findViewById<GridLayout>(R.id.grid_layout)
            if (gridLayout != null) {
                val childCount = gridLayout.childCount
                for (i in 0 until childCount) {
                    val child = gridLayout.getChildAt(i)
                    if (child is CardImageView) {
                        child.clearCard()
                    }
                    child.setOnTouchListener(null)
                }
                if (stackPiles != null) {
                    for (cardManager in stackPiles!!) {
                        cardManager?.apply {
                            if (placeholder != null) {
                                placeholder!!.setImageDrawable(null)
                                placeholder = null
                            }
                        }
                    }
                }
                clearViews()
                gridLayout.removeAllViews()
            }
        }
        animatorSet = null
        movingCard = null
        if (fireworksHandler != null) {
            fireworksHandler!!.cleanUp()
        }
        fireworksHandler = null
        if (gameHandler != null) {
            gameHandler!!.reset()
        }
    }

    /**
     * Builds the whole board for the engine's pile count: card size from the board width, the
     * hidden deal views, the stock and foundation slots in row 0, and a placeholder with its
     * StackedPile for each pile in row 1, then fills the piles with card views.
     */
    override fun updateLayout() {
        super.updateLayoutSizes(resources.getDimensionPixelSize(R.dimen.layout_padding))
        val context = context
        val view = view
        if (context == null || engine == null || view == null) {
            return
        }
        // Width over height of the card drawable, used to keep the card's shape.
        val ratio = resources.getDimension(R.dimen.cardWidth) / resources.getDimension(R.dimen.cardHeight)
        // Example: a board 1080 px wide with 16 px side padding and 8 px gaps between 10 piles
        // leaves 1080 - (32 + 72) = 976 px, about 97 px per card.
        cardWidth = (boardWidth - (2 * horizontalPadding +
                (engine!!.pileCount - 1) * horizontalGap)) / engine!!.pileCount

        cardHeight = (cardWidth / ratio).roundToInt()

        // Computed after the card size, which it may depend on.
        maxBoardHeight = computeBoardHeight()

        val gridLayout = view.findViewById<GridLayout>(R.id.grid_layout)
        gridLayout.removeAllViews()

        var layoutParams: GridLayout.LayoutParams
        var newImageView: ImageView
        val tempCardPosition = CardPosition()

        gridLayout.columnCount = engine!!.pileCount
        gridLayout.setPadding(horizontalPadding, verticalPadding, horizontalPadding, verticalPadding)
        // Card views are moved outside their cells by translation and margins, so clipping is
        // turned off.
        gridLayout.clipToPadding = false
        gridLayout.clipChildren = false

        // Four foundation slots per deck.
        foundationViews = arrayOfNulls(engine!!.getDeckCount() * 4)
        stackPiles = arrayOfNulls(engine!!.pileCount)
        dealViews = arrayOfNulls(13) // Hidden views used to animate a suit or a deal
        for (i in dealViews!!.indices) {
            val dealView = CardImageView(context, CardPosition(i, 0, false))
            dealView.visibility = View.GONE
            dealViews!![i] = dealView
            // All deal views share the stock cell, so their translations are measured from the
            // stock.
            layoutParams = GridLayout.LayoutParams(GridLayout.spec(0), GridLayout.spec(0))
            layoutParams.setMargins(0, 0, 0, 0)
            layoutParams.width = cardWidth
            layoutParams.height = cardHeight
            gridLayout.addView(dealView, layoutParams)
        }

        // Top row: the stock in the first column, foundations in the last columns.
        for (i in 0 until engine!!.pileCount) {
            var imageResource = R.drawable.outline_king
            newImageView = ImageView(context)
            tempCardPosition.isTurnedDown = false
            if (i == 0) {
                // The stock shows a card back while getDealCount is at least one and the
                // empty-deck image otherwise.
                imageResource = if (engine!!.getDealCount() >= 1) {
                    cardBackResId
                } else {
                    R.drawable.ic_back_deck
                }
                newImageView.contentDescription = getString(R.string.content_stock)
                newImageView.setOnClickListener(stockClickListener)
            } else {
                // Columns before the last foundation-count columns stay empty. Example: Spider has
                // 8 slots in 10 columns, so columns 2 to 9 hold slots 0 to 7 and column 1 is
                // empty; Spiderette has 4 slots in columns 3 to 6.
                if (i < engine!!.pileCount - foundationViews!!.size) {
                    continue
                }
                foundationViews!![i - (engine!!.pileCount - foundationViews!!.size)] = newImageView
                newImageView.contentDescription = getString(R.string.content_foundation)
            }
            layoutParams = GridLayout.LayoutParams(GridLayout.spec(0), GridLayout.spec(i))
            // Each inner side gets half the gap, so neighbouring columns end up a full gap apart
            // and the outer edges get none.
            layoutParams.setMargins(if (i > 0) horizontalGap / 2 else 0, 0, if (i < engine!!.pileCount - 1) horizontalGap / 2 else 0, marginBottom / 2)
            layoutParams.width = cardWidth
            layoutParams.height = cardHeight
            newImageView.setImageDrawable(AppCompatResources.getDrawable(context, imageResource))
            if (i == 0) {
                stockView = newImageView
            }
            gridLayout.addView(newImageView, layoutParams)
        }

        // The empty placeholder cards are added before any actual card views
        // for Z order consistency.
        for (i in 0 until engine!!.pileCount) {
            newImageView = ImageView(context)
            newImageView.contentDescription = getString(R.string.content_foundation)
            newImageView.setImageDrawable(AppCompatResources.getDrawable(context, R.drawable.outline_king))
            tempCardPosition.isTurnedDown = false
            tempCardPosition.pile = i
            tempCardPosition.index = 0
            // The tag gets a copy because tempCardPosition is reused for every column; drops onto
            // the empty pile read this tag.
            newImageView.tag = CardPosition(tempCardPosition)
            layoutParams = GridLayout.LayoutParams(GridLayout.spec(1, 1), GridLayout.spec(i, 1))
            layoutParams.width = cardWidth
            layoutParams.height = cardHeight
            layoutParams.setMargins(if (i > 0) horizontalGap / 2 else 0,
                    marginBottom / 2, if (i < engine!!.pileCount - 1) horizontalGap / 2 else 0, 0)
            gridLayout.addView(newImageView, layoutParams)
            // Each pile wraps its placeholder, so a pile always has a view to drop onto and to
            // measure from even when empty.
            stackPiles!![i] = StackedPile(newImageView, i)
        }
        // isLayoutInitialized must be set before fillPiles, because getPile fails its check until then.
        isLayoutInitialized = true
        fillPiles()
        refreshPiles()
        // forceLayout is only requested when the grid is not already in a layout pass.
        if (!ViewCompat.isInLayout(gridLayout)) {
            gridLayout.forceLayout()
        }
    }

    override fun refreshViews() {
        val context = context
        if (context == null || engine == null) {
            return
        }

        updateStockImage()

        // Show a card back on every completed foundation.
        val drawable = ContextCompat.getDrawable(context, cardBackResId)
        val noDrawable = ContextCompat.getDrawable(context, R.drawable.outline_king)
        // Slots below completedSuits show a card back, the rest the empty outline.
        for (i in 0 until engine!!.getDeckCount() * 4) {
            if (foundationViews != null) {
                val foundationView = foundationViews!![i]!!
                foundationView.setImageDrawable(
                        if (i < engine!!.completedSuits) drawable else noDrawable)
            }
        }
    }

    /**
     * Adds a card view to its pile's column in row 1 and positions it by its top margin; the
     * card's place in the pile decides the margin, face-down positions spaced by horizontalStep
     * and face-up ones by verticalStep.
     */
    override fun placeCard(pileIndex: Int, newView: CardImageView, position: Int, scale: Float) {
        if (view != null && engine != null) {
            val gridLayout = requireView().findViewById<GridLayout>(R.id.grid_layout)
            val layoutParams = GridLayout.LayoutParams()
            layoutParams.width = cardWidth
            layoutParams.height = cardHeight
            // Without the pile no view is added.
            val pile = getPile(pileIndex) ?: return
            // Every card shares row 1 of its pile's column with the placeholder; only the margin
            // stacks them.
            layoutParams.rowSpec = GridLayout.spec(1, 1)
            layoutParams.columnSpec = GridLayout.spec(pileIndex, 1)
            // Turned-down cards come first, then the face-up ones.
            val offset: Float
            // The first downSize() positions step by horizontalStep and the rest by verticalStep.
            // Example: downCount 4, offsets 10 and 30, and position 6 give 40 + 60 = 100. At scale
            // 0.8 the top margin becomes marginBottom / 2 + 80.
            if (position <= pile.downSize()) {
                offset = (position * horizontalStep).toFloat()
            } else {
                val downOffset = pile.downSize() * horizontalStep
                offset = (position - pile.downSize()).toFloat() * verticalStep + downOffset
            }
            // The side margins match the placeholder's, so cards line up with it.
            val left = if (pileIndex > 0) horizontalGap / 2 else 0
            val top = marginBottom / 2 + (scale * offset).roundToInt()
            layoutParams.setMargins(left, top, if (pileIndex < engine!!.pileCount - 1) horizontalGap / 2 else 0, 0)
            // Translations are reset so a view that was dragged or animated sits exactly at its
            // margins, and every placed card gets the drag listener.
            newView.translationX = 0f
            newView.translationY = 0f
            ViewCompat.setTranslationZ(newView, 0f)
            newView.setOnTouchListener(mCardOnTouchListener)
            gridLayout.addView(newView, layoutParams)
        }
    }

    /**
     * Starts the opening deal. The listener is created once and reused for every deal; it marks
     * the deal as running at the start and decides at the end whether the cards count as dealt.
     */
    override fun dealCards() {
        if (gameHandler == null) {
            return
        }

        val app = if (view != null) requireView().context.applicationContext as SolitaireApplication else null
        // A listener built by an earlier call is kept, so its state carries over between deals.
        if (animatorListener == null) {
            animatorListener = BaseAnimatorListener(object : AnimatorListenerAdapter() {
                private var soundId = 0
                private var isCanceled = false

                override fun onAnimationEnd(animation: Animator) {
                    app?.stopStream(soundId)
                    if (stockView != null) {
                        stockView!!.visibility = View.VISIBLE
                    }
                    // While the deal runs, isDealing stays true, so canInteract refuses
                    // input.
                    isDealing = isCanceled
                    // Only a deal that ran to its end counts as dealt; after a cancel isDealing
                    // stays true and cardsDealt false.
                    cardsDealt = !isCanceled
                }

                // The piles are refreshed and input is blocked from the moment the first card
                // leaves the stock.
                override fun onAnimationStart(animation: Animator) {
                    cardsDealt = false
                    isCanceled = false
                    refreshPiles()
                    isDealing = true
                    soundId = playDealSound()
                }

                // onAnimationEnd follows a cancel, so this flag decides what the end handler
                // records.
                override fun onAnimationCancel(animation: Animator) {
                    isCanceled = true
                }
            })
        }
        refreshPiles()
        animateDeal(animatorListener!!)
    }

    /**
     * True only when the card views were created, the stock and grid are laid out, and every pile
     * exists and reports no pending layout.
     */
    override fun isBoardReady(): Boolean {
        if (!cardViewsCreated) {
            return false
        }
        if (view == null || stockView == null || !ViewCompat.isLaidOut(stockView!!)) {
            return false
        }
        val gridLayout = requireView().findViewById<GridLayout>(R.id.grid_layout)
        if (!ViewCompat.isLaidOut(gridLayout)) {
            return false
        }
        if (stackPiles == null) {
            return false
        }

        for (cardManager in stackPiles!!) {
            if (cardManager == null || cardManager.needsLayout()) {
                return false
            }
        }
        return true
    }

    override fun restoreState() {
        val engine = engine ?: return
        // The cards show this game's reveal setting, whatever another game left in the static flag.
        CardImageView.setReveal(!revealCards)
        val isWon = engine.isWon()
        // A won game resumes its fireworks below.
        isFireworkRunning = isWon
        if (isTimerRunning) {
            Logcat.info(SpiderSolitaireGameFragment::class.java.simpleName, "Timer started")
        }
        // An unfinished game with elapsed time but a stopped timer gets its timer started again.
        if (elapsedSeconds > 0 && !isTimerRunning && !isWon) {
            Logcat.warning(SpiderSolitaireGameFragment::class.java.simpleName,
                    "Time has elapsed, but the timer is stopped and the game hasn't been won yet.")
            Logcat.warning(SpiderSolitaireGameFragment::class.java.simpleName, "Starting timer anyway")
            isTimerRunning = true
        }
        // The handler message starts the ticking once the handler exists.
        if (isTimerRunning && gameHandler != null) {
            gameHandler!!.sendEmptyMessage(GameHandler.MSG_START_TIMER)
        } else {
            Logcat.info(SpiderSolitaireGameFragment::class.java.simpleName, "Timer Not Started")
        }

        if (fireworksHandler != null && view != null &&
                isFireworkRunning) {
            fireworksHandler!!.initialize(view as ViewGroup)
            fireworksHandler!!.start()
        }
    }

    /**
     * Resets the engine and all per-game state for a new or restarted game, reads the reveal
     * setting and then either reuses the current board or asks the handler to build a new one.
     */
    override fun setupGame(forceNewGame: Boolean) {
        if (gameHandler == null || engine == null ||
                context == null || preferences == null) {
            return
        }
        val pref = preferences
        val deckCount = if ((mGameMode != null) && (mGameMode == getString(R.string.mode_spiderette)))
            1
        else
            2

        // Any deal animation is cancelled and dropped so the next deal builds a fresh one for the
        // new cards.
        if (animatorSet != null) {
            if (animatorSet!!.isRunning) {
                animatorSet!!.cancel()
            }
            animatorSet!!.removeAllListeners()
        }
        animatorSet = null
        // forceNewGame starts a new deal; otherwise the engine's restartGame is called with the
        // same mode, suit and deck values.
        if (forceNewGame) {
            engine!!.startNewGame(suitCount,
                    if (deckCount != 1) 10 else 7,
                    deckCount)
        } else {
            engine!!.restartGame(suitCount,
                    if (deckCount != 1) 10 else 7,
                    deckCount)
        }

        // The timer, counters, selection and animation flags all return to a fresh game's state.
        stopTimer()
        isTimerRunning = false
        usedUndoOrHint = false
        if (fireworksHandler != null) {
            fireworksHandler!!.stop()
            fireworksHandler!!.cleanUp()
        }
        isFireworkRunning = false
        elapsedSeconds = 0
        moveCount = 0
        resetCardSelection()
        cardsDealt = false
        hasRunningAnimations = false
        isDealing = false
        isSelectionActive = false
        // The reveal setting defaults to true when it was never stored.
        if (pref != null) {
            revealCards = pref.getBoolean(resources.getString(R.string.preference_reveal_all_cards_key), true)
        }
        // The reveal flag is static, so this setting applies to every card view.
        CardImageView.setReveal(!revealCards)

        // Only refresh the piles if the views have already been created
        if (foundationViews != null && foundationViews!!.size == engine!!.getDeckCount() * 4) {
            // Example: a foundation array of 8 with two decks reuses the board, while switching
            // from Spider with 8 slots to Spiderette, which needs 4, reaches the reset below
            // instead.
            if (gameHandler != null) {
                gameHandler!!.setBoardShown(false)
            }
            updatePiles(engine, PILE_INDICES)
            refreshPiles()
            return
        }
        // Resetting the handler leads to a fresh layout pass that rebuilds the board.
        gameHandler!!.reset()
    }

    override fun restartGame(forceNewGame: Boolean) {
        val context = context
        if (context == null || callbackListener == null || gameHandler == null) {
            return
        }

        // An unfinished game counts as played only after at least 10 seconds; a won one was
        // counted by recordWin.
        if (elapsedSeconds >= 10 && engine?.isWon() != true) {
            // Example: abandoning a game after 25 seconds adds one game and 25 seconds to this
            // mode's totals for the current suit count.
            val isSpiderette = mGameMode != null && mGameMode == getString(R.string.mode_spiderette)
            val gameCountText = getString(if (isSpiderette) R.string.pref_spiderette_total_games else R.string.pref_spider_total_games) + suitCount
            val totalTimeText = getString(if (isSpiderette) R.string.pref_spiderette_total_time else R.string.pref_spider_total_time) + suitCount
            val stats = context.getSharedPreferences(getString(R.string.preference_most_recent_score_key), Context.MODE_PRIVATE)
            val totalTime = stats.getInt(totalTimeText, 0) + elapsedSeconds
            stats.edit()
                    .putInt(gameCountText, stats.getInt(gameCountText, 0) + 1)
                    .putInt(totalTimeText, totalTime)
                    .apply()
        }
        if (callbackListener != null) {
            // Report new or restart game
            val params = Bundle()
            params.putString("content_type", "start game")
            val mode = String.format(Locale.getDefault(), "%s", if (forceNewGame) "new" else "restart")
            params.putString("item_id", mode)
            callbackListener!!.logEvent("select_content", params)
        }
        // The analytics event is logged before the game is reset.
        setupGame(forceNewGame)
        // The board is not animated until the handler is made ready again.
        gameHandler!!.setReadyToAnimate(false)
        if (view != null && !ViewCompat.isInLayout(requireView())) {
            requireView().requestLayout()
        }
        callbackListener!!.setRestartPending(false)
        callbackListener!!.setNewGamePending(false)
        // The fresh game is saved at once, so a restart that is interrupted still resumes the new
        // game.
        onGamePaused()
    }

    /**
     * Plays a game chosen by number. A number that differs from the current seed unlocks an
     * achievement; when an interstitial is shown, the seed is stored and a restart is marked
     * pending instead of restarting at once.
     */
    override fun onSubmit(newGameNumber: Long) {
        if (callbackListener == null || engine == null) {
            return
        }
        if (newGameNumber != engine!!.seed) {
            callbackListener!!.unlockAchievement(getString(R.string.achievement_custom_game))
            Logcat.info(SpiderSolitaireGameFragment::class.java.simpleName, "Rulebreaker unlocked")
        } else {
            Logcat.info(SpiderSolitaireGameFragment::class.java.simpleName, "Game number equals seed.")
        }
        if (!callbackListener!!.showInterstitial()) {
            setGameNumber(newGameNumber)
        } else {
            callbackListener!!.setRestartPending(true)
            callbackListener!!.setNewGamePending(false)
            engine!!.seed = newGameNumber
            // Saving here keeps the new seed if the app is left before the pending restart runs.
            onGamePaused()
        }
    }

    /**
     * Chooses mode and suit count from the preferences, then loads the engine: from the instance
     * Bundle first, then from the background save when its version matches, and otherwise a new
     * game. This runs before the layout, which needs the engine.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        val context = context
        val activity = activity
        if (context == null || gameHandler == null || activity == null) {
            return
        }

        // The background save that onGamePaused writes.
        val gamePref = activity.getSharedPreferences(getString(R.string.preference_background_save_key), Context.MODE_PRIVATE)

        var isSpiderette = (mGameMode != null && mGameMode == getString(R.string.mode_spiderette))
        if (preferences != null) {
            var gameMode = preferences!!.getString(getString(R.string.preference_game_mode_key),
                    getString(R.string.mode_spider))
            // A missing or unknown mode falls back to Spider.
            if (gameMode == null || gameMode != getString(R.string.mode_spider) && gameMode != getString(R.string.mode_spiderette)) {
                gameMode = getString(R.string.mode_spider)
            }
            mGameMode = gameMode
            isSpiderette = (gameMode == getString(R.string.mode_spiderette))

            val suitCountText = preferences!!.getString(
                    getString(
                            if (isSpiderette)
                                R.string.preference_suits_spiderette_key
                            else
                                R.string.preference_suits_spider_key
                    ),
                    "1"
            )
            // The suit count is stored as text in the preferences and parsed here.
            suitCount = (suitCountText ?: "1").toInt()
            // Any count other than 1, 2 or 4 is replaced by 1.
            if (suitCount != 1 && suitCount != 2 && suitCount != 4) {
                suitCount = 1
            }
        } else {
            mGameMode = getString(R.string.mode_spider)
        }

        // A saved Bundle with an engine wins over the background save.
        if (savedInstanceState != null && savedInstanceState.containsKey(SpiderGameEngine.GAME_ENGINE)) {
            restoreGame(savedInstanceState)
        } else if (gamePref.contains(getString(R.string.preference_save_version_key)) &&
                gamePref.getInt(getString(R.string.preference_save_version_key), 0) == resources.getInteger(R.integer.save_version)) {
            val saveMode = if (isSpiderette)
                R.string.preference_save_spiderette_key
            else
                R.string.preference_save_spider_key
            // Each mode and suit count has its own saved engine; with none stored a new game
            // starts.
            val gameEngineString = gamePref.getString(getString(saveMode) + suitCount, null)
            if (gameEngineString == null) {
                // No save exists, simply start new.
                createEngine()
            } else {
                try {
                    engine = SpiderGameEngine(gameEngineString)
                    // A save that parses but fails the validity check is replaced by a new game,
                    // and the other saved fields are not read.
                    if (!engine!!.isValid()) {
                        Logcat.warning(SpiderSolitaireGameFragment::class.java.simpleName, "Game save was corrupted. Starting new game.")
                        createEngine()
                    } else {
                        Logcat.error(SpiderSolitaireGameFragment::class.java.simpleName, "Game state is valid. Loading...")
                        // The game loaded properly. Load other variables.
                        isTimerRunning = gamePref.getBoolean(
                                getString(
                                        if (isSpiderette)
                                            R.string.preference_timer_spiderette_key
                                        else
                                            R.string.preference_timer_spider_key
                                ), false
                        )
                        usedUndoOrHint = gamePref.getBoolean(
                                getString(
                                        if (isSpiderette)
                                            R.string.preference_input_blocked_spiderette_key
                                        else
                                            R.string.preference_input_blocked_spider_key
                                ), false
                        )
                        elapsedSeconds = gamePref.getInt(
                                getString(
                                        if (isSpiderette)
                                            R.string.preference_time_elapsed_spiderette_key
                                        else
                                            R.string.preference_time_elapsed_spider_key
                                ), 0
                        )
                        cardsDealt = gamePref.getBoolean(
                                getString(
                                        if (isSpiderette)
                                            R.string.preference_animating_spiderette_key
                                        else
                                            R.string.preference_animating_spider_key
                                ), false
                        )
                        moveCount = gamePref.getInt(
                                getString(
                                        if (isSpiderette)
                                            R.string.preference_moves_spiderette_key
                                        else
                                            R.string.preference_moves_spider_key
                                ), 0
                        )
                    }
                } catch (ex: Exception) {
                    Logcat.warning(SpiderSolitaireGameFragment::class.java.name, ex.toString())
                    createEngine()
                }
            }
            // The reveal setting comes from the background save whenever the save version matched,
            // whether or not a game was loaded.
            revealCards = gamePref.getBoolean(getString(R.string.preference_reveal_all_cards_key), true)
        } else {
            // Both a missing save and a save of another version reach this branch.
            Logcat.warning(SpiderSolitaireGameFragment::class.java.name, "Wrong save version! Starting new game.")
            createEngine()
        }
    }

    /**
     * Declares no members; createAnimator is declared on the anonymous object in onUndoClicked and
     * can be called because the local value keeps that object's own type.
     */
    interface DealInterface

    companion object {
        /**
         * Always 10 entries. Piles beyond the engine's count are skipped through isTableauPile or a
         * null getPile.
         */
        private val PILE_INDICES = intArrayOf(0, 1, 2, 3, 4, 5, 6, 7, 8, 9)

        /**
         * Arguments are an empty Bundle, so later code can read arguments without a null check.
         */
        fun create(): SpiderSolitaireGameFragment {
            val fragment = SpiderSolitaireGameFragment()
            fragment.arguments = Bundle()
            return fragment
        }
    }
}
