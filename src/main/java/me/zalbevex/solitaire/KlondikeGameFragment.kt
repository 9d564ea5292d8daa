/*
 * Runs the Klondike screen. It owns a KlondikeGameEngine, mirrors its piles with card views in one
 * GridLayout, and turns taps, drags and button presses into engine calls and animations. Draws
 * change the engine first. Drags and taps only check a move, and leave the move itself to the pile
 * animation. The game is saved to SharedPreferences under suffixed keys on pause, and to the
 * instance Bundle on recreation, and onActivityCreated restores it. updateLayout must build the
 * piles before getPile works, and resetFlags tears them down again. Shared GameFragment state
 * (selectionCount, movingCard, activePointerId, isDealing, hasRunningAnimations,
 * isSelectionActive) blocks input across the touch listener, the buttons and the animation
 * listeners.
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
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.GridLayout
import android.widget.ImageView
import android.widget.Toast
import androidx.appcompat.content.res.AppCompatResources
import androidx.core.view.ViewCompat
import me.zalbevex.gameutils.Logcat
import java.util.Locale
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

/**
 * Hosts a Klondike board in one GridLayout. Row 0 holds the stock (column 0), the waste (pile -1,
 * columns 1 and 2, its cards fanned to the right) and the foundations (piles -2 to -5) in columns
 * 3 to 6. Row 1 holds the tableau columns, ids 0 to 6, using the id as the column. Card views are
 * direct children of the grid, not of their piles. The waste shows the last one or three cards,
 * as the draw setting deals them.
 */
class KlondikeGameFragment : GameFragment() {

    /**
     * Null until onActivityCreated builds or restores it, and null again after onDestroy.
     */
    private var engine: KlondikeGameEngine? = null

    /**
     * Slot i holds pile -2 - i, so pile -2 is slot 0 and pile -5 is slot 3. updateLayout fills
     * these slots and getPile reads them.
     */
    private val foundationPiles = arrayOfNulls<StackedPile>(4)

    /**
     * Null until the first updateLayout builds it around the waste cell; resetFlags empties it.
     */
    private var wastePile: WastePile? = null

    /**
     * Holds the views of the cards of a draw while they fly from the stock to the waste; empty
     * otherwise. WastePileMoveListener moves each one to the waste when it lands. Its placeholder
     * is the stock's cell, the view a tap draws from.
     */
    private var stockPile: StackedPile? = null

    /** The waste: the views of the last cards drawn, at most one draw's count of them. */
    inner class WastePile(placeholder: ImageView) : StackedPile(placeholder, WASTE)

    /** Draws from the stock, or turns the waste over when the stock is empty. */
    private val stockClickListener = View.OnClickListener {
        /**
         * A local copy, so the smart-cast null check below holds for the whole click.
         */
        val engine = engine
        /**
         * Nothing happens while input is blocked, after a win, or when the engine says no draw is
         * possible. The move count and the timer change only for a real draw.
         */
        if (!canAcceptInput() || engine == null || engine.isWon() || !engine.canDraw()) {
            return@OnClickListener
        }
        dismissHint()
        // A draw counts as one move, like a deal in Spider.
        moveCount++
        animateDraw(engine)
        /**
         * The selection is cleared after the draw has started, so a half-finished press does not
         * outlive the draw.
         */
        resetCardSelection()
        updateMoveAndTimeViews()
        /**
         * The first draw of a game starts the clock, just as the first card touch does in the
         * touch listener.
         */
        if (!isTimerRunning) {
            scheduleTimerTick()
        }
    }

    /**
     * Listens for touch inputs on individual cards. selectionCount is 0 when idle, 1 while a card is
     * pressed but not yet dragged and 2 while dragging; activePointerId holds the pointer id that owns
     * the gesture.
     */
    private val cardTouchListener = object : View.OnTouchListener {
        // The return value tells the view whether the event was consumed. True keeps the gesture's
        // later events coming to this card.
        override fun onTouch(v: View, event: MotionEvent): Boolean {
            val engine = engine
            // Events are refused until the view, the engine and a laid-out handler all exist, so
            // no gesture starts on a half-built board.
            if (view == null || engine == null || gameHandler == null || !gameHandler!!.isLayoutReady) {
                return false
            }
            // Events are consumed but ignored during animations, while dragging is blocked and
            // after a win.
            if (hasRunningAnimations || isDealing || engine.isWon()) {
                return true
            }
            // placeCard sets this listener only on CardImageView instances, so the cast holds.
            val card = v as CardImageView
            var actionIndex = -1
            var didMove = false

            // Apart from a new pointer going down, every event must belong to the pointer that
            // owns the gesture; other events are passed on unconsumed. actionIndex then becomes
            // that pointer's index, which the getX and getHistoricalX calls below use.
            if (event.actionMasked != MotionEvent.ACTION_DOWN && event.actionMasked != MotionEvent.ACTION_POINTER_DOWN) {
                if (activePointerId == MotionEvent.INVALID_POINTER_ID || event.getPointerId(event.actionIndex) != activePointerId) {
                    return false
                }
                actionIndex = event.findPointerIndex(activePointerId)
            }
            when (event.actionMasked) {
                MotionEvent.ACTION_POINTER_DOWN, MotionEvent.ACTION_DOWN -> {
                    // A second finger, or a new press while a card is held or dragged, is turned
                    // away, so only one gesture runs at a time.
                    if (selectionCount == 1 || selectionCount == 2 || activePointerId != MotionEvent.INVALID_POINTER_ID) {
                        return false
                    }
                    // Face-down cards, buried waste cards and cards under a broken run stay put.
                    if (!canPickUp(engine, card)) {
                        return true
                    }
                    // Records the press as pending. The raw screen point and the card's current
                    // translation are the origin that dragCards measures from.
                    selectionCount = 1
                    activePointerId = event.getPointerId(event.actionIndex)
                    touchX = event.rawX
                    touchY = event.rawY
                    dragStartX = v.translationX
                    dragStartY = v.translationY
                    movingCard = card
                }
                MotionEvent.ACTION_MOVE -> {
                    val moving = movingCard
                    if (selectionCount == 1 && moving != null) {
                        // Dragging starts once the pointer has moved past the threshold; the
                        // batched samples are checked first, so a fast flick starts it too.
                        val touchThreshold = resources.getDimensionPixelSize(R.dimen.drag_threshold)
                        // getX is relative to the view, so adding the card's screen position puts
                        // each sample in the same screen coordinates as the raw press point.
                        moving.getLocationOnScreen(viewLocation)
                        // 0..historySize covers one extra step: indices below historySize are the
                        // batched historical samples, and historySize itself stands for the
                        // current sample.
                        for (i in 0..event.historySize) {
                            val x = if (i == event.historySize) event.getX(actionIndex) else event.getHistoricalX(actionIndex, i)
                            val y = if (i == event.historySize) event.getY(actionIndex) else event.getHistoricalY(actionIndex, i)
                            val dx = touchX - (viewLocation[0] + x)
                            val dy = touchY - (viewLocation[1] + y)
                            // Squared distances avoid a square root. With a 10-pixel threshold, a
                            // sample 6 across and 8 down (36 + 64 = 100) just starts the drag.
                            if (dx * dx + dy * dy >= touchThreshold * touchThreshold) {
                                selectionCount = 2
                                dragCards(moving, event)
                                break
                            }
                        }
                    } else if (selectionCount == 2 && moving != null) {
                        dragCards(moving, event)
                    }
                }
                MotionEvent.ACTION_POINTER_UP, MotionEvent.ACTION_UP -> {
                    // A release with no card in hand, such as after a refused press, is consumed
                    // and changes nothing.
                    val moving = movingCard ?: return true
                    val from = moving.cardPosition
                    var destPos: CardPosition? = null
                    if (selectionCount == 2) {
                        // The card under the finger first, else the card nearest to the dragged
                        // one. Placeholders carry their CardPosition as a tag.
                        val candidate = findCardAt(event.rawX.roundToInt(), event.rawY.roundToInt())
                                ?: findNearestCard(moving)
                        if (candidate != null) {
                            // Only the pile of the target feeds the move check, whether the target
                            // is a card or an empty cell.
                            destPos = if (candidate is CardImageView) candidate.cardPosition else candidate.tag as CardPosition
                            // Only a check here: the move is made when the animation ends.
                            didMove = engine.canMove(from.index, from.pile, destPos.pile)
                        }
                        // movingCard is still set at this point, and cancelDrag needs it to find
                        // the cards to send back.
                        if (!didMove) {
                            cancelDrag()
                        }
                    } else if (selectionCount == 1) {
                        // A tap sends the card to its foundation when it may go there.
                        destPos = CardPosition()
                        didMove = engine.canMoveToFoundation(from.index, from.pile, destPos)
                        if (didMove) {
                            onCardAutoMoved()
                        }
                        // Reports the tap as a click as well, for accessibility services that
                        // listen for clicks.
                        moving.performClick()
                    }
                    if (didMove) {
                        // destPos is set in both branches before any check can succeed, so it is
                        // never null when didMove is true.
                        val pile = getPile(destPos!!.pile)
                        if (pile != null) {
                            pile.animateAndAppend(engine, moving, false)
                            // Only drags report a drop; a tap has already reported itself through
                            // onCardAutoMoved.
                            if (selectionCount != 1) {
                                onCardDropped()
                            }
                        }
                        moveCount++
                    }
                    // Cleared on every release, whether or not a move happened, so the next press
                    // can start a new gesture.
                    selectionCount = 0
                    movingCard = null
                    activePointerId = MotionEvent.INVALID_POINTER_ID
                }
                // The system has taken the gesture away. A live drag snaps back, and a press that
                // never moved is simply forgotten.
                MotionEvent.ACTION_CANCEL -> {
                    if (selectionCount == 2) {
                        cancelDrag()
                    }
                    activePointerId = MotionEvent.INVALID_POINTER_ID
                    selectionCount = 0
                    movingCard = null
                }
                else -> return false
            }
            // Reached after any handled event, a bare press included, so the first touch on a card
            // starts the clock.
            updateMoveAndTimeViews()
            if (!isTimerRunning && !engine.isWon()) {
                scheduleTimerTick()
            }
            return true
        }
    }

