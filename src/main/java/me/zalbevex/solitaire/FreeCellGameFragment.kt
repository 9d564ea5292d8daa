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
import androidx.core.view.ViewCompat
import me.zalbevex.gameutils.Logcat
import org.json.JSONObject
import java.io.BufferedWriter
import java.io.OutputStreamWriter
import java.net.URL
import java.text.ParseException
import java.util.Calendar
import java.util.Locale
import javax.net.ssl.HttpsURLConnection
import kotlin.math.roundToInt

/**
 * Hosts a FreeCell board in one GridLayout. Row 0 holds the foundations (pile ids 8 to 11) in
 * columns 0 to 3 and the free cells (ids -1 to -4) in columns 4 to 7. Row 1 holds the tableau
 * columns, ids 0 to 7, using the id as the column. Card views are direct children of the grid, not
 * of their piles.
 */
class FreeCellGameFragment : GameFragment() {

    /**
     * Null until onActivityCreated builds or restores it, and null again after onDestroy, so every
     * use checks it first.
     */
    private var engine: FreeCellGameEngine? = null

    //Board piles

    private val foundationPiles = arrayOfNulls<StackedPile>(4)

    private val dealOrigin = IntArray(2) // Bottom centre of the board, where the dealt cards start from

    /**
     * Listens for touch inputs on individual cards
     */
    private val cardTouchListener = object : View.OnTouchListener {
        // selectionCount works as a small state machine: 0 is idle, 1 is pressed but not yet
        // dragged, 2 is dragging. activePointerId holds the pointer ID that owns the gesture, or
        // INVALID_POINTER_ID when no pointer does.
        override fun onTouch(v: View, event: MotionEvent): Boolean {

            // If the piles and cards haven't been laid out yet, return false
            if (view == null || engine == null || gameHandler != null && !gameHandler!!.isLayoutReady) {
                // Returning false lets the event fall through, because no card or pile can be
                // resolved before layout.
                return false
            }

            Logcat.debug(javaClass.simpleName, String.format(Locale.getDefault(), "Action: %d Pointers: %d",
                    event.actionMasked, event.pointerCount))

            // Events are consumed but ignored during animations, while dragging is blocked, and
            // after a win, so they reach no other view.
            if (hasRunningAnimations || isDealing || engine != null && engine!!.isWon()) {
                return true
            }

            var x: Float
            var y: Float
            var actionIndex = -1
            val card = v as CardImageView
            val cp = card.cardPosition
            var checkWin = false

            // Get the pointer ID
            if (event.actionMasked != MotionEvent.ACTION_DOWN && event.actionMasked != MotionEvent.ACTION_POINTER_DOWN) {
                // Not the active pointer ID, return false
                if (activePointerId == MotionEvent.INVALID_POINTER_ID || event.getPointerId(event.actionIndex) != activePointerId) {
                    return false
                }
                actionIndex = event.findPointerIndex(activePointerId)
            }
            when (event.actionMasked) {
                MotionEvent.ACTION_POINTER_DOWN, MotionEvent.ACTION_DOWN -> {
                    // Only process touches if there isn't a drag going on already
                    if (selectionCount == 1 || selectionCount == 2) {
                        return false
                    }
                    // If a pointer is dragging something, ignore other pointers
                    if (activePointerId != MotionEvent.INVALID_POINTER_ID) {
                        return false
                    }

                    // Ignore cards which can't be picked up
                    if (engine != null && !engine!!.isValidRun(cp.pile, cp.index)) {
                        return true
                    }

                    if (selectionCount == 0) {
                        selectionCount = 1
                    }
                    activePointerId = event.getPointerId(event.actionIndex)

                    // Raw screen coordinates and the card's current translation are stored as the
                    // origin, and dragCards offsets every later position from them.
                    touchX = event.rawX
                    touchY = event.rawY
                    dragStartX = v.getTranslationX()
                    dragStartY = v.getTranslationY()

                    movingCard = card
                    checkWin = false
                }
                MotionEvent.ACTION_MOVE -> {
                    if (selectionCount == 1) {
                        if (movingCard != null) {
                            // Only start dragging once the pointer has moved past a threshold, instead of clicking
                            val touchThreshold = resources.getDimensionPixelSize(R.dimen.drag_threshold)

                            // tempLocation turns the card-local x and y into screen coordinates,
                            // so they can be compared with the raw touch origin.
                            movingCard!!.getLocationOnScreen(viewLocation)

                            // Batched historical samples are checked first and the current one
                            // last, so a fast flick crosses the threshold at its first qualifying
                            // sample.
                            for (i in 0..event.historySize) {
                                if (i == event.historySize) {
                                    x = event.getX(actionIndex)
                                    y = event.getY(actionIndex)
                                } else {
                                    x = event.getHistoricalX(actionIndex, i)
                                    y = event.getHistoricalY(actionIndex, i)
                                }

                                // Squared distances avoid a square root. With a 24 px threshold, a
                                // move of 15 px across and 20 px down gives 225 + 400 = 625, which
                                // passes 576.
                                val distance = (touchX - (viewLocation[0] + x)) * (touchX - (viewLocation[0] + x)) + (touchY - (viewLocation[1] + y)) * (touchY - (viewLocation[1] + y))

                                if (distance >= touchThreshold * touchThreshold) {
                                    selectionCount = 2
                                    dragCards(movingCard!!, event)
                                    break
                                }
                            }
                        }
                    } else if (selectionCount == 2) {
                        if (movingCard != null) {
                            dragCards(movingCard!!, event)
                        }
                    }
                }
                MotionEvent.ACTION_POINTER_UP, MotionEvent.ACTION_UP -> {

                    if (movingCard == null) {
                        return true
                    }
                    val cardPosition = movingCard!!.cardPosition ?: return true
                    var didMove = false
                    var destPos: CardPosition? = null

                    when {
                        selectionCount == 2 -> {
                            if (movingCard == null) {
                                throw IllegalStateException("Action view is supposed to be dragged view")
                            }
                            // The card under the finger is preferred. The nearest card to the
                            // dragged view is the fallback, so a drop between piles still has a
                            // target.
                            var candidate: ImageView? = findCardAt(event.rawX.roundToInt(), event.rawY.roundToInt())
                            if (candidate == null) {
                                candidate = findNearestCard(movingCard!!)
                            }
                            if (candidate != null) {
                                // The candidate is either a card view or an empty-pile
                                // placeholder. Placeholders carry their CardPosition as a tag, set
                                // in updateLayout.
                                destPos = if (candidate is CardImageView) {
                                    candidate.cardPosition
                                } else {
                                    candidate.tag as CardPosition
                                }
                                // Try to make the move
                                if (engine != null && engine!!.canMove(cardPosition.index, cardPosition.pile, destPos.pile)) {
                                    didMove = true
                                }
                            }
                            if (!didMove) {
                                // A rejected or targetless drop animates the lifted cards back to
                                // their resting place.
                                cancelDrag()
                            }
                        }
                        selectionCount == 1 -> {
                            // A tap asks the engine to pick a destination, and tryAutoMove writes
                            // it into destPos.
                            destPos = CardPosition()
                            didMove = engine != null && engine!!.tryMoveToFoundation(cardPosition.index, cardPosition.pile, destPos)
                            if (didMove) {
                                onCardAutoMoved()
                            }
                            movingCard?.performClick()
                        }
                    }

                    // Add the card to the appropriate pile
                    if (didMove) {
                        val pile = getPile(destPos!!.pile)
                        if (pile != null) {
                            // For a tap this runs with selectionCount still 1, so onCardDropped is
                            // skipped and only real drags report a drop.
                            pile.animateAndAppend(engine!!, movingCard!!, false)
                            if (selectionCount != 1) {
                                onCardDropped()
                            }
                        }
                    }

                    // Dragging has finished for card
                    if (selectionCount == 1 || selectionCount == 2) {
                        selectionCount = 0
                        movingCard = null
                    }

                    // A move was made
                    if (didMove) {
                        // Every successful move counts, whether it came from a tap or a drag.
                        moveCount++
                    }

                    // Reset the selected pile pointer ID variable
                    activePointerId = MotionEvent.INVALID_POINTER_ID
                    // A win is only checked after an event that actually moved cards.
                    checkWin = didMove
                }
                // The system can cancel a gesture at any point. A drag in progress is sent back,
                // and all gesture state is cleared so the next down starts fresh.
                MotionEvent.ACTION_CANCEL -> {
                    if (selectionCount == 2) {
                        cancelDrag()
                    }
                    activePointerId = MotionEvent.INVALID_POINTER_ID
                    selectionCount = 0
                    movingCard = null
                    checkWin = false
                }
                else -> return false
            }

            updateMoveAndTimeViews()
            if (checkWin) {
                recordWin()
            }
            // If the timer is stopped, and the game isn't over, restart it
            if (!isTimerRunning && engine != null && !engine!!.isWon()) {
                scheduleTimerTick()
            }
            return true

        }
    }