    /**
     * Only the face-up cards of a valid run, the top card of a foundation and the top card of the
     * waste can be picked up.
     */
    private fun canPickUp(engine: KlondikeGameEngine, card: CardImageView): Boolean {
        val cp = card.cardPosition
        return when {
            cp.faceUp -> false
            // In the waste, only the view that wastePile holds as its top card may be lifted.
            cp.pile == WASTE -> card == wastePile?.topCard
            else -> engine.isSequenceValid(cp.pile, cp.index)
        }
    }

    /**
     * The game is won: progress and the victory dialog, then the fireworks.
     */
    private fun onWon(engine: KlondikeGameEngine, moveRecord: Boolean, timeRecord: Boolean) {
        // recordWin calls this last, after the statistics are written, so the dialog gets the
        // record flags worked out there.
        callbackListener?.showVictory(moveCount, elapsedSeconds, engine.seed, moveRecord, timeRecord)
        onGameCompleted()
        // The fireworks need the fragment's root view as their host, so they are skipped once that
        // view is gone.
        if (fireworksHandler != null && view != null) {
            isFireworkRunning = true
            fireworksHandler!!.initialize(view as ViewGroup)
            fireworksHandler!!.start()
        }
    }

    private fun indexInPile(view: CardImageView): Int {
        // Gives -1 when the pile is unknown or no longer holds the view; callers treat a negative
        // index as nothing to move.
        return getPile(view.cardPosition.pile)?.indexOfCard(view) ?: -1
    }

    /** The draw-three setting, shown for Klondike only. */
    private fun isDrawThree(): Boolean {
        // This is read on each new deal or restart, so a changed setting takes effect from the
        // next game.
        return preferences?.getBoolean(getString(R.string.draw_three_key), false) ?: false
    }

    /** The number of times the waste may be turned over; -1 is unlimited. */
    private fun maxRestocks(): Int {
        // The preference is stored as text. An unset key and text that is not a number both fall
        // back to -1.
        return preferences?.getString(getString(R.string.restock_limit_key), "-1")?.toIntOrNull() ?: -1
    }

    /**
     * A fresh engine with a new deal. Callers reset the move count and timer separately.
     */
    private fun createNewEngine() {
        engine = KlondikeGameEngine().apply { startNewGame(isDrawThree(), maxRestocks()) }
    }

    private fun restoreSavedGame(bundle: Bundle) {
        // A parse failure and an engine that reports itself invalid both fall back to a fresh
        // deal.
        try {
            val restored = KlondikeGameEngine(bundle.getString("GameEngine", ""), null)
            if (!restored.isValid()) {
                Logcat.warning(KlondikeGameFragment::class.java.simpleName, "Game save state is corrupted. Starting new game.")
                createNewEngine()
                return
            }
            // The counters are taken from the bundle only once the engine is accepted; on fallback
            // they keep their current values.
            engine = restored
            isTimerRunning = bundle.getBoolean("timerStarted")
            usedUndoOrHint = bundle.getBoolean("didUndoOrHint")
            elapsedSeconds = bundle.getInt("timeElapsed")
            cardsDealt = bundle.getBoolean("cardsDealt")
            moveCount = bundle.getInt("gameMoves")
        } catch (e: Exception) {
            Logcat.warning(KlondikeGameFragment::class.java.simpleName, "Game save state is corrupted. Starting new game.")
            createNewEngine()
        }
    }

    /** The save keys are FreeCell's with this suffix, so both games keep their own save. */
    private fun saveKey(id: Int): String {
        // The shared key string gets "_klondike" appended, so the same preference file holds one
        // save per game.
        return getString(id) + SAVE_SUFFIX
    }

    //Button Click Listeners

    private fun onNewGameClicked() {
        // Needs both free input and a laid-out board, so a tap during a deal or before layout does
        // nothing.
        if (canAcceptInput() && gameHandler != null && gameHandler!!.isLayoutReady) {
            dismissHint()
            val params = Bundle()
            // Each button logs the same select_content event, and item_id tells the buttons apart.
            params.putString("content_type", "button")
            params.putString("item_id", "new")
            callbackListener?.logEvent("select_content", params)
            // With an interstitial shown, the new game waits for the ad to close.
            if (callbackListener?.showInterstitial() == true) {
                callbackListener?.setNewGamePending(true)
                callbackListener?.setRestartPending(false)
            } else {
                restartGame(true)
            }
        }
    }

    private fun onSettingsClicked() {
        if (canAcceptInput()) {
            dismissHint()
            callbackListener?.showSettings()
        }
    }

    private fun onMoreClicked() {
        if (!canAcceptInput()) {
            return
        }
        val params = Bundle()
        params.putString("content_type", "button")
        params.putString("item_id", "more")
        callbackListener?.logEvent("select_content", params)
        dismissHint()
        val engine = engine
        if (engine != null) {
            callbackListener?.showMoreOptions(engine.seed)
        }
    }