    /**
     * Marks the game as won and launches fireworks!
     *
     * @param moveRecord True iff the user made his/her best moves of all time
     * @param timeRecord True iff the user made his/her best time ever
     */
    private fun onWon(moveRecord: Boolean, timeRecord: Boolean) {
        // Progress is saved before the completion callbacks and the fireworks start. Nothing
        // happens once the fragment is detached.
        val context = context
        if (engine != null && context != null) {
            callbackListener?.showVictory(moveCount, elapsedSeconds, engine!!.seed,
                    moveRecord, timeRecord)

            onGameCompleted()
            if (fireworksHandler != null) {
                isFireworkRunning = true
                if (view != null) {
                    if (fireworksHandler != null) {
                        fireworksHandler!!.initialize(view as ViewGroup)
                    }
                    fireworksHandler?.start()
                }
            }
        }
    }

    /**
     * Returns the index of the given card view in its pile
     */
    private fun indexInPile(view: CardImageView): Int {
        // Returns -1 when the pile cannot be found or does not hold the view. Callers treat a
        // negative result as "do nothing".
        val pile = getPile(view.cardPosition.pile)
        return pile?.indexOfCard(view) ?: -1
    }

    /**
     * Refreshes the piles and cards of the game
     */
    private fun refreshPiles() {
        // Before layout the pile objects may not exist yet.
        if (gameHandler != null && !gameHandler!!.isLayoutReady) {
            return
        }

        for (pile in piles) {
            pile?.refresh()
        }
        if (stackPiles != null) {
            for (pile in stackPiles!!) {
                pile?.refresh()
            }
        }
        for (pile in foundationPiles) {
            pile?.refresh()
        }
    }

    /**
     * Creates a new solitaire game session
     */
    private fun startNewGame() {
        Logcat.info(FreeCellGameFragment::class.java.getName(),
                "Initializing new SolitaireGameEngine")
        createNewEngine()
    }

    /**
     * A fresh engine replaces any previous one. Callers reset the move count and timer separately.
     */
    private fun createNewEngine() {
        engine = FreeCellGameEngine()
        engine!!.newGame()
    }

    /**
     * Restores the state of the game based on a bundle
     */
    private fun restoreSavedGame(bundle: Bundle?) {
        // The keys read here mirror the ones written in onSaveInstanceState.
        if (bundle == null) {
            // Start a new game
            Log.i("GameSave", "No save state was found. Starting new game.")
            startNewGame()
            return
        }

        try {
            engine = FreeCellGameEngine(
                    bundle.getString("GameEngine", ""), null)

            // If progress was saved
            if (!engine!!.isValid()) {
                Log.e("GameSave", "Game save state is corrupted. Starting new game.")
                createNewEngine()
            } else {
                Logcat.info(FreeCellGameFragment::class.java.getSimpleName(),
                        "Game state is valid. Loading...")

                // Restore timer time and game state
                isTimerRunning = bundle.getBoolean("timerStarted")
                usedUndoOrHint = bundle.getBoolean("didUndoOrHint")
                elapsedSeconds = bundle.getInt("timeElapsed")
                cardsDealt = bundle.getBoolean("cardsDealt")
                moveCount = bundle.getInt("gameMoves")
            }
        } catch (e: ParseException) {
            Log.e("GameSave", "Game save state is corrupted. Starting new game.")
            createNewEngine()
        }

    }

    //Button Click Listeners

    private fun onNewGameClicked(view: View) {
        // New game also needs a finished layout, because updateCompletion relays out every pile.
        if (canAcceptInput() && gameHandler != null &&
                gameHandler!!.isLayoutReady) {
            dismissHint()
            val didShowInterstitial = callbackListener?.showInterstitial()
            val params = Bundle()
            params.putString("content_type", "button")
            params.putString("item_id", "new")
            callbackListener?.logEvent("select_content", params)
            // When an interstitial is shown, the reset does not happen here. Only music and hints
            // are toggled.
            if (didShowInterstitial == true) {
                callbackListener?.setNewGamePending(true)
                callbackListener?.setRestartPending(false)
            } else {
                //reset the board immediately
                restartGame(forceNewGame = true)
            }

        }
    }

    private fun onSettingsClicked(view: View) {
        if (canAcceptInput()) {
            dismissHint()

            val params = Bundle()
            params.putString("content_type", "button")
            params.putString("item_id", "settings")
            callbackListener?.logEvent("select_content", params)
            callbackListener?.showSettings()
        }
    }

    /**
     * Executed when the undo button is pressed. Undoes the most recent move and updates the UI.
     *
     * @param v
     * The "Undo" button that was clicked.
     */
    private fun onUndoClicked(v: View) {
        if (!canAcceptInput()) {
            return
        }

        // Undo is refused once the game is won, so a finished game cannot be reopened.
        if (engine == null || engine != null && engine!!.isWon()) {
            return
        }

        if (gameHandler == null || gameHandler != null && !gameHandler!!.isLayoutReady) {
            return
        }

        val params = Bundle()
        params.putString("content_type", "button")
        params.putString("item_id", "undo")
        callbackListener?.logEvent("select_content", params)

        dismissHint()

        // The last action is read before undo(), because its source, destination and count decide
        // which card views animate back.
        val action = engine?.nextAction
        val didUndo = engine!!.undo()
        if (didUndo) {
            // Undo counts as a move. usedUndoOrHint records that undo or hint was used, and
            // recordWin then withholds the clean-win stats.
            moveCount++
            usedUndoOrHint = true
            // Increment the undo button in shared preferences
            val settings = v.context.getSharedPreferences(
                    getString(R.string.sharedPreferencesName), Context.MODE_PRIVATE)
            settings.edit().putInt(getString(R.string.statsUndosKey),
                    settings.getInt(getString(R.string.statsUndosKey), 0) + 1).apply()

            // Animate the undone cards back to their pile
            when (action) {
                is FreeCellGameEngine.MoveAction -> {
                    val toPile = getPile(action.fromPile)
                    val fromPile = getPile(action.toPile)
                    // For a move action the cards go back from its destination to its source.
                    if (fromPile != null && toPile != null) {
                        // The first moved card sits action.count below the top. With 5 cards on
                        // the destination after undoing a 2-card move, index 3 is taken.
                        val i = fromPile.upSize() - action.cardsMoved
                        val moved = getCardView(action.toPile, i)
                        if (moved != null) {
                            toPile.animateAndAppend(engine!!, moved, true)
                        }
                    }
                }
            }
        } else {
            Toast.makeText(context, R.string.toast_no_undo_moves, Toast.LENGTH_SHORT).show()
        }

        resetCardSelection()
        updateMoveAndTimeViews()
    }

    /**
     * Executed when the hint button is pressed. Highlights a card that can be moved.
     *
     * @param v
     * The "Hint" button that was clicked.
     */
    private fun onHintClicked(v: View) {
        if (!canAcceptInput()) {
            return
        }

        if (engine == null || engine!!.isWon()) {
            return
        }
        if (gameHandler == null || !gameHandler!!.isLayoutReady) {
            return
        }
        val params = Bundle()
        params.putString("content_type", "button")
        params.putString("item_id", "hint")
        callbackListener?.logEvent("select_content", params)
        dismissHint()

        // A hint costs a move and also counts as help for the clean-win check.
        moveCount++
        usedUndoOrHint = true

        // Increment the hint button in shared preferences
        val settings = v.context.getSharedPreferences(
                getString(R.string.sharedPreferencesName), Context.MODE_PRIVATE)
        settings.edit().putInt(getString(R.string.statsHintsKey),
                settings.getInt(getString(R.string.statsHintsKey), 0) + 1).apply()

        // Deselect any selected card
        resetCardSelection()

        // Find a suggested move and highlight its card
        if (engine != null && engine!!.findHint(cardPositions)) {
            highlightView = getCardForPosition(cardPositions[0])
            setViewHighlight(highlightView, true)
        }

        if (highlightView == null) {
            Toast.makeText(context, R.string.toast_no_possible_moves, Toast.LENGTH_SHORT).show()
        }

        // Schedule the follow-up hint message
        if (gameHandler != null && highlightView != null) {
            // While isSelectionActive is set, canAcceptInput refuses buttons. Message 103 is
            // posted after hintDelay milliseconds.
            isSelectionActive = true
            gameHandler!!.sendMessageDelayed(
                    Message.obtain(gameHandler, GameHandler.MSG_ShowSelected, 0, 0),
                    resources.getInteger(R.integer.hintDelay).toLong())
        }

        // Attempt to restart the timer.
        if (!isTimerRunning && engine != null && !engine!!.isWon()) {
            scheduleTimerTick()
        }

        updateMoveAndTimeViews()
    }

    /**
     * Executed when the more button is pressed.
     */
    private fun onMoreClicked(v: View) {
        if (!canAcceptInput()) {
            return
        }
        val params = Bundle()
        params.putString("content_type", "button")
        params.putString("item_id", "more")
        callbackListener?.logEvent("select_content", params)
        dismissHint()

        if (engine != null) {
            callbackListener?.showMoreOptions(engine!!.seed)
        }

    }

    /**
     * Brings the card views of every pile in line with the engine, reusing views where possible
     */
    private fun layoutPiles() {
        // This makes the card views of every pile agree with the engine in three passes: drop
        // surplus views, refill short piles, then reset each card's position and state.
        val context = context ?: return
        if (gameHandler != null && !gameHandler!!.isReady()) {
            return
        }
        if (engine == null || view == null) {
            return
        }
        updateMoveAndTimeViews()
        val freeViews = ArrayList<CardImageView>()
        val gameBoard = requireView().findViewById<GridLayout>(R.id.pile_container)

        // Remove the views of cards that are no longer in a pile
        for (pileId in pileIds) {
            val pile = getPile(pileId) ?: continue
            val position = CardPosition(pileId, 0, false)
            // The count returned by cardCount for index 0 is taken as the number of cards the
            // engine holds in that pile.
            val cardCount = engine!!.cardCount(position)
            if (pile.upSize() > cardCount) {
                val extra = pile.upSize() - cardCount
                for (i in 0 until extra) {
                    // Surplus views are taken from the top down. With 7 views and 5 engine cards,
                    // indices 6 and then 5 are removed.
                    val cardView = pile.upCardAt(cardCount + extra - i - 1)
                    if (cardView != null) {
                        freeViews.add(cardView)
                        pile.removeCard(cardView)
                        gameBoard.removeView(cardView)
                    }
                }
            }
        }

        // Add views for cards that are missing from a pile
        for (pileId in pileIds) {
            val pile = getPile(pileId) ?: continue
            val scale = computeCardScale(pile.upSize(), pile.downSize())
            val position = CardPosition(pileId, 0, false)
            val cardCount = engine!!.cardCount(position)
            if (pile.upSize() < cardCount) {
                val missing = cardCount - pile.upSize()
                for (i in 0 until missing) {
                    val cardView: CardImageView
                    // Views freed from other piles are reused last-in first-out before new ones
                    // are created.
                    if (freeViews.size > 0) {
                        cardView = freeViews.removeAt(freeViews.size - 1)
                        pile.addFaceUpCard(cardView)
                    } else {
                        cardView = pile.createUpCard(context, engine!!)
                    }
                    placeCard(pileId, cardView, pile.downSize() + pile.upSize() - 1, scale)
                }
            }
        }

        // Reset the position, visibility and margins of every card
        for (pileId in pileIds) {
            val pile = getPile(pileId) ?: continue
            val position = CardPosition(pileId, 0, false)
            val cardCount = engine!!.cardCount(position)
            position.index = 0
            while (position.index < cardCount) {
                val cardView = pile.getUpCardAt(position.index)
                cardView.cardPosition = position
                cardView.resetState()
                // Only tableau piles fan their cards. Elsewhere only the top card is shown,
                // because the cards stack in one cell.
                if (!isTableauPile(pileId) && position.index != cardCount - 1) {
                    cardView.visibility = View.INVISIBLE
                } else {
                    cardView.visibility = View.VISIBLE
                }
                cardView.translationX = 0f
                cardView.translationY = 0f
                Utils.bringToFront(cardView)
                val scale = computeCardScale(pile.upSize(), pile.downSize())
                val cardIndex = pile.downSize() + position.index
                val params = cardView.layoutParams as GridLayout.LayoutParams
                val offset = pile.getCardOffset(cardIndex, false)
                // Margins must match placeCard. Only the edge columns (pile 0, and pile 8 in the
                // top row) drop their left half-gap.
                val leftMargin = if (pileId != 0 && pileId != 8) horizontalGap / 2 else 0
                // Tableau cards are pushed down by their fan offset, scaled by computeCardScale so
                // a tall pile fits the board.
                val topMargin = if (isTableauPile(pileId)) marginBottom / 2 + (scale * offset).roundToInt() else 0
                val rightMargin = if (pileId < engine!!.pileCount() - 1) horizontalGap / 2 else 0
                // Layout is requested only when a margin really changed, and never from inside a
                // layout pass.
                if (leftMargin != params.leftMargin || rightMargin != params.rightMargin ||
                        topMargin != params.topMargin || params.bottomMargin != 0) {
                    params.setMargins(leftMargin, topMargin, rightMargin, 0)
                    if (!ViewCompat.isInLayout(cardView)) {
                        cardView.requestLayout()
                    }
                }
                if (cardView.needsUpdate(engine!!)) {
                    cardView.update(engine!!)
                }
                position.index++
            }
        }
    }

    /**
     * An auto move is played as a synthetic tap at (0, 0). The down and the up share a start time,
     * and the up's event time is pulse_duration later. With no move event in between, the touch
     * listener stays in its tap state and runs tryAutoMove.
     */
    override fun onAnimationsFinished() {
        val position = CardPosition()
        if (!isAutoMoveEnabled) {
            return
        }

        if (engine == null || engine != null && engine!!.isWon()) {
            return
        }

        if (engine != null && engine!!.findMoveToFoundation(position)) {
            val view = getCardView(position.pile, position.index)
            // Locked cards are skipped. createPileCards locks every card in the free cells.
            if (view != null && view.isUnlocked()) {
                val now = SystemClock.uptimeMillis()
                val end = SystemClock.uptimeMillis() + resources.getInteger(R.integer.pulse_duration)
                view.dispatchTouchEvent(MotionEvent.obtain(now, now,
                        MotionEvent.ACTION_DOWN, 0f, 0f, 0))
                view.dispatchTouchEvent(MotionEvent.obtain(now, end,
                        MotionEvent.ACTION_UP, 0f, 0f, 0))
            }
        }
    }

    /**
     * Empties all cards and stacks from every pile, even the foundation piles
     */
    private fun clearAllPiles() {
        // This clears cardViewsCreated, the flag that isBoardReady requires.
        clearRunningAnimationsList()
        cardViewsCreated = false
        if (stackPiles != null) {
            for (pile in stackPiles!!) {
                if (pile == null) {
                    continue
                }
                removeStackViews(pile)
                pile.clear()
            }
        }

        for (pile in piles) {
            if (pile == null) {
                continue
            }
            removeStackViews(pile)
            pile.clear()
        }

        for (pile in foundationPiles) {
            if (pile == null) {
                continue
            }
            removeStackViews(pile)
            pile.clear()
        }

        // The set is cancelled while its listeners are still attached, so they receive the cancel
        // and end callbacks. They are removed afterwards so the discarded set calls nothing again.
        if (animatorSet != null && animatorSet!!.isRunning) {
            animatorSet!!.cancel()
        }

        val animatorSets = animatorSet?.childAnimations
        animatorSets?.forEach {obj -> obj.removeAllListeners()}

        animatorSet?.removeAllListeners()
        animatorSet = null
    }