    /**
     * Undoes the newest move or draw: its cards fly back, and the engine is reverted when they land.
     */
    private fun onUndoClicked() {
        val engine = engine
        if (!canAcceptInput() || engine == null || engine.isWon() || gameHandler == null || !gameHandler!!.isLayoutReady) {
            return
        }
        val params = Bundle()
        params.putString("content_type", "button")
        params.putString("item_id", "undo")
        callbackListener?.logEvent("select_content", params)
        dismissHint()

        // The newest action decides which card views go back, so it is read first.
        val action = engine.nextAction
        // Counting the help and animating happen only when undo reports success; otherwise a toast
        // says there is nothing to undo.
        if (engine.undo()) {
            countHelp()
            when (action) {
                is KlondikeGameEngine.MoveAction -> {
                    // The names are swapped: the views go back from the move's destination pile to
                    // its source pile.
                    val toPile = getPile(action.fromPile)
                    val fromPile = getPile(action.toPile)
                    if (fromPile != null && toPile != null) {
                        // The first moved card sits cardsMoved below the top of the destination.
                        val moved = getCardView(action.toPile, fromPile.upSize() - action.cardsMoved)
                        // For example, a destination with 5 face-up cards after a 2-card move
                        // gives index 3. That is the lower moved card, and the card above it goes
                        // back along with it.
                        if (moved != null) {
                            toPile.animateAndAppend(engine, moved, true)
                        }
                    }
                }
                is KlondikeGameEngine.DrawAction -> animateUndoDraw(engine, action.drawCount)
            }
        } else {
            Toast.makeText(context, R.string.toast_no_undo_moves, Toast.LENGTH_SHORT).show()
        }
        resetCardSelection()
        updateMoveAndTimeViews()
    }

    /** An undo or a hint costs a move and marks the game as helped. */
    private fun countHelp() {
        moveCount++
        usedUndoOrHint = true
    }

    /**
     * Highlights a card that can be moved, then flashes where it can go (MSG_ShowSelected).
     */
    private fun onHintClicked() {
        val engine = engine
        if (!canAcceptInput() || engine == null || engine.isWon() || gameHandler == null || !gameHandler!!.isLayoutReady) {
            return
        }
        val params = Bundle()
        params.putString("content_type", "button")
        params.putString("item_id", "hint")
        callbackListener?.logEvent("select_content", params)
        dismissHint()

        // The hint is charged even when none is found.
        countHelp()
        resetCardSelection()

        // cardPositions[0] is read only after findTableauHint reports success.
        if (engine.findTableauHint(cardPositions)) {
            highlightView = getCardForPosition(cardPositions[0])
            setViewHighlight(highlightView, true)
        }
        // With no highlight there is no hint, so a toast tells the player and no delayed message
        // is sent.
        if (highlightView == null) {
            Toast.makeText(context, R.string.toast_no_possible_moves, Toast.LENGTH_SHORT).show()
        } else if (gameHandler != null) {
            // While isSelectionActive is set, the buttons are refused.
            isSelectionActive = true
            // The flash comes hintDelay milliseconds later, with both message arguments 0.
            gameHandler!!.sendMessageDelayed(Message.obtain(gameHandler, GameHandler.MSG_ShowSelected, 0, 0),
                    resources.getInteger(R.integer.hintDelay).toLong())
        }
        if (!isTimerRunning) {
            scheduleTimerTick()
        }
        updateMoveAndTimeViews()
    }

    /**
     * Draws in the engine, then flies the drawn cards one after another from the stock to the
     * waste. Each one joins the waste as it lands (WastePileMoveListener), which then lets go of
     * its oldest view.
     */
    private fun animateDraw(engine: KlondikeGameEngine) {
        // Any missing context or pile returns before draw(), so the engine never gets ahead of the
        // views.
        val context = context ?: return
        val stock = stockPile ?: return
        val waste = wastePile ?: return
        val stockView = stock.placeholder ?: return
        val wastePlaceholder = waste.placeholder ?: return
        // An empty stock is refilled from the waste by the same draw.
        val restock = engine.getStockSize() == 0
        // On a turnover the old waste views are thrown away below, so every card now in the waste
        // counts as newly drawn.
        val wasteBefore = if (restock) 0 else engine.wasteSize
        // A refused draw leaves every view as it was.
        if (!engine.draw()) {
            return
        }
        if (restock) {
            removeStackViews(waste)
            waste.clear()
        }
        // The number of cards this draw added. For example, a draw-three that takes the waste from
        // 4 to 7 cards gives 3.
        val drawn = engine.wasteSize - wasteBefore
        // The number of visible waste slots. With 7 cards in the waste and a draw count of 3,
        // slots 0 to 2 are shown.
        val shown = min(engine.wasteSize, engine.wasteDrawCount)
        // bestLocation and viewLocation are shared scratch arrays. Here they hold the screen
        // positions of the stock and the waste cell, and each flight is the difference between
        // them.
        getScreenLocation(stockView, bestLocation)
        getScreenLocation(wastePlaceholder, viewLocation)
        val animators = ArrayList<Animator>(drawn)
        for (k in 0 until drawn) {
            // Drawn cards take the last slots. With shown 3 and drawn 3 the slots are 0, 1 and 2;
            // with shown 3 and drawn 1 the card takes slot 2.
            val slot = shown - drawn + k
            // The view shows its card from the start; it waits in the stock pile, the first card
            // to land last in the list, so that each landing takes just the last one.
            val card = CardImageView(context, CardPosition(WASTE, slot, false))
            card.update(engine)
            stock.upCards.addFirst(card)
            placeCard(STOCK, card, 0, 1f)
            val move = AnimatorSet()
            // wasteOffset(slot) adds the card's fan shift, so it lands where updateWaste will
            // later place it.
            move.play(ObjectAnimator.ofFloat(card, View.TRANSLATION_X,
                    (viewLocation[0] - bestLocation[0] + wasteOffset(slot)).toFloat()))
                    .with(ObjectAnimator.ofFloat(card, View.TRANSLATION_Y, (viewLocation[1] - bestLocation[1]).toFloat()))
            move.interpolator = fastInterpolator
            move.duration = resources.getInteger(R.integer.card_move_length).toLong()
            // After the loop, the stock list runs from the last card drawn back to the first, so
            // card k sits at index drawn - 1 - k. With 3 drawn, the first card to fly is at index
            // 2, the end of the list.
            move.addListener(WastePileMoveListener(CardPosition(STOCK, drawn - 1 - k, false), waste, engine, this))
            animators.add(move)
        }
        val application = context.applicationContext as SolitaireApplication
        val set = AnimatorSet()
        // The deal sound plays over the whole sequence and is stopped by its stream id when the
        // last card lands.
        set.addListener(BaseAnimatorListener(object : AnimatorListenerAdapter() {
            private var soundId = 0

            override fun onAnimationStart(animation: Animator) {
                soundId = playDealSound()
            }

            override fun onAnimationEnd(animation: Animator) {
                application.stopStream(soundId)
            }
        }))
        // The cards leave one after another, in slot order.
        set.playSequentially(animators)
        set.start()
    }

    /**
     * Flies the cards of the newest draw back to the stock; when they land they leave the board
     * (UndoAnimateDrawListener) and the engine puts them back.
     */
    private fun animateUndoDraw(engine: KlondikeGameEngine, count: Int) {
        val waste = wastePile ?: return
        val stockView = stockPile?.placeholder ?: return
        getScreenLocation(stockView, bestLocation)
        val views = ArrayList<CardImageView>()
        val animators = ArrayList<Animator>()
        // Only the last count views fly back. With 3 waste views and a one-card draw, only index 2
        // moves; max(0, ...) covers a waste holding fewer views than the draw count.
        for (i in max(0, waste.size() - count) until waste.size()) {
            val card = waste.getUpCardAt(i)
            views.add(card)
            // The target is the current translation plus the gap from the card to the stock, so
            // the card ends over the stock wherever it started.
            getScreenLocation(card, viewLocation)
            Utils.bringToFront(card)
            val move = AnimatorSet()
            move.play(ObjectAnimator.ofFloat(card, View.TRANSLATION_X, card.translationX + bestLocation[0] - viewLocation[0]))
                    .with(ObjectAnimator.ofFloat(card, View.TRANSLATION_Y, card.translationY + bestLocation[1] - viewLocation[1]))
            move.interpolator = slowInterpolator
            move.duration = resources.getInteger(R.integer.card_move_length).toLong()
            animators.add(move)
        }
        val set = AnimatorSet()
        set.addListener(UndoAnimateDrawListener(views, this))
        set.addListener(BaseAnimatorListener(object : AnimatorListenerAdapter() {
            override fun onAnimationEnd(animation: Animator) {
                // The engine steps once every card has landed, and updateWaste then fills the
                // waste back up to its shown count from the engine.
                engine.performNextAction()
                updateWaste()
            }
        }))
        // All returning cards fly at once, unlike the one-by-one draw.
        set.playTogether(animators)
        set.start()
    }