    private fun startGameWithNumber(gameNumber: Long) {
        // The new seed is applied first. updateCompletion(false) then restarts the engine on it
        // instead of drawing a new deal.
        engine?.setSeed(gameNumber)
        restartGame(false)
    }

    //Networking

    private fun postWinToServer(move: Int, time: Int) {
        // Any failure is logged and swallowed, so a failed post never reaches the win flow.
        try {
            val url = URL("https://solitaire-scores.example/wins.json")
            val conn = url.openConnection() as HttpsURLConnection

            val json = JSONObject()

            // The tracking id falls back to a fixed placeholder, and a missing engine reports seed
            // 0.
            json.put("dev_id", callbackListener?.getTrackingId() ?: "<anonymous>")
            json.put("game_no", Utils.formatGameCode(getEngine()?.seed ?: 0L))
            json.put("moves", move)
            json.put("time", time)
            json.put("timestamp", Calendar.getInstance().time.toString())
            json.put("mode", "freecell")

            conn.doOutput = true
            conn.requestMethod = "POST"

            val bufferedWriter = BufferedWriter(
                    OutputStreamWriter(conn.outputStream))
            bufferedWriter.write("""
                $json
                
                
                """.trimIndent())
            bufferedWriter.close()

            // The error stream is closed when the status is not 200, and the response body is
            // never read.
            if (conn.responseCode != HttpsURLConnection.HTTP_OK) {
                conn.errorStream.close()
            }
            conn.disconnect()
        } catch (e: Exception) {
            Logcat.warning("AsyncTask", String.format(Locale.ENGLISH, "Exception: %s", e))
        }
    }

    /**
     * This rebuilds the whole grid from scratch: placeholders for the 8 top-row cells and the 8
     * tableau columns, then every card view.
     */
    override fun updateLayout() {
        super.updateLayout()

        val context = context
        val view = view
        if (context == null || engine == null || view == null) {
            return
        }

        val aspectRatio = resources.getDimension(R.dimen.dp_dim) /
                resources.getDimension(R.dimen.card_height)

        // Constraint the margins e,g.:
        // [ 8 | <-pile width->  8  <-pile width-> 8 ... ]
        layoutPadding = (boardWidth - (horizontalPadding * 2 + horizontalGap * 7)) / 8

        // Card height from the card width and the card aspect ratio
        marginStart = (layoutPadding / aspectRatio).roundToInt()

        // Set the max board height
        maxBoardHeight = computeBoardHeight()

        val gameBoard = view.findViewById<GridLayout>(R.id.pile_container)

        // Every old child, placeholder and card alike, is removed before the piles are recreated.
        gameBoard.removeAllViews()

        // Clear all the piles and redraw the empty piles
        val cp = CardPosition()
        gameBoard.setPadding(horizontalPadding, verticalPadding,
                horizontalPadding, verticalPadding)
        gameBoard.setClipToPadding(false)
        gameBoard.setClipChildren(false)


        // Columns 0 to 3 become foundations 8 to 11 and columns 4 to 7 become free cells -1 to -4.
        // cp is reused across iterations, so each tag gets its own copy.
        for (i in 0..7) {
            val pile = ImageView(context)
            var interimDrawableResId = R.drawable.background
            if (i == 0) {
                cp.pile = 8
            } else if (i == 1) {
                cp.pile = 9
            } else if (i == 2) {
                cp.pile = 10
            } else if (i == 3) {
                cp.pile = 11
            } else if (i - 4 == 0) {
                cp.pile = -1
                interimDrawableResId = R.drawable.no_bg
                pile.contentDescription = getString(R.string.free_cell_1)
            } else if (i - 4 == 1) {
                cp.pile = -2
                interimDrawableResId = R.drawable.nob_bg
                pile.contentDescription = getString(R.string.free_cell_2)
            } else if (i - 4 == 2) {
                cp.pile = -3
                interimDrawableResId = R.drawable.noc_bg
                pile.contentDescription = getString(R.string.free_cell_3)
            } else if (i - 4 == 3) {
                cp.pile = -4
                interimDrawableResId = R.drawable.nod_background
                pile.contentDescription = getString(R.string.free_cell_4)
            } else {
                pile.contentDescription = getString(R.string.tableau)
            }

            if (i in 4..7) {
                // piles holds the free cells in the order -1, -2, -3, -4, which matches getPile.
                piles[i - 4] = StackedPile(pile, cp.pile)
            }

            if (i <= 7) {
                pile.tag = CardPosition(cp)
            }

            if (i < 4) {
                cp.index = 0
                pile.contentDescription = getString(R.string.tableau)
                // foundationPiles[0] is pile 8, which matches getPile's index - 8.
                foundationPiles[i] = StackedPile(pile, cp.pile)
            }

            val params = GridLayout.LayoutParams(GridLayout.spec(0), GridLayout.spec(i))
            params.setMargins(if (i > 0) horizontalGap / 2 else 0, 0, if (i < 7) horizontalGap / 2 else 0, marginBottom / 2)
            params.width = layoutPadding
            params.height = marginStart

            pile.setImageDrawable(AppCompatResources.getDrawable(context, interimDrawableResId))
            gameBoard.addView(pile, params)
        }

        for (i in 0..7) {
            val line = ImageView(context)
            line.contentDescription = getString(R.string.tableau)
            line.setImageDrawable(AppCompatResources.getDrawable(context, R.drawable.background))
            cp.pile = i
            cp.index = 0
            line.tag = CardPosition(cp)

            //Set left and right margins as well
            val params = GridLayout.LayoutParams(GridLayout.spec(1, 1), GridLayout.spec(i, 1))
            params.width = layoutPadding
            params.height = marginStart
            params.setMargins(if (i > 0) horizontalGap / 2 else 0,
                    marginBottom / 2, if (i < 7) horizontalGap / 2 else 0,
                    0)
            gameBoard.addView(line, params)
            // stackPiles is allocated in onCreate. The tableau pile with id i is stored at index
            // i.
            stackPiles!![i] = StackedPile(line, i)
        }

        // Cards are dealt from the bottom centre of the board
        dealOrigin[0] = ((boardWidth - layoutPadding) / 2).toInt()
        dealOrigin[1] = (boardHeight - marginStart - verticalPadding).toInt()

        // The layout is initialized
        isLayoutInitialized = true

        // Create the card views of every pile
        createAllPileCards()

        // Show the cards and their stacks
        refreshPiles()

        if (!ViewCompat.isInLayout(gameBoard)) {
            gameBoard.requestLayout()
        }
    }


    /**
     * Places the given card view in the layout of its pile and assigns its touch listener.
     *
     * @param pile
     * The pile that this card belongs to
     * @param newView
     * The cardView to place
     * @param index
     * The index of the card in its stack
     * @param scale
     * The scale of the card offsets in the pile
     */
    override fun placeCard(pile: Int, newView: CardImageView, index: Int, scale: Float) {
        // Top-row cards fill their cell. Tableau cards share their column's cell and are offset
        // down by the top margin, so a grid cell holds a whole pile.
        if (view == null) {
            return
        }
        val gameBoard = requireView().findViewById<GridLayout>(R.id.pile_container)
        val params = GridLayout.LayoutParams()
        params.width = layoutPadding
        params.height = marginStart

        // Get the column index of the piles in the top row
        val column = when (pile) {
            -4 -> 7
            -3 -> 6
            -2 -> 5
            -1 -> 4
            // Foundations 8 to 11 occupy columns 0 to 3, and free cells -1 to -4 occupy columns 7
            // down to 4.
            8 -> 0
            9 -> 1
            10 -> 2
            11 -> 3
            else -> -1
        }
        // If a non -1 position is found, then this is a pile in the top row
        if (column != -1) {
            params.rowSpec = GridLayout.spec(0, 1)
            params.columnSpec = GridLayout.spec(column, 1)
            //If the pile isn't the first pile, add padding
            params.setMargins(if (pile == 8) 0 else horizontalGap / 2,
                    0, if (pile != -4) horizontalGap / 2 else 0,
                    marginBottom / 2)

            // Else this is a piled card
        } else {

            // Any other id is taken as a tableau column, and its id becomes the grid column.
            val stackPile = getPile(pile) ?: return
            params.rowSpec = GridLayout.spec(1, 1)
            params.columnSpec = GridLayout.spec(pile, 1)

            //Determine top margin based on card index
            val cardTopMargin = stackPile.getCardOffset(index, false)

            //The pile number starts at zero, so account for that!
            val rightMargin = if (pile < 7)
                horizontalGap / 2
            else
                0

            params.setMargins(if (pile > 0) horizontalGap / 2 else 0,  marginBottom / 2 +
                    (scale * cardTopMargin).roundToInt(), rightMargin, 0)
        }
        // Translation and elevation are reset so a recycled view lands exactly on its layout slot.
        newView.translationX = 0f
        newView.translationY = 0f
        ViewCompat.setTranslationZ(newView, 0f)

        newView.setOnTouchListener(cardTouchListener)

        // Add them to the layout
        gameBoard.addView(newView, params)
    }

    /**
     * Checks the input frame and sees if the board is ready to be dealt. Most methods should call
     * this, or [.canAcceptInput] before making anymore progress, since we do not
     * want any progress made while the board isn't properly laid out.
     */
    override fun isBoardReady(): Boolean {
        // cardViewsCreated is only true once createAllPileCards has finished, so this rejects a board
        // whose card views are not built yet.
        if (!cardViewsCreated) {
            return false
        }
        if (stackPiles == null) {
            return false
        }
        if (view == null) {
            return false
        }
        val gameBoard = requireView().findViewById<GridLayout>(R.id.pile_container)
        if (!ViewCompat.isLaidOut(gameBoard)) {
            return false
        }
        if (stackPiles != null) {
            for (pile in stackPiles!!) {
                if (pile == null || pile.needsLayout()) {
                    return false
                }
            }
        }

        for (pile in piles) {
            if (pile == null || pile.needsLayout()) {
                return false
            }
        }

        return true
    }

    /**
     * Moves the card views of a move from one pile to another
     *
     * @param fromPile
     * The pile number where the card has been taken from
     * @param index
     * The index of the card in the pile that it has been taken from
     * @param toPile
     * The index of the pile that the card is being added to
     * @param action
     * The action that moved the cards
     */
    override fun onCardMoved(fromPile: Int, index: Int, toPile: Int, action: GameAction?) {

        if (view == null || engine == null) {
            return
        }

        val fromStackedPile = getPile(fromPile)
        val toStackedPile = getPile(toPile)
        if (toStackedPile == null || fromStackedPile == null) {
            return
        }

        // Stops silently when the source pile cannot detach the cards from index onward.
        val cards = fromStackedPile.detach(engine!!,
                requireView(), index) ?: return

        // A free cell shows only its newest card, so the cards already there are hidden first.
        if (toStackedPile.pileIndex == -4
                || toStackedPile.pileIndex == -3
                || toStackedPile.pileIndex == -2
                || toStackedPile.pileIndex == -1) {
            for (i in 0 until toStackedPile.size()) {
                toStackedPile.getUpCardAt(i).visibility = View.GONE
            }
        }

        // The scale is computed for the destination's size after the move, so the placed cards fan
        // the same way as a full relayout would.
        val scale = computeCardScale(toStackedPile.upSize() + cards.upSize(),
                toStackedPile.downSize() + cards.downSize())

        // Place the cards on the top card
        for (cv in cards) {
            toStackedPile.addFaceUpCard(cv)
            placeTopCard(toPile, cv, scale)
            cv.update(engine!!)
            // Each card is raised as it is added, so the top of the pile draws last.
            cv.bringToFront()
        }
    }

    override fun onSubmit(gameNumber: Long) {

        // Playing a game number other than the current one unlocks an achievement
        if (engine == null || gameNumber != engine!!.seed) {
            callbackListener?.unlockAchievement(getString(R.string.achievement_custom_game))
            Logcat.debug(FreeCellGameFragment::class.java.getSimpleName(), "Rulebreaker unlocked")
        } else {
            Logcat.debug(FreeCellGameFragment::class.java.getSimpleName(), "Game number equals seed.")
        }

        val didShowInterstitial = callbackListener?.showInterstitial()
        // When an interstitial is shown, the game does not restart here. Only the new seed is
        // stored and saved.
        if (didShowInterstitial != true) {
            startGameWithNumber(gameNumber)
        } else {
            callbackListener?.setRestartPending(true)
            callbackListener?.setNewGamePending(false)
            engine?.setSeed(gameNumber)
            onGamePaused()
        }

    }


    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        val context = context
        val activity = activity
        if (context == null || activity == null) {
            return
        }

        // Load game stats, flags
        val settings = activity.getSharedPreferences(
                getString(R.string.currentGameSharedPreferenceName), Context.MODE_PRIVATE)