    /** How far right the waste card in the given slot sits: a third of a card per slot. */
    private fun wasteOffset(slot: Int): Int {
        // layoutPadding is the card width. With a 90-pixel card, slot 2 sits 60 pixels right;
        // integer division gives slot 1 of a 100-pixel card 33 pixels.
        return slot * layoutPadding / 3
    }

    /**
     * Brings the waste views in line with the engine: as many as the waste shows, the oldest
     * leaving first, each at its slot and showing its card. Skipped while a draw is in flight.
     */
    private fun updateWaste() {
        val context = context ?: return
        val engine = engine ?: return
        val waste = wastePile ?: return
        // stockPile holds views only while drawn cards are flying, so a non-empty stock pile means
        // the draw has not landed yet.
        if (view == null || stockPile?.isEmpty == false) {
            return
        }
        val count = min(engine.wasteSize, engine.wasteDrawCount)
        // The oldest views leave first. With 4 views and a count of 3, firstCard is removed once.
        while (waste.size() > count) {
            val card = waste.firstCard ?: break
            waste.removeCard(card)
            removeCardView(card)
        }
        while (waste.size() < count) {
            // Missing views are added on top, and the loop below numbers them.
            placeTopCard(WASTE, waste.createUpCard(context, engine), 1f)
        }
        for (i in 0 until waste.size()) {
            val card = waste.getUpCardAt(i)
            // Positions are rewritten on every call, so after removals the remaining views get
            // slots from 0 up.
            card.cardPosition = CardPosition(WASTE, i, false)
            val params = card.layoutParams as GridLayout.LayoutParams
            // The margin is set, and a layout requested, only when it differs from the slot's
            // offset.
            if (params.leftMargin != horizontalGap / 2 + wasteOffset(i)) {
                params.leftMargin = horizontalGap / 2 + wasteOffset(i)
                card.requestLayout()
            }
            // Waste cards are locked, so the auto move in onAnimationsFinished skips them.
            card.lock()
            card.update(engine)
            // Views stay hidden while a new game or restart waits, the same rule createPileCards
            // uses.
            card.visibility = if (callbackListener?.isNewGamePending() == true || callbackListener?.isRestartPending() == true) View.INVISIBLE else View.VISIBLE
            Utils.bringToFront(card)
        }
    }

    override fun refreshViews() {
        val engine = engine ?: return
        val stockView = stockPile?.placeholder ?: return
        // The stock shows a card back while it holds cards.
        val drawableId = if (engine.getStockSize() > 0) cardBackResId else R.drawable.ic_back_deck
        stockView.setImageDrawable(AppCompatResources.getDrawable(stockView.context, drawableId))
    }

    /**
     * An auto move is played as a synthetic tap on the card that can go to its foundation. Locked
     * cards (the waste, and cards that came off a foundation) are skipped.
     */
    override fun onAnimationsFinished() {
        val engine = engine
        val position = CardPosition()
        if (!isAutoMoveEnabled || engine == null || engine.isWon()) {
            return
        }
        // position receives the card that findFoundationHint reports; its pile and index pick the
        // view.
        if (engine.findFoundationHint(position)) {
            val view = getCardView(position.pile, position.index)
            if (view != null && view.isUnlocked()) {
                val now = SystemClock.uptimeMillis()
                val end = now + resources.getInteger(R.integer.pulse_duration)
                // With no move between the down and the up, selectionCount stays 1. The up
                // therefore takes the tap branch of cardTouchListener and sends the card to its
                // foundation. The up's time is pulse_duration after the down.
                view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 0f, 0f, 0))
                view.dispatchTouchEvent(MotionEvent.obtain(now, end, MotionEvent.ACTION_UP, 0f, 0f, 0))
            }
        }
    }

    /**
     * Rebuilds the grid: the stock, waste and foundation cells, the tableau columns, then every card
     * view.
     */
    override fun updateLayout() {
        super.updateLayout()
        val context = context
        val view = view
        if (context == null || engine == null || view == null) {
            return
        }
        // Card width over card height, both from dimension resources; dividing a width by it gives
        // the matching height.
        val aspectRatio = resources.getDimension(R.dimen.dp_dim) / resources.getDimension(R.dimen.card_height)
        // Seven card widths and six gaps fill the board between its paddings.
        layoutPadding = (boardWidth - (horizontalPadding * 2 + horizontalGap * 6)) / 7
        // layoutPadding serves as the card width and marginStart as the card height in every
        // LayoutParams below. For example, a 1080-pixel board with 8-pixel paddings and 6-pixel
        // gaps gives (1080 - 52) / 7 = 146 pixels per card.
        marginStart = (layoutPadding / aspectRatio).roundToInt()
        maxBoardHeight = computeBoardHeight()

        val gameBoard = view.findViewById<GridLayout>(R.id.game_board)
        // Every old child goes, card views included; createAllPileCards builds them again from the
        // engine.
        gameBoard.removeAllViews()
        gameBoard.columnCount = 7
        gameBoard.setPadding(horizontalPadding, verticalPadding, horizontalPadding, verticalPadding)
        gameBoard.clipToPadding = false
        // Children are not clipped, so fanned, dragged and flying cards can draw outside their
        // cells and the padding.
        gameBoard.clipChildren = false

        // The stock cell is the only placeholder with a click listener. It starts with the card
        // back, and refreshViews switches its image.
        val stock = addPlaceholder(gameBoard, 0, 0, cardBackResId, R.string.content_stock, null)
        stock.setOnClickListener(stockClickListener)
        stockPile = StackedPile(stock, STOCK)
        // The waste cell sits in column 1 and carries no tag.
        wastePile = WastePile(addPlaceholder(gameBoard, 0, 1, R.drawable.background, R.string.content_waste, null))
        for (i in 0..3) {
            // i from 0 to 3 gives pile ids -2 to -5 in columns 3 to 6.
            val pileId = -2 - i
            foundationPiles[i] = StackedPile(addPlaceholder(gameBoard, 0, 3 + i, R.drawable.background,
                    R.string.content_foundation, CardPosition(pileId, 0, false)), pileId)
        }
        for (i in 0..6) {
            // onCreate creates stackPiles, and it runs before any layout.
            stackPiles!![i] = StackedPile(addPlaceholder(gameBoard, 1, i, R.drawable.background,
                    R.string.tableau, CardPosition(i, 0, false)), i)
        }
        // Set before the cards are built, because createAllPileCards goes through getPile, which
        // checks this flag.
        isLayoutInitialized = true
        createAllPileCards()
        refreshViews()
        // A layout is requested only outside a layout pass.
        if (!ViewCompat.isInLayout(gameBoard)) {
            gameBoard.requestLayout()
        }
    }

    /**
     * Adds an empty cell to the grid. A tag makes it a drop target; the stock and waste have none.
     */
    private fun addPlaceholder(board: GridLayout, row: Int, column: Int, drawableId: Int, description: Int, tag: CardPosition?): ImageView {
        val image = ImageView(board.context)
        image.setImageDrawable(AppCompatResources.getDrawable(board.context, drawableId))
        image.contentDescription = getString(description)
        image.tag = tag
        val params = GridLayout.LayoutParams(GridLayout.spec(row), GridLayout.spec(column))
        params.width = layoutPadding
        params.height = marginStart
        // Each gap is split between its two neighbours. Inner columns get half a gap on both
        // sides, column 0 none on its left and column 6 none on its right. Row 0 gets half of
        // marginBottom below it, and row 1 half above.
        params.setMargins(if (column > 0) horizontalGap / 2 else 0, if (row == 1) marginBottom / 2 else 0,
                if (column < 6) horizontalGap / 2 else 0, if (row == 0) marginBottom / 2 else 0)
        board.addView(image, params)
        return image
    }

    /**
     * Where a card sits in the grid: tableau cards are pushed down by their fan offset, waste cards
     * right by their slot, and the other cards fill their cell.
     */
    private fun cardLayoutParams(pile: Int, card: CardImageView, index: Int, scale: Float): GridLayout.LayoutParams {
        val params = GridLayout.LayoutParams()
        params.width = layoutPadding
        params.height = marginStart
        when (pile) {
            in 0..6 -> {
                params.rowSpec = GridLayout.spec(1, 1)
                params.columnSpec = GridLayout.spec(pile, 1)
                val position = card.cardPosition
                // The pile's fan distance for this card, multiplied by the pile's scale. With an
                // offset of 40 and a scale of 0.5, the card sits 20 pixels lower than the half gap
                // alone.
                val offset = getPile(pile)?.getCardOffset(position.index, position.faceUp) ?: 0
                params.setMargins(if (pile > 0) horizontalGap / 2 else 0, marginBottom / 2 + (scale * offset).roundToInt(),
                        if (pile < 6) horizontalGap / 2 else 0, 0)
            }
            WASTE -> {
                // The waste spans the free column beside it, so its fan fits.
                params.rowSpec = GridLayout.spec(0, 1)
                params.columnSpec = GridLayout.spec(1, 2)
                params.setMargins(horizontalGap / 2 + wasteOffset(index), 0, 0, marginBottom / 2)
            }
            STOCK -> {
                params.rowSpec = GridLayout.spec(0, 1)
                params.columnSpec = GridLayout.spec(0, 1)
                params.setMargins(0, 0, horizontalGap / 2, marginBottom / 2)
            }
            else -> {
                params.rowSpec = GridLayout.spec(0, 1)
                // 1 - pile maps foundation -2 to column 3 and -5 to column 6, the cells
                // addPlaceholder gave them.
                params.columnSpec = GridLayout.spec(1 - pile, 1)
                params.setMargins(horizontalGap / 2, 0, 0, marginBottom / 2)
            }
        }
        return params
    }

    override fun placeCard(pileIndex: Int, v: CardImageView, pos: Int, scale: Float) {
        if (view == null) {
            return
        }
        // requireView cannot throw here, because a null view returns early above.
        val gameBoard = requireView().findViewById<GridLayout>(R.id.game_board)
        // Translation is reset so a reused view lands exactly on its cell.
        v.translationX = 0f
        v.translationY = 0f
        v.translationZ = 0f
        // Every placed card gets the shared touch listener, so taps and drags work on any pile.
        v.setOnTouchListener(cardTouchListener)
        // The new child is added last, after the earlier ones in the same cell.
        gameBoard.addView(v, cardLayoutParams(pileIndex, v, pos, scale))
    }

    /**
     * The board is ready once every card view is built and every pile is laid out.
     */
    override fun isBoardReady(): Boolean {
        if (!cardViewsCreated || stackPiles == null || view == null) {
            return false
        }
        val gameBoard = requireView().findViewById<GridLayout>(R.id.game_board)
        if (!ViewCompat.isLaidOut(gameBoard)) {
            return false
        }
        // The stock pile is left out. The waste, the foundations and all seven columns must each
        // exist and be laid out.
        for (pile in stackPiles!!.toList() + foundationPiles + wastePile) {
            if (pile == null || pile.needsLayout()) {
                return false
            }
        }
        return true
    }

    /**
     * Moves the card views of a move, or of a landed draw, from one pile to another.
     */
    override fun onCardMoved(from: Int, cardIndex: Int, to: Int, action: GameAction?) {
        val engine = engine
        if (view == null || engine == null) {
            return
        }
        val fromPile = getPile(from) ?: return
        val toPile = getPile(to) ?: return
        // detach returns the views leaving fromPile; null ends the call with nothing moved.
        val cards = fromPile.detach(engine, requireView(), cardIndex) ?: return
        // The scale counts the cards the destination will hold after the move, so a long column is
        // squeezed before the cards land in it.
        val scale = computeCardScale(toPile.upSize() + cards.upSize(), toPile.downSize() + cards.downSize())
        for (card in cards) {
            toPile.addFaceUpCard(card)
            placeTopCard(to, card, scale)
            // A drawn card already shows its face; its slot is set once the draw has landed.
            if (from != STOCK) {
                card.update(engine)
            }
            Utils.bringToFront(card)
        }
        // Moves into or out of the waste change how many waste views show, so the waste is rebuilt
        // from the engine.
        if (from == WASTE || to == WASTE) {
            updateWaste()
        }
    }

    override fun onSubmit(gameNumber: Long) {
        val engine = engine
        // Playing a game number other than the current one unlocks an achievement
        if (engine == null || gameNumber != engine.seed) {
            callbackListener?.unlockAchievement(getString(R.string.achievement_custom_game))
        }
        // The seed is set first. The restart path below runs setupGame(false), which calls the
        // engine's restartGame instead of startNewGame.
        engine?.seed = gameNumber
        // When an interstitial shows instead, the game is saved now and the restart is left
        // pending.
        if (callbackListener?.showInterstitial() != true) {
            restartGame(false)
        } else {
            callbackListener?.setRestartPending(true)
            callbackListener?.setNewGamePending(false)
            onGamePaused()
        }
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        val activity = activity ?: return
        val settings = activity.getSharedPreferences(getString(R.string.currentGameSharedPreferenceName), Context.MODE_PRIVATE)
        // The instance state first, then the saved game, and a new game when neither applies.
        if (savedInstanceState != null && savedInstanceState.containsKey("GameEngine")) {
            restoreSavedGame(savedInstanceState)
        } else if (settings.getInt(getString(R.string.version_key), 0) != resources.getInteger(R.integer.game_save_version)) {
            createNewEngine()
        } else {
            val gameSave = settings.getString(saveKey(R.string.game_engine_key), null)
            if (gameSave == null) {
                createNewEngine()
            } else {
                // The preferences are packed under the same bundle keys onSaveInstanceState
                // writes, so restoreSavedGame reads both sources the same way.
                val bundle = Bundle()
                bundle.putString("GameEngine", gameSave)
                bundle.putBoolean("timerStarted", settings.getBoolean(saveKey(R.string.timer_started_key), false))
                bundle.putBoolean("didUndoOrHint", settings.getBoolean(saveKey(R.string.user_did_undo_hint_key), false))
                bundle.putInt("timeElapsed", settings.getInt(saveKey(R.string.time_elapsed_key), 0))
                bundle.putBoolean("cardsDealt", settings.getBoolean(saveKey(R.string.cards_dealt_key), false))
                bundle.putInt("gameMoves", settings.getInt(saveKey(R.string.game_moves_key), 0))
                restoreSavedGame(bundle)
            }
        }
    }

    /**
     * Creates the card views of every pile from the engine.
     */
    private fun createAllPileCards() {
        if (engine == null) {
            return
        }
        // PILE_IDS leaves out the waste and the stock; updateWaste builds the waste views right
        // after.
        for (pile in PILE_IDS) {
            createPileCards(pile)
        }
        updateWaste()
        // Marks the views as built, which isBoardReady waits for.
        cardViewsCreated = true
    }

    /**
     * Creates the card views of the given pile, face-down ones first, and stacks them on each other.
     */
    private fun createPileCards(pileId: Int) {
        val context = context ?: return
        val engine = engine ?: return
        val pile = getPile(pileId) ?: return
        val position = CardPosition(pileId, 0, false)
        val upCount = engine.cardCount(position)
        position.faceUp = true
        val downCount = engine.cardCount(position)
        // One scale covers the whole pile, worked out from both of its counts.
        val scale = computeCardScale(upCount, downCount)
        // The true pass creates the cards with createDownCard and places them before the false
        // pass's createUpCard cards.
        for (faceDown in arrayOf(true, false)) {
            for (i in 0 until if (faceDown) downCount else upCount) {
                val card = if (faceDown) pile.createDownCard(context, engine) else pile.createUpCard(context, engine)
                placeTopCard(pileId, card, scale)
                card.update(engine)
                // Only piles with negative ids are locked, which here means the foundations.
                if (isLockedPile(pileId)) {
                    card.lock()
                }
                // While a new game or restart is pending, every card starts hidden.
                if (callbackListener?.isNewGamePending() == true || callbackListener?.isRestartPending() == true) {
                    card.visibility = View.INVISIBLE
                }
                Utils.bringToFront(card)
            }
        }
    }

    /**
     * Plays the deal row by row: the card at each depth of every column flies in from the stock
     * together.
     */
    private fun dealCardsAnimated(listener: Animator.AnimatorListener) {
        val engine = engine
        val stockView = stockPile?.placeholder
        if (view == null || engine == null || stockView == null) {
            return
        }
        // A running deal is cancelled first; the existing set then starts again from its start
        // values below.
        if (animatorSet != null && animatorSet!!.isRunning) {
            animatorSet!!.cancel()
        }
        // The set is built only when none exists. setupGame nulls it, so each game builds its own,
        // while dealing the same game again reuses it.
        if (animatorSet == null) {
            val rowAnimations = ArrayList<Animator>()
            val elevation = resources.getDimension(R.dimen.deal_elevation)
            getScreenLocation(stockView, bestLocation)
            // Row i takes the card at depth i of every column that has one; a column of 3 cards
            // joins rows 0 to 2 only.
            for (i in 0 until 7) {
                val rowSet = AnimatorSet()
                val cardAnimations = ArrayList<Animator>()
                for (pileId in 0..6) {
                    val pile = getPile(pileId)
                    if (pile == null || i >= pile.size()) {
                        continue
                    }
                    val card = pile.cardAt(i)
                    getScreenLocation(card, viewLocation)
                    // Hidden until its row flies; it starts over the stock and travels to its
                    // place while its raised z drops to 0.
                    card.visibility = View.INVISIBLE
                    val cardSet = AnimatorSet()
                    // The start values are the stock's offset from the card's own place, so each
                    // card starts over the stock and ends at translation 0.
                    cardSet.play(ObjectAnimator.ofFloat(card, View.TRANSLATION_X, (bestLocation[0] - viewLocation[0]).toFloat(), 0f))
                            .with(ObjectAnimator.ofFloat(card, View.TRANSLATION_Y, (bestLocation[1] - viewLocation[1]).toFloat(), 0f))
                            .with(ObjectAnimator.ofFloat(card, View.TRANSLATION_Z, elevation, 0f))
                    cardSet.setDuration(resources.getInteger(R.integer.deal_duration).toLong()).interpolator = fastInterpolator
                    cardSet.addListener(CardAnimatorListener(card, this, engine))
                    cardAnimations.add(cardSet)
                }
                if (cardAnimations.size != 0) {
                    rowSet.playTogether(cardAnimations)
                    rowAnimations.add(rowSet)
                }
            }
            // When no pile has a card, no set is built and the listener never runs.
            if (rowAnimations.size == 0) {
                return
            }
            animatorSet = AnimatorSet()
            animatorSet!!.addListener(listener)
            animatorSet!!.playSequentially(rowAnimations)
        }
        animatorSet!!.start()
    }

    /**
     * Whether the buttons may react: nothing is being pressed, dragged, dealt, animated or hinted.
     */
    private fun canAcceptInput(): Boolean {
        val handler = gameHandler
        // A missing handler does not block input; only a handler that is not ready does.
        return engine != null && (handler == null || handler.isReady()) &&
                selectionCount != 1 && selectionCount != 2 && !isDealing && !hasRunningAnimations && !isSelectionActive
    }

    /**
     * Animates the dragged cards back to their pile.
     */
    private fun cancelDrag() {
        val moving = movingCard ?: return
        val pile = getPile(moving.cardPosition.pile)
        val index = indexInPile(moving)
        if (pile != null && index >= 0) {
            val animators = ArrayList<Animator>()
            // Every card from the dragged one to the top goes back, since dragCards moved them
            // together.
            for (card in pile.iteratorFrom(index)) {
                Utils.bringToFront(card)
                val cardSet = AnimatorSet()
                // The translations return to 0, the card's own cell, and the raised z drops back.
                cardSet.play(ObjectAnimator.ofFloat(card, View.TRANSLATION_X, 0f))
                        .with(ObjectAnimator.ofFloat(card, View.TRANSLATION_Y, 0f))
                        .with(ObjectAnimator.ofFloat(card, View.TRANSLATION_Z, 0f))
                cardSet.interpolator = decelerateInterpolator
                cardSet.duration = resources.getInteger(R.integer.return_duration).toLong()
                animators.add(cardSet)
            }
            val set = AnimatorSet()
            set.playTogether(animators)
            set.addListener(defaultAnimatorListener)
            set.start()
        }
    }

    /**
     * Moves the given card, and the tableau cards on top of it, along with the active pointer.
     */
    private fun dragCards(view: CardImageView, event: MotionEvent) {
        // Skipped when the active pointer is not part of this event.
        if (event.findPointerIndex(activePointerId) == -1) {
            return
        }
        val pile = getPile(view.cardPosition.pile) ?: return
        val index = indexInPile(view)
        if (index < 0) {
            return
        }
        for (card in pile.iteratorFrom(index)) {
            // All carried cards share one translation from the press point, so they keep their fan
            // offsets. A drag 30 pixels right from a start translation of 0 sets 30 on each one.
            card.translationX = dragStartX + event.rawX - touchX
            card.translationY = dragStartY + event.rawY - touchY
            Utils.bringToFront(card)
        }
    }

    override fun dealCards() {
        if (gameHandler == null) {
            return
        }
        // The nullable cast gives null when there is no context, and the end handler then skips
        // stopping the sound.
        val application = context?.applicationContext as SolitaireApplication?
        if (animatorListener == null) {
            // Built once and kept for later deals.
            animatorListener = BaseAnimatorListener(object : AnimatorListenerAdapter() {
                private var soundId = 0
                private var cancelled = false

                override fun onAnimationStart(animation: Animator) {
                    cardsDealt = false
                    cancelled = false
                    // Touches are refused while the cards fly in.
                    isDealing = true
                    soundId = playDealSound()
                }

                override fun onAnimationEnd(animation: Animator) {
                    application?.stopStream(soundId)
                    // A deal that ends through cancel leaves isDealing true and cardsDealt false.
                    // A deal that finishes clears isDealing and marks the cards dealt.
                    isDealing = cancelled
                    cardsDealt = !cancelled
                }

                override fun onAnimationCancel(animation: Animator) {
                    cancelled = true
                }
            })
        }
        dealCardsAnimated(animatorListener!!)
    }

    override fun getEngine(): GameEngine? {
        return engine
    }

    override fun getPileIndices(): IntArray {
        return PILE_IDS
    }

    override fun getPile(index: Int): StackedPile? {
        // Throws before updateLayout has built the piles, and again once resetFlags drops them.
        check(gameHandler != null && isLayoutInitialized) { "Game layout isn't initialized yet." }
        // Ids outside -5 to 7 give null.
        return when (index) {
            WASTE -> wastePile
            -5, -4, -3, -2 -> foundationPiles[-index - 2]
            in 0..6 -> stackPiles?.get(index)
            STOCK -> stockPile
            else -> null
        }
    }

    /** The waste pile, once the layout has built it. */
    fun wastePileOf(): WastePile? {
        return wastePile
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Seven tableau slots, filled by updateLayout.
        stackPiles = arrayOfNulls(7)
        applyClassicStyle()
    }

    /** Face-down cards show their backs in classic style (the mode option, on by default). */
    private fun applyClassicStyle() {
        // The preference defaults to true, so with no stored value setReveal is given false.
        CardImageView.setReveal(!(preferences?.getBoolean(getString(R.string.preference_reveal_all_cards_key), true) ?: true))
    }

    /**
     * Starts a new deal (or the same one again), and resets the timer, moves and flags. The running
     * deal animation is dropped, so the next deal builds a fresh one.
     */
    override fun setupGame(animate: Boolean) {
        val engine = engine ?: return
        if (animatorSet != null && animatorSet!!.isRunning) {
            animatorSet!!.cancel()
        }
        // The old set is dropped along with its listeners, so dealCardsAnimated builds a fresh one
        // for this game's cards.
        animatorSet?.removeAllListeners()
        animatorSet = null
        applyClassicStyle()
        if (animate) {
            // animate picks the engine call: startNewGame when true, restartGame when false.
            engine.startNewGame(isDrawThree(), maxRestocks())
        } else {
            engine.restartGame(isDrawThree(), maxRestocks())
        }
        clearHighlight()
        isTimerRunning = false
        usedUndoOrHint = false
        stopFireworks()
        elapsedSeconds = 0
        moveCount = 0
        resetCardSelection()
        cardsDealt = false
        hasRunningAnimations = false
        isDealing = false
        isSelectionActive = false
        gameHandler?.setBoardShown(false)
        // Views are rebuilt from the engine for PILE_IDS only; updateWaste and refreshViews cover
        // the waste and the stock image.
        updatePiles(engine, PILE_IDS)
        updateWaste()
        refreshViews()
    }

    /**
     * New game (true) or restart (false). A game left after at least 10 seconds counts as played
     * and lost.
     */
    override fun restartGame(newGame: Boolean) {
        val context = context ?: return
        val engine = engine
        // A game quit after 10 seconds or more counts as lost: the totals grow, the loss streak
        // rises and the win streak resets. Quitting at 45 seconds after 30 moves adds 1 game, 45
        // seconds and 30 moves.
        if (elapsedSeconds >= 10 && engine != null && !engine.isWon()) {
            val statistics = context.getSharedPreferences(getString(R.string.statistics_key), Context.MODE_PRIVATE)
            val progress = context.getSharedPreferences(getString(R.string.settings_prefs), Context.MODE_PRIVATE)
            // The draw mode picks which games-played counter rises.
            val gamesKey = getString(if (engine.wasteDrawCount == 3) R.string.games_played_klondike_draw3 else R.string.games_played_klondike_draw1)
            progress.edit().putInt(gamesKey, progress.getInt(gamesKey, 0) + 1).apply()
            statistics.edit()
                    .putInt(getString(R.string.statistics_klondike_total_games), statistics.getInt(getString(R.string.statistics_klondike_total_games), 0) + 1)
                    .putInt(getString(R.string.statistics_klondike_total_time), statistics.getInt(getString(R.string.statistics_klondike_total_time), 0) + elapsedSeconds)
                    .putInt(getString(R.string.statistics_klondike_total_moves), statistics.getInt(getString(R.string.statistics_klondike_total_moves), 0) + moveCount)
                    .putInt(getString(R.string.statistics_klondike_streak_loss), statistics.getInt(getString(R.string.statistics_klondike_streak_loss), 0) + 1)
                    .putInt(getString(R.string.statistics_klondike_streak_win), 0)
                    .apply()
        }
        val params = Bundle()
        params.putString("content_type", "start game")
        params.putString("item_id", if (newGame) "new" else "restart")
        callbackListener?.logEvent("select_content", params)

        setupGame(newGame)
        // The layout request lets the handler check the board again and deal.
        gameHandler?.setReadyToAnimate(false)
        // requireView cannot throw here, since the null check comes first.
        if (view != null && !ViewCompat.isInLayout(requireView())) {
            requireView().requestLayout()
        }
        callbackListener?.setRestartPending(false)
        callbackListener?.setNewGamePending(false)
        // Saves the fresh game at once.
        onGamePaused()
    }

    /**
     * A restored game with time on its clock resumes its timer, and a won one its fireworks.
     */
    override fun restoreState() {
        val engine = engine ?: return
        // A won game sets isFireworkRunning, which also keeps the timer from resuming below.
        isFireworkRunning = engine.isWon()
        // Time on the clock means the game was under way, so the timer resumes even if it was not
        // flagged as running.
        if (elapsedSeconds > 0 && !isTimerRunning && !isFireworkRunning) {
            isTimerRunning = true
        }
        if (isTimerRunning) {
            // MSG_START_TIMER starts the timer once the game is ready.
            gameHandler?.sendEmptyMessage(GameHandler.MSG_START_TIMER)
        }
        if (view != null && isFireworkRunning && fireworksHandler != null) {
            fireworksHandler!!.initialize(view as ViewGroup)
            fireworksHandler!!.start()
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_klondike_game, container, false)
    }

    override fun onDestroy() {
        super.onDestroy()
        // With no handler, the touch listener refuses events and getPile throws.
        gameHandler = null
        engine?.release()
        engine = null
    }

    /** Saves the game under FreeCell's keys with the Klondike suffix. */
    override fun onGamePaused() {
        val context = context
        val engine = engine
        if (context == null || engine == null) {
            return
        }
        // The version stamp lets onActivityCreated drop saves of another format. apply() writes in
        // the background without blocking the pause.
        context.getSharedPreferences(getString(R.string.currentGameSharedPreferenceName), Context.MODE_PRIVATE)
                .edit()
                .putInt(getString(R.string.version_key), resources.getInteger(R.integer.game_save_version))
                .putString(saveKey(R.string.game_engine_key), engine.serialize())
                .putBoolean(saveKey(R.string.timer_started_key), isTimerRunning)
                .putBoolean(saveKey(R.string.user_did_undo_hint_key), usedUndoOrHint)
                .putInt(saveKey(R.string.time_elapsed_key), elapsedSeconds)
                .putBoolean(saveKey(R.string.cards_dealt_key), cardsDealt)
                .putInt(saveKey(R.string.game_moves_key), moveCount)
                .apply()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        val engine = engine ?: return
        // A drag cannot survive recreation.
        if (isDealing) {
            isDealing = false
            // A deal cut short is not restored; a restart is marked pending instead.
            callbackListener?.setRestartPending(true)
        }
        outState.putBoolean("didUndoOrHint", usedUndoOrHint)
        outState.putBoolean("timerStarted", isTimerRunning)
        outState.putInt("timeElapsed", elapsedSeconds)
        outState.putInt("gameMoves", moveCount)
        outState.putBoolean("cardsDealt", cardsDealt)
        // The same keys that restoreSavedGame reads.
        outState.putString("GameEngine", engine.serialize())
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        if (activity == null) {
            return
        }
        // resetFlags removes this listener again before it tears the grid down.
        layoutListener = KlondikeLayoutListener(view, this)
        view.viewTreeObserver.addOnGlobalLayoutListener(layoutListener)
        view.findViewById<Button>(R.id.btn_new_game).setOnClickListener { onNewGameClicked() }
        view.findViewById<Button>(R.id.btn_restart).setOnClickListener { onSettingsClicked() }
        view.findViewById<Button>(R.id.btn_undo).setOnClickListener { onUndoClicked() }
        view.findViewById<Button>(R.id.btn_help).setOnClickListener { onHintClicked() }
        view.findViewById<Button>(R.id.btn_about).setOnClickListener { onMoreClicked() }
    }

    /**
     * Once the game is won (after at least 10 seconds and 60 moves): statistics by draw mode,
     * achievements, the victory dialog and fireworks.
     */
    override fun recordWin() {
        val context = context ?: return
        val engine = engine
        if (engine == null || !engine.isWon()) {
            return
        }
        clearHighlight()
        stopTimer()
        // Short wins stop here, with the timer already stopped: no statistics, achievements or
        // victory dialog.
        if (elapsedSeconds < 10 || moveCount < 60) {
            return
        }
        val statistics = context.getSharedPreferences(getString(R.string.statistics_key), Context.MODE_PRIVATE)
        val progress = context.getSharedPreferences(getString(R.string.settings_prefs), Context.MODE_PRIVATE)
        val drawThree = engine.wasteDrawCount == 3

        // Wins and games by draw mode, which GameActivity sums up.
        val winsKey = getString(if (drawThree) R.string.win_klondike_draw3 else R.string.win_klondike_draw1)
        val gamesKey = getString(if (drawThree) R.string.games_played_klondike_draw3 else R.string.games_played_klondike_draw1)
        progress.edit()
                .putInt(winsKey, progress.getInt(winsKey, 0) + 1)
                .putInt(gamesKey, progress.getInt(gamesKey, 0) + 1)
                .apply()

        val movesKey = getString(R.string.statistics_klondike_best_moves)
        val timeKey = getString(R.string.statistics_klondike_best_time)
        // An unset best reads as Int.MAX_VALUE, so the first counted win is always a record for
        // both time and moves.
        val timeRecord = elapsedSeconds < statistics.getInt(timeKey, Int.MAX_VALUE)
        val moveRecord = moveCount < statistics.getInt(movesKey, Int.MAX_VALUE)
        // The win streak rises by one, the longest streak keeps the larger value and the loss
        // streak resets. A streak of 4 with a longest of 6 becomes 5 and stays 6.
        val winStreak = statistics.getInt(getString(R.string.statistics_klondike_streak_win), 0) + 1
        val klondikeWins = statistics.getInt(getString(R.string.statistics_klondike_streak_wins), 0) + 1
        var editor = statistics.edit()
                .putInt(getString(R.string.statistics_klondike_total_games), statistics.getInt(getString(R.string.statistics_klondike_total_games), 0) + 1)
                .putInt(getString(R.string.statistics_klondike_total_time), statistics.getInt(getString(R.string.statistics_klondike_total_time), 0) + elapsedSeconds)
                .putInt(getString(R.string.statistics_klondike_total_moves), statistics.getInt(getString(R.string.statistics_klondike_total_moves), 0) + moveCount)
                .putInt(getString(R.string.statistics_klondike_streak_wins), klondikeWins)
                .putInt(getString(R.string.statistics_klondike_streak_win), winStreak)
                .putInt(getString(R.string.statistics_klondike_streak_longest_win),
                        max(winStreak, statistics.getInt(getString(R.string.statistics_klondike_streak_longest_win), 0)))
                .putInt(getString(R.string.statistics_klondike_streak_loss), 0)
        if (timeRecord) {
            editor = editor.putInt(timeKey, elapsedSeconds)
        }
        if (moveRecord) {
            editor = editor.putInt(movesKey, moveCount)
        }
        editor.apply()


        // The same achievements as FreeCell, on the total wins of every game.
        val wins = GameActivity.sumWinStats(context)
        callbackListener?.unlockAchievement(getString(R.string.achievement_first_win))
        // Each achievement gets the total wins and its own goal, from 3 to 100; the stashed one
        // counts only Klondike wins.
        callbackListener?.incrementAchievement(getString(R.string.achievement_thinker), wins, 3)
        callbackListener?.incrementAchievement(getString(R.string.achievement_skilled), wins, 10)
        callbackListener?.incrementAchievement(getString(R.string.achievement_solitaire_expert), wins, 30)
        callbackListener?.incrementAchievement(getString(R.string.achievement_solitaire_master), wins, 50)
        callbackListener?.incrementAchievement(getString(R.string.achievement_dedicated), wins, 100)
        callbackListener?.incrementAchievement(getString(R.string.achievement_stashed), klondikeWins, 10)
        // A win with no undo or hint counts as a clean win.
        if (!usedUndoOrHint) {
            callbackListener?.unlockAchievement(getString(R.string.achievement_thoughtful))
        }

        val params = Bundle()
        params.putInt("moves", moveCount)
        params.putInt("time_taken", elapsedSeconds)
        params.putLong("game_number", engine.seed)
        params.putBoolean("time_taken_record", timeRecord)
        params.putBoolean("moves_record", moveRecord)
        params.putString("mode", "klondike")
        params.putInt("draw", engine.wasteDrawCount)
        params.putBoolean("did_undo_hint", usedUndoOrHint)
        callbackListener?.logEvent("victory", params)
        callbackListener?.recordEvent("won", "true")
        onWon(engine, moveRecord, timeRecord)
    }

    override fun resetFlags() {
        super.resetFlags()
        val view = view as? ViewGroup
        if (view != null) {
            // The layout listener goes first, so tearing down the grid posts no layout message.
            view.viewTreeObserver.removeOnGlobalLayoutListener(layoutListener)
            // Each card gives up its card and every child its touch listener before the views are
            // removed.
            val gameBoard = view.findViewById<GridLayout>(R.id.game_board)
            for (i in 0 until gameBoard.childCount) {
                val child = gameBoard.getChildAt(i)
                if (child is CardImageView) {
                    child.clearCard()
                }
                child.setOnTouchListener(null)
            }
            // The piles let go of their views; onPause has already ended their animations.
            for (pile in stackPiles.orEmpty().toList() + foundationPiles + wastePile + stockPile) {
                // The placeholders are let go, so no pile keeps a view of the old grid.
                pile?.placeholder?.setImageDrawable(null)
                pile?.placeholder = null
                pile?.clear()
            }
            gameBoard.removeAllViews()
        }
        // From here on getPile throws until updateLayout runs again.
        isLayoutInitialized = false
        // Any card held by a gesture belongs to the removed grid.
        movingCard = null
    }

    override fun updateControls() {
    }

    /**
     * True when the newest move turned up a card, which its undo turns face down again.
     */
    override fun lastMoveRevealed(): Boolean {
        val action = engine?.nextAction
        return action is KlondikeGameEngine.MoveAction && action.isRevealed()
    }

    override fun isLockedPile(pileIndex: Int): Boolean {
        // The waste and the foundations: their cards are locked, so auto-move leaves a card that
        // came off a foundation (by undo or drag) where it is, as FreeCell does.
        return pileIndex < 0
    }

    override fun isTableauPile(pileIndex: Int): Boolean {
        // True only for the tableau columns, the piles that fan their cards downward.
        return pileIndex in 0..6
    }

    companion object {
        private const val WASTE = -1
        private const val STOCK = 7
        private const val SAVE_SUFFIX = "_klondike"

        /**
         * The piles that follow the engine card for card: foundations, then the tableau columns.
         * The waste shows only its last cards and is kept by updateWaste.
         */
        private val PILE_IDS = intArrayOf(-2, -3, -4, -5, 0, 1, 2, 3, 4, 5, 6)

        /**
         * Returns the shared array itself.
         */
        fun pileIdsOf(): IntArray {
            return PILE_IDS
        }

        fun newInstance(): KlondikeGameFragment {
            return KlondikeGameFragment().apply {
                arguments = Bundle()
            }
        }
    }
}