        // Restore order is: instance-state bundle first, then the preferences save, and a new game
        // when neither applies.
        if (savedInstanceState != null && savedInstanceState.containsKey("GameEngine")) {
            restoreSavedGame(savedInstanceState)
        } else if (!settings.contains(getString(R.string.version_key)) ||
                settings.getInt(getString(R.string.version_key), 0) != resources.getInteger(R.integer.game_save_version)) {
            //Invalid save version
            Logcat.warning(FreeCellGameFragment::class.java.getName(), "Wrong save version! Starting new game.")
            createNewEngine()
        } else {
            val gameSave = settings.getString(getString(R.string.game_engine_key), null)
            //Load the game normally
            //Load the solitaire game engine from a save
            if (gameSave == null) {
                createNewEngine()
            } else {
                try {
                    engine = FreeCellGameEngine(gameSave, null)
                    if (!engine!!.isValid()) {
                        //The save was corrupted
                        Logcat.warning(FreeCellGameFragment::class.java.getSimpleName(), "Game save was corrupted. Starting new game.")
                        createNewEngine()
                    } else {
                        Logcat.info(FreeCellGameFragment::class.java.getSimpleName(), "Game state is valid. Loading...")

                        // Restore timer time and game state
                        isTimerRunning = settings.getBoolean(
                                getString(R.string.timer_started_key), false)
                        usedUndoOrHint = settings.getBoolean(
                                getString(R.string.user_did_undo_hint_key), false
                        )
                        elapsedSeconds = settings.getInt(getString(R.string.time_elapsed_key), 0)
                        cardsDealt = settings.getBoolean(getString(R.string.cards_dealt_key), false)
                        moveCount = settings.getInt(getString(R.string.game_moves_key), 0)
                    }
                } catch (e: Exception) {
                    Logcat.warning(FreeCellGameFragment::class.java.getName(), e.toString())
                    createNewEngine()
                }

            }
        }
    }


    /**
     * Creates and stacks cards onto the pile
     */
    fun createAllPileCards() {
        // cardViewsCreated marks the views as built and is set only after every pile was processed.
        if (engine == null) {
            return
        }

        for (pile in pileIds) {
            createPileCards(pile)
        }

        cardViewsCreated = true
    }

    /**
     * Creates the card views of the given pile and stacks them on each other.
     */
    private fun createPileCards(pile: Int) {
        val context = context ?: return
        if (engine == null) {
            return
        }

        val cp = CardPosition()

        val stackedPile = getPile(pile) ?: return

        cp.pile = pile
        cp.index = 0
        cp.faceUp = false

        // With index 0, cardCount gives the pile's card count, and the scale is sized for that
        // many fanned cards.
        val pileSize = engine!!.cardCount(cp)
        val scale = computeCardScale(pileSize, 0)

        for (i in 0 until pileSize) {
            // Create the card view and add it to our card stack
            val cardView = stackedPile.createUpCard(context, engine!!)
            // Cards in the free cells (ids -1 to -4) are locked. autoMove skips locked cards.
            if (isLockedPile(pile)) {
                cardView.lock()
            }
            // Place the card views in the ImageView container
            placeTopCard(pile, cardView, scale)
            // Get the card image
            cardView.update(engine!!)

            // Only the top card of these piles is visible
            if (pile == -4
                    || pile == -3
                    || pile == -2
                    || pile == -1) {

                cardView.visibility = if (i == pileSize - 1) View.VISIBLE else View.INVISIBLE
            }

            // While an ad can show or the game is paused, every card starts hidden, whatever its
            // pile.
            if (callbackListener?.isNewGamePending() == true) {
                cardView.visibility = View.INVISIBLE
            } else if (callbackListener?.isRestartPending() == true) {
                cardView.visibility = View.INVISIBLE
            }

            Utils.bringToFront(cardView)
        }
    }

    /**
     * Plays the deal animation, row by row, from the deal origin to each card's place
     */
    private fun dealCardsAnimated(listener: Animator.AnimatorListener) {
        // The deal plays up to 7 rows in sequence. In each row, the card at that depth in every
        // tableau column flies in together.
        if (view == null || engine == null) {
            return
        }
        if (animatorSet != null && animatorSet!!.isRunning) {
            Logcat.debug(FreeCellGameFragment::class.java.simpleName, "Canceled running animation")
            animatorSet?.cancel()
        }
        // An existing set is restarted as it is. A new one is built only after the last set was
        // cleared.
        if (animatorSet == null) {
            val rowAnimations = ArrayList<Animator>()
            val elevation = resources.getDimension(R.dimen.deal_elevation)
            Logcat.debug(FreeCellGameFragment::class.java.simpleName,
                    String.format(Locale.getDefault(), "dealViewLoc (%d, %d)", dealOrigin[0], dealOrigin[1]))
            for (i in 0 until 7) {
                val rowSet = AnimatorSet()
                val cardAnimations = ArrayList<Animator>()
                for (pileId in pileIds) {
                    val pile = getPile(pileId)
                    // Only tableau piles are animated. Foundations and free cells appear in place.
                    if (pile != null && isTableauPile(pileId) && i < pile.size()) {
                        val cardView = pile.cardAt(i)
                        val cardSet = AnimatorSet()
                        if (!isLockedPile(pileId)) {
                            cardView.unlock()
                        } else {
                            cardView.lock()
                        }
                        if (!ViewCompat.isLaidOut(cardView)) {
                            Logcat.warning(FreeCellGameFragment::class.java.simpleName,
                                    String.format(Locale.getDefault(), "ImageView in pile %d isn't laid out yet!", pileId))
                        }
                        GameFragment.getLocationInBoard(cardView, viewLocation)
                        Logcat.debug(FreeCellGameFragment::class.java.simpleName,
                                String.format(Locale.getDefault(), "pile: %d translation (%d, %d)",
                                        pileId, viewLocation[0], viewLocation[1]))
                        // Each card starts displaced by the gap between dealOrigin and its board
                        // position, so it appears at the deal point and travels to translation 0
                        // while its raised z drops to 0.
                        cardSet.play(ObjectAnimator.ofFloat(cardView, View.TRANSLATION_X,
                                (dealOrigin[0] - viewLocation[0]).toFloat(), 0f))
                                .with(ObjectAnimator.ofFloat(cardView, View.TRANSLATION_Y,
                                        (dealOrigin[1] - viewLocation[1]).toFloat(), 0f))
                                .with(ObjectAnimator.ofFloat(cardView, View.TRANSLATION_Z, elevation, 0f))
                        cardSet.setDuration(resources.getInteger(R.integer.deal_duration).toLong()).interpolator = fastInterpolator
                        cardSet.addListener(CardAnimatorListener(cardView, this, engine!!))
                        cardAnimations.add(cardSet)
                    }
                }
                if (cardAnimations.size != 0) {
                    rowSet.playTogether(cardAnimations)
                    rowAnimations.add(rowSet)
                }
            }
            // When no tableau card exists, no set is created and the listener is never called.
            if (rowAnimations.size == 0) {
                return
            }
            animatorSet = AnimatorSet()
            animatorSet?.addListener(listener)
            animatorSet?.playSequentially(rowAnimations)
        }
        animatorSet?.start()
    }

    /**
     * Returns whether the buttons may react, i.e. nothing is being dragged, dealt or highlighted
     */
    private fun canAcceptInput(): Boolean {
        // Input is accepted only with an engine, a handler ready to animate (or no handler), and
        // no press, drag, card animation, blocked-drag flag or hint highlight active.
        if (engine != null && !(gameHandler != null && !gameHandler!!.isReady())) {
            val state = selectionCount
            if (state != 1 && state != 2 && !isDealing && !hasRunningAnimations && !isSelectionActive) {
                return true
            }
        }
        return false
    }

    /**
     * Animates the dragged cards back to their pile
     */
    private fun cancelDrag() {
        // Animates the dragged card and every card above it back to translation 0.
        // cancelDragListener runs when they land.
        if (movingCard == null) {
            Logcat.warning(FreeCellGameFragment::class.java.toString(), "cancelDrag: Action view is null!")
            return
        }
        val pile = getPile(movingCard!!.cardPosition.pile)
        val index = indexInPile(movingCard!!)
        if (pile != null && index >= 0) {
            val cards = pile.iteratorFrom(index)
            val set = AnimatorSet()
            val animators = ArrayList<Animator>()
            while (cards.hasNext()) {
                val cardView = cards.next()
                Utils.bringToFront(cardView)
                val cardSet = AnimatorSet()
                cardSet.play(ObjectAnimator.ofFloat(cardView, View.TRANSLATION_X, 0f))
                        .with(ObjectAnimator.ofFloat(cardView, View.TRANSLATION_Y, 0f))
                        .with(ObjectAnimator.ofFloat(cardView, View.TRANSLATION_Z, 0f))
                cardSet.interpolator = decelerateInterpolator
                cardSet.duration = resources.getInteger(R.integer.return_duration).toLong()
                animators.add(cardSet)
            }
            set.playTogether(animators)
            set.addListener(defaultAnimatorListener)
            set.start()
        }
    }

    /**
     * Moves the given card, and the cards on top of it, along with the active pointer
     */
    private fun dragCards(view: CardImageView, event: MotionEvent) {
        if (engine == null) {
            Logcat.warning(FreeCellGameFragment::class.java.toString(), "SolitaireGameEngine is null.")
            return
        }
        if (movingCard != null && view != movingCard) {
            Logcat.warning(FreeCellGameFragment::class.java.toString(), "Already dragging another view!")
            return
        }
        val cardPosition = view.cardPosition
        if (event.findPointerIndex(activePointerId) == -1) {
            Logcat.warning(FreeCellGameFragment::class.java.simpleName, "Active pointer index is invalid!")
            return
        }
        val pileId = cardPosition.pile
        // Tableau cards drag as a run from the touched card upward. Any other pile moves only the
        // touched card.
        if (pileId >= 0) {
            val index = indexInPile(view)
            val offsetY = dragStartY
            val pile = getPile(cardPosition.pile)
            if (pile == null || index < 0) {
                return
            }
            val cards = pile.iteratorFrom(index)
            while (cards.hasNext()) {
                val cardView: ImageView = cards.next()
                cardView.translationX = dragStartX + event.rawX - touchX
                // Every card in the run takes the touched card's starting offset. The run keeps
                // its layout spacing through the margins, not through translation.
                cardView.translationY = event.rawY + offsetY - touchY
                Utils.bringToFront(cardView)
            }
        } else {
            // Show the card below the dragged one
            if (cardPosition.index >= 1) {
                val pile = getPile(pileId)
                if (pile != null) {
                    val below: View? = pile.upCardAt(cardPosition.index - 1)
                    if (below != null) {
                        below.visibility = View.VISIBLE
                    }
                }
            }
            view.translationX = dragStartX + event.rawX - touchX
            view.translationY = dragStartY + event.rawY - touchY
            Utils.bringToFront(view)
        }
    }

    override fun dealCards() {
        if (gameHandler == null) {
            return
        }
        val application = if (view != null)
            requireView().context.applicationContext as SolitaireApplication
        else null
        // The listener is created once and reused by every deal.
        if (animatorListener == null) {
            animatorListener = BaseAnimatorListener(object : AnimatorListenerAdapter() {
                private var soundId: Int = 0
                private var cancelled: Boolean = false
                override fun onAnimationEnd(animation: Animator) {
                    // Turn off playing flip sounds
                    application?.stopStream(soundId)
                    // After a cancel, isDealing stays true and input stays blocked. A full
                    // run clears it and sets cardsDealt.
                    isDealing = cancelled
                    cardsDealt = !cancelled
                }

                override fun onAnimationStart(animation: Animator) {
                    // Start new game state
                    cardsDealt = false
                    cancelled = false
                    refreshPiles()

                    // Touches are refused while cards fly in.
                    isDealing = true
                    soundId = playDealSound()
                }

                override fun onAnimationCancel(animation: Animator) {
                    cancelled = true
                }
            })
        }
        // Make sure the piles are ready
        refreshPiles()
        dealCardsAnimated(animatorListener!!)
    }

    override fun getPileIndices(): IntArray {
        return pileIds
    }

    override fun getPile(index: Int): StackedPile? {
        // Throws IllegalStateException when called before updateLayout, or once resetFlags has
        // cleared isLayoutInitialized.
        check(gameHandler != null && isLayoutInitialized) { "Game layout isn't initialized yet." }
        // The mapping is: -1 to -4 go to piles[0..3], 0 to 7 to stackPiles, and 8 to 11 to
        // foundationPiles. Any other id gives null.
        return when (index) {
            -4 -> piles[3]
            -3 -> piles[2]
            -2 -> piles[1]
            -1 -> piles[0]
            0, 1, 2, 3, 4, 5, 6, 7 -> if (stackPiles != null) stackPiles!![index] else null
            8, 9, 10, 11 -> foundationPiles[index - 8]
            else -> null
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Allocated here, so updateLayout can fill all 8 tableau slots.
        stackPiles = arrayOfNulls(8)
    }

    /**
     * The running deal is cancelled and dropped first, so dealCardsAnimated builds a fresh set for
     * the new layout.
     */
    override fun setupGame(forceNewGame: Boolean) {
        if (animatorSet != null && animatorSet!!.isRunning) {
            animatorSet!!.cancel()
        }

        animatorSet?.removeAllListeners()
        animatorSet = null

        // Begin the new game
        if (forceNewGame) {
            // true deals a new game. false replays the same deal.
            engine?.newGame()
        } else {
            engine?.restartGame()
        }
        // Clear the selection
        clearHighlight()
        isTimerRunning = false
        usedUndoOrHint = false
        fireworksHandler?.stop()
        fireworksHandler?.cleanUp()
        isFireworkRunning = false
        elapsedSeconds = 0

        moveCount = 0
        resetCardSelection()
        cardsDealt = false

        // Reset the temporary game variables
        hasRunningAnimations = false
        isDealing = false
        isSelectionActive = false
        gameHandler?.setBoardShown(false)

        //Redraw the board
        layoutPiles()
        refreshPiles()
    }

    /**
     * Handles the situation where the user clicks "New Game" or "Restart".
     *
     * If at least 10 seconds of an unfinished game were played, the game and the time spent are
     * counted in the stats.
     *
     * @param forceNewGame
     * If true, then a new game with a new solution is started.
     * Otherwise, the same game is restarted.
     */
    override fun restartGame(forceNewGame: Boolean) {
        val context = context ?: return
        //Assume the game was quit in the middle (a won game was counted by recordWin)
        if (elapsedSeconds >= 10 && engine?.isWon() != true) {
            val gamesPlayedKey = getString(R.string.pref_freecell_total_games)
            val timeSpentKey = getString(R.string.pref_freecell_total_time)
            val settings = context.getSharedPreferences(
                    getString(R.string.sharedPreferencesName),
                    Context.MODE_PRIVATE)
            val timeSpent = settings.getInt(timeSpentKey, 0) + elapsedSeconds
            settings.edit()
                    .putInt(gamesPlayedKey, settings.getInt(gamesPlayedKey, 0) + 1)
                    .putInt(timeSpentKey, timeSpent)
                    .apply()
        }

        // Create the "starting new game" event bundle
        val params = Bundle()
        params.putString("content_type", "start game")
        params.putString("item_id",
                String.format(Locale.getDefault(), "%s", if (forceNewGame) "new" else "restart"))
        callbackListener?.logEvent("select_content", params)

        setupGame(forceNewGame)
        // Clearing stateReady together with the layout request lets the handler prepare the new
        // deal.
        gameHandler?.setReadyToAnimate(false)
        if (view != null && !ViewCompat.isInLayout(requireView())) {
            requireView().requestLayout()
        }

        callbackListener?.setRestartPending(false)
        callbackListener?.setNewGamePending(false)
        onGamePaused()
    }


    /**
     * Restores the view models to reflect the state of the SolitaireGameEngine
     */
    override fun restoreState() {
        isFireworkRunning = engine != null && engine!!.isWon()
        if (isTimerRunning) {
            Logcat.debug(FreeCellGameFragment::class.java.getSimpleName(), "Timer started")
        }
        // If time has elapsed but the timer is stopped and the game isn't won, restart the timer
        val didTimeElapse = elapsedSeconds > 0
        // A saved game with elapsed time that is not yet won resumes its timer.
        if (didTimeElapse && !isTimerRunning && !isFireworkRunning) {
            Logcat.warning(FreeCellGameFragment::class.java.getSimpleName(),
                    "Time has elapsed, but the timer is stopped " +
                            "and the game hasn't been won yet.")
            Logcat.warning(FreeCellGameFragment::class.java.getSimpleName(),
                    "Starting timer anyway")
            isTimerRunning = true
        }

        // Attempt to restart the timer.
        if (isTimerRunning) {
            // Message 105 drives the timer.
            gameHandler?.sendEmptyMessage(GameHandler.MSG_START_TIMER)
        } else {
            Logcat.debug(FreeCellGameFragment::class.java.getSimpleName(), "Timer Not Started")
        }

        if (view != null && isFireworkRunning) {
            if (fireworksHandler != null) {
                fireworksHandler!!.initialize(view as ViewGroup)
            }
            fireworksHandler?.start()
        }

    }

    private fun submitWin(moves: Int, time: Int) {
        Thread { postWinToServer(moves, time) }.start()
    }

    //Activity Lifecycle Overrides

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_freecell_game_layout, container, false)
    }

    override fun onDestroy() {
        super.onDestroy()
        //Release all resources held by the class
        gameHandler = null
        engine?.release()
        engine = null
    }

    override fun onGamePaused() {
        val context = context
        if (context == null || engine == null) {
            return
        }
        val settings = context.getSharedPreferences(getString(
                R.string.currentGameSharedPreferenceName), Context.MODE_PRIVATE)
        // The keys written here are the ones onActivityCreated reads. The version key lets a later
        // format discard this save.
        settings
                .edit()
                .putInt(getString(R.string.version_key),
                        resources.getInteger(R.integer.game_save_version))
                .putString(getString(R.string.game_engine_key), engine!!.serialize())
                .putBoolean(getString(R.string.timer_started_key), isTimerRunning)
                .putBoolean(getString(R.string.user_did_undo_hint_key), usedUndoOrHint)
                .putInt(getString(R.string.time_elapsed_key), elapsedSeconds)
                .putBoolean(getString(R.string.cards_dealt_key), cardsDealt)
                .putInt(getString(R.string.game_moves_key), moveCount)
                .apply()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        if (engine == null) {
            return
        }

        // A drag cannot survive recreation, so the flag is cleared before the state is stored.
        if (isDealing) {
            isDealing = false
            callbackListener?.setRestartPending(true)
        }

        // Store the game state in the output bundle
        outState.putBoolean("didUndoOrHint", usedUndoOrHint)
        outState.putBoolean("timerStarted", isTimerRunning)
        outState.putInt("timeElapsed", elapsedSeconds)
        outState.putInt("gameMoves", moveCount)
        outState.putBoolean("cardsDealt", cardsDealt)
        outState.putString("GameEngine", engine!!.serialize())

    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        if (activity == null) {
            return
        }

        layoutListener = object : ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                // Message 101 is posted after each layout pass unless cards are animating, and
                // only if the handler is not ready or the deal has not run.
                if (view.getViewTreeObserver().isAlive() && !hasRunningAnimations &&
                        (gameHandler != null && !gameHandler!!.isReady()
                                || !this@FreeCellGameFragment.cardsDealt)) {
                    gameHandler?.sendEmptyMessage(GameHandler.MSG_CHECK_LAYOUT)
                }
            }
        }


        view.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener!!)

        // Set click listeners for all of the buttons
        val startButton = view.findViewById<Button>(R.id.new_game_button)
        val settingsButton = view.findViewById<Button>(R.id.settings_button)
        val undoButton = view.findViewById<Button>(R.id.undo_button)
        val hintButton = view.findViewById<Button>(R.id.hint_button)
        val moreButton = view.findViewById<Button>(R.id.more_button)
        startButton.setOnClickListener { onNewGameClicked(it) }
        settingsButton.setOnClickListener { onSettingsClicked(it) }
        undoButton.setOnClickListener { onUndoClicked(it) }
        hintButton.setOnClickListener { onHintClicked(it) }
        moreButton.setOnClickListener { onMoreClicked(it) }
    }

    /**
     * Checks to see if the game is finally won.
     *
     * If the game is won:
     * - Increase the number of games played and the total time of the player
     * - Unlock achievements
     * - Launch the firework animation
     */
    override fun recordWin() {

        val context = context ?: return

        // If the game engine exists, and the game is won
        val isWon = engine != null && engine!!.isWon()
        // A win counts toward the stats only if at least 10 seconds were played and at least 60
        // moves made.
        if (isWon) {

            clearHighlight()
            // Stop the timer
            isTimerRunning = false

            // If the user spent at least 10 seconds playing and made at least 60 moves
            if (elapsedSeconds >= 10 && moveCount >= 60) {
                val settings = context.getSharedPreferences(
                        getString(R.string.sharedPreferencesName), Context.MODE_PRIVATE)
                // + 1 counts this win, which the editor below has not stored yet.
                val wins = GameActivity.sumWinStats(context) + 1

                // Increment the total games, add to the total moves made and completion time
                val totalGames = settings.getInt(getString(R.string.pref_freecell_total_games), 0) + 1
                val totalTime = settings.getInt(getString(R.string.pref_freecell_total_time), 0) +
                        elapsedSeconds
                val speedWins = settings.getInt(
                        getString(R.string.statsSpeedWinsKey), 0) + 1
                val totalGameMoves = settings.getInt(
                        getString(R.string.statsGameMovesKey), 0) + moveCount

                var editor = settings
                        .edit()
                        .putInt(getString(R.string.pref_freecell_total_games), totalGames)
                        .putInt(getString(R.string.pref_freecell_total_time), totalTime)
                        .putInt(getString(R.string.statsSpeedWinsKey), speedWins)
                        .putInt(getString(R.string.statsGameMovesKey), totalGameMoves)

                val movesKey = getString(R.string.pref_freecell_best_moves)
                val timeKey = getString(R.string.pref_freecell_best_time)


                val moveRecord: Boolean
                var timeRecord = false
                callbackListener?.unlockAchievement(getString(R.string.achievement_first_win))
                // The shared total-win count is reported against thresholds of 3, 10, 30, 50 and
                // 100.
                callbackListener?.incrementAchievement(getString(R.string.achievement_thinker), wins, 3)
                callbackListener?.incrementAchievement(getString(R.string.achievement_skilled), wins, 10)
                callbackListener?.incrementAchievement(getString(R.string.achievement_solitaire_expert), wins, 30)
                callbackListener?.incrementAchievement(getString(R.string.achievement_solitaire_master), wins, 50)
                callbackListener?.incrementAchievement(getString(R.string.achievement_dedicated), wins, 100)

                callbackListener?.incrementAchievement(getString(R.string.achievement_stashed), speedWins, 10)

                // A win with no undo or hint counts as a clean win.
                if (!usedUndoOrHint) {
                    callbackListener?.unlockAchievement(getString(R.string.achievement_thoughtful))
                    val cleanWins = settings.getInt(getString(R.string.statsCleanWinsKey), 0) + 1
                    editor = editor.putInt(getString(R.string.statsCleanWinsKey), cleanWins)
                }

                // If the current time elapsed was better than the best time or the
                // time wasn't recorded, set the best time
                if (elapsedSeconds < settings.getInt(timeKey, Integer.MAX_VALUE) &&
                        elapsedSeconds != 0) {
                    timeRecord = true
                    editor = editor.putInt(timeKey, elapsedSeconds)

                }
                // An unset best move count also reads as Integer.MAX_VALUE, so the first
                // qualifying win is a record.
                if (moveCount < settings.getInt(movesKey, Integer.MAX_VALUE)) {
                    moveRecord = true
                    editor = editor.putInt(movesKey, moveCount)
                } else {
                    moveRecord = false
                }

                // Create the bundle
                val params = Bundle()
                params.putInt("moves", moveCount)
                params.putInt("time_taken", elapsedSeconds)

                params.putLong("game_number", engine!!.seed)
                params.putBoolean("time_taken_record", timeRecord)
                params.putBoolean("moves_record", moveRecord)
                params.putString("mode", "freecell")
                params.putBoolean("did_undo_hint", usedUndoOrHint)

                callbackListener?.logEvent("victory", params)
                callbackListener?.recordEvent("won", "true")

                val movesEditor = if (moveRecord) editor.putInt(movesKey, moveCount) else editor
                val timeEditor = if (timeRecord) movesEditor.putInt(timeKey, elapsedSeconds) else movesEditor

                // All stat changes are written in one apply, before the score is posted and the
                // fireworks start.
                timeEditor.apply()
                submitWin(moveCount, elapsedSeconds)
                onWon(moveRecord, timeRecord)
            }

        }
    }

    override fun resetFlags() {

        super.resetFlags()
        val view = view as? ViewGroup

        if (view != null) {
            // The global layout listener is removed first, so tearing down the grid posts no
            // layout message.
            view.viewTreeObserver.removeOnGlobalLayoutListener(layoutListener)

            // Reset the piles
            val gameBoard = view.findViewById<GridLayout>(R.id.pile_container)

            if (gameBoard != null) {
                val count = gameBoard.childCount
                var i = 0
                while (i < count) {
                    val child = gameBoard.getChildAt(i)
                    if (child is CardImageView) {
                        // Card bitmaps are released and the touch listener is detached from every
                        // child, placeholders included.
                        child.clearCard()
                    }
                    child.setOnTouchListener(null)
                    i++
                }

                if (stackPiles != null) {
                    for (pile in stackPiles!!) {
                        if (pile?.placeholder != null) {
                            pile.placeholder!!.setImageDrawable(null)
                            pile.placeholder = null
                        }
                    }
                }
                for (pile in piles) {
                    if (pile?.placeholder != null) {
                        pile.placeholder!!.setImageDrawable(null)
                        pile.placeholder = null
                    }
                }

                for (pile in foundationPiles) {
                    if (pile?.placeholder != null) {
                        pile.placeholder!!.setImageDrawable(null)
                        pile.placeholder = null
                    }
                }

                clearAllPiles()
                // Reset the
                // piles
                gameBoard.removeAllViews()
            }
        }
        // From here on getPile throws until updateLayout runs again.
        isLayoutInitialized = false

        animatorSet = null
        movingCard = null

        // If the fireworks are running, cancel them
        if (fireworksHandler != null) {
            fireworksHandler!!.cleanUp()
        }
        fireworksHandler = null
    }

    companion object {
        /**
         * This is the order every pass over the piles uses: foundations, then free cells, then
         * tableau columns.
         */
        private val pileIds = intArrayOf(8, 9, 10, 11, -1, -2, -3, -4, 0, 1, 2, 3, 4, 5, 6, 7)

        /**
         * Creates a new instance of a fragment for the game mode.
         *
         * @return A new instance of fragment FreeCellGameFragment.
         */
        fun newInstance(): FreeCellGameFragment {
            return FreeCellGameFragment().apply {
                arguments = Bundle()
            }
        }
    }

    override fun refreshViews() {
    }

    override fun updateControls() {
    }

    override val boardId: Int
        get() = R.id.pile_container

    override fun getEngine(): GameEngine? {
        return engine
    }

    override fun lastMoveRevealed(): Boolean {
        return false
    }

    override fun isLockedPile(pile: Int): Boolean {
        // True only for the free cells. Their cards are locked and only the top one is shown.
        return pile >= -4 && pile <= -1
    }

    override fun isTableauPile(pile: Int): Boolean {
        // True only for tableau columns, the only piles that fan their cards and take part in the
        // deal animation.
        return pile in 0..7
    }

}
