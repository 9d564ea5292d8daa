/*
 * Provides the shared machinery behind a solitaire board screen: layout metrics, card views
 * grouped into piles, animation tracking, the move counter and timer, hint highlighting, sounds
 * and fireworks. Game rules and pile layout are left to subclasses through abstract hooks. The
 * lifecycle sets things up in order: onAttach takes the host as GameActivityCallbackListener and
 * loads preferences, and onCreate builds a GameHandler. Messages to that handler (layout checked,
 * board ready, MSG_READY) make it ready; it then shows the board, deals once, and refreshes views
 * after each later message. updatePiles brings each StackedPile's views in line with the
 * GameEngine's card counts, and StackedPile animates runs of cards between piles before reporting
 * the move to the engine. Each animation whose listener is a BaseAnimatorListener is counted in
 * runningAnimations, and when the last one ends uncancelled the fragment calls refreshViews and
 * onAnimationsFinished.
 */
package me.zalbevex.solitaire

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.app.Activity
import android.content.ComponentCallbacks2
import android.content.Context
import android.content.SharedPreferences
import android.content.res.Configuration
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.view.animation.DecelerateInterpolator
import android.view.animation.Interpolator
import android.view.animation.LinearInterpolator
import android.widget.Button
import android.widget.GridLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.res.ResourcesCompat
import androidx.core.view.ViewCompat
import androidx.fragment.app.Fragment
import androidx.preference.PreferenceManager
import java.lang.ref.WeakReference
import java.util.LinkedList
import java.util.Locale
import java.util.Random
import kotlin.math.abs
import kotlin.math.roundToInt
import kotlin.math.sqrt
import me.zalbevex.gameutils.GameTime
import me.zalbevex.gameutils.Logcat

/**
 * Base class for a game screen. Subclasses supply the piles, the engine and the rules through the
 * abstract members below. This class drives them from lifecycle callbacks, GameHandler messages
 * and animation listeners.
 */
abstract class GameFragment : Fragment(), GameNumberDialogFragment.OnSubmitListener {

    @Retention(AnnotationRetention.SOURCE)
    annotation class TouchState {
        companion object
    }

    /**
     * Called by GameHandler after every handled message once it is ready, and by
     * BaseAnimatorListener when the last tracked animation ends without being cancelled.
     */
    abstract fun refreshViews()
    /**
     * Runs right after refreshViews, when runningAnimations has just become empty and the ending
     * animation was not cancelled.
     */
    abstract fun onAnimationsFinished()
    /**
     * Called from onBoardReady only while cardsDealt is false.
     */
    abstract fun dealCards()
    abstract fun getPileIndices(): IntArray
    /**
     * Read when animateAndAppend starts an auto-move; true makes the target pile flip its face-up
     * cards down after the engine performs the move.
     */
    abstract fun lastMoveRevealed(): Boolean
    /**
     * Every helper here treats a null pile as "nothing to do" and returns early or returns null.
     */
    abstract fun getPile(index: Int): StackedPile?
    abstract fun getEngine(): GameEngine?
    abstract fun updateControls()
    /**
     * pos counts face-down cards first, matching StackedPile.cardAt and iteratorFrom.
     */
    abstract fun placeCard(pileIndex: Int, v: CardImageView, pos: Int, scale: Float)
    /**
     * Cards on a locked pile get lock(), and updatePiles leaves their margins untouched.
     */
    abstract fun isLockedPile(pileIndex: Int): Boolean
    /**
     * Gates readyToAnimate in MSG_CHECK_LAYOUT, and so gates GameHandler.isReady.
     */
    abstract fun isBoardReady(): Boolean
    /**
     * Decides whether a pile is fanned: it picks the card offsets in getCardOffset, which cards
     * updatePiles shows, and the top margins.
     */
    abstract fun isTableauPile(pileIndex: Int): Boolean
    /**
     * Called at the end of a move animation, after the engine has been updated.
     */
    abstract fun onCardMoved(from: Int, cardIndex: Int, to: Int, action: GameAction?)
    /**
     * onResume calls this with false when the board is ready but no cards have been dealt.
     */
    abstract fun setupGame(animate: Boolean)
    /**
     * onResume calls this when the host reports a pending new game or restart, passing true only
     * for a new game.
     */
    abstract fun restartGame(newGame: Boolean)
    /**
     * Called in onResume whenever getEngine returns non-null.
     */
    abstract fun restoreState()
    /**
     * Last step of onPause, after animations, handler messages and the selection have been
     * cleared.
     */
    abstract fun onGamePaused()
    /** Records a win when the engine's game is won; runs after each move reaches the engine.  */
    abstract fun recordWin()

    /**
     * Derives all layout metrics from the root view's current size. The button bar is taken off
     * the width in landscape and off the height in portrait, and the status bar is always taken
     * off the height. For example, a 1080x1920 portrait root with a 60 px status bar and a 120 px
     * button bar gives boardWidth 1080 and boardHeight 1740. It needs a laid-out view, so
     * GameHandler reaches it through updateLayout only after ViewCompat.isLaidOut is true.
     */
    fun updateLayoutSizes(minVerticalStep: Int) {
        val root = view
        val resources = resources
        if (root == null) return
        val buttonBar: ViewGroup = root.findViewById(R.id.button_bar)
        val statusBar: ViewGroup = root.findViewById(R.id.status_bar)
        boardWidth = root.width - if (resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) buttonBar.width else 0
        boardHeight = root.height - statusBar.height - if (resources.configuration.orientation == Configuration.ORIENTATION_PORTRAIT) buttonBar.height else 0
        // Each fraction resource is resolved with the board width or height as base and 1 as the
        // parent base, so the paddings, gaps, steps and card height follow the board size.
        horizontalPadding = resources.getFraction(R.fraction.card_layout_padding_horizontal, boardWidth, 1).roundToInt()
        verticalPadding = resources.getFraction(R.fraction.card_layout_padding_vertical, boardHeight, 1).roundToInt()
        horizontalGap = resources.getFraction(R.fraction.card_layout_gap_horizontal, boardWidth, 1).roundToInt()
        marginBottom = resources.getFraction(R.fraction.card_margin_bottom, boardHeight, 1).roundToInt()
        // verticalStep never goes below the caller's minimum, which keeps face-up cards in a
        // fanned pile apart on small boards.
        verticalStep = minVerticalStep.coerceAtLeast(resources.getFraction(R.fraction.card_up_offset, boardHeight, 1).roundToInt())
        horizontalStep = resources.getFraction(R.fraction.card_down_offset, boardHeight, 1).roundToInt()
        cardHeight = resources.getFraction(R.fraction.card_aspect_ratio, boardHeight, 1).roundToInt()
    }

    /**
     * Layout metrics in pixels. updateLayoutSizes writes all of them except marginStart and
     * layoutPadding. marginStart is added by pileHeight and subtracted by computeBoardHeight, and
     * it stays 0 unless something assigns it.
     */
    var horizontalPadding = 0
        private set
    var marginBottom = 0
        private set
    var marginStart = 0
    var cardHeight = 0
    var boardHeight = 0
        private set
    var boardWidth = 0
        private set
    var verticalPadding = 0
        private set
    var horizontalGap = 0
        private set
    var horizontalStep = 0
        private set
    var verticalStep = 0
        private set
    var layoutPadding = 0
    /**
     * Both offsets read as zero.
     */
    val moveOffsetX: Int
        get() = 0
    val moveOffsetY: Int
        get() = 0

    var dragStartX = 0f
    var dragStartY = 0f
    var usedUndoOrHint = false
    val linearInterpolator = LinearInterpolator()
    val decelerateInterpolator = DecelerateInterpolator()
    val fastInterpolator: Interpolator = DecelerateInterpolator(1.5f)
    val slowInterpolator: Interpolator = DecelerateInterpolator(1.5f)
    /**
     * Animators started under a BaseAnimatorListener. Each is added when it starts and removed
     * when it ends, and its emptiness drives hasRunningAnimations and the all-finished callbacks.
     */
    private val runningAnimations = ArrayList<Animator>()
    /**
     * Attached to every card built by createAndAdd; cleared in onDestroy.
     */
    private var touchListener: View.OnTouchListener? = null
    /**
     * Detached from its listeners in stopCelebration and dropped in onDestroyView.
     */
    var animatorSet: AnimatorSet? = null
    var animatorListener: Animator.AnimatorListener? = null

    /**
     * Scratch arrays shared by findCardAt, findNearestCard, animateAndAppend and animateMove. Each
     * call overwrites them, so their contents are only meaningful inside the method that filled
     * them.
     */
    val viewLocation = IntArray(2)
    val bestLocation = IntArray(2)
    var touchX = 0f
    var touchY = 0f
    /**
     * The MSG_ShowSelected hint flash reads slot 1 to find the card to highlight.
     */
    val cardPositions = arrayOf(CardPosition(), CardPosition())
    /**
     * Hit tests skip this view so a dragged card never finds itself; resetCardSelection lowers it
     * and clears it.
     */
    var movingCard: CardImageView? = null
    var isDealing = false

    /**
     * -1 means no pointer is being tracked; resetCardSelection restores it.
     */
    var activePointerId = -1
    var selectionCount = 0
    var isLayoutInitialized = false
    var cardsDealt = false
    var cardViewsCreated = false
    var hasRunningAnimations = false
    var isSelectionActive = false

    var callbackListener: GameActivityCallbackListener? = null
        private set

    var preferences: SharedPreferences? = null
        private set

    var moveCount = 0

    /**
     * Incremented once per MSG_TIMER_TICK and shown as minutes and seconds by
     * updateMoveAndTimeViews.
     */
    var elapsedSeconds = 0
    /**
     * When false, a tick that arrives ends the tick chain instead of posting the next one.
     */
    var isTimerRunning = false

    var stackPiles: Array<StackedPile?>? = null
    val piles = arrayOfNulls<StackedPile>(4)
    /**
     * Height limit used by computeCardScale; a pile taller than this is shrunk.
     */
    var maxBoardHeight = 0
    /**
     * Removed from the view tree observer in onDestroyView and dropped in onDestroy.
     */
    var layoutListener: ViewTreeObserver.OnGlobalLayoutListener? = null

    var highlightView: ImageView? = null
    var isFireworkRunning = false
    var fireworksHandler: FireworksHandler? = null
    var cardWidth = 0
    /** The id of the GridLayout that holds the card views; a screen whose layout names it otherwise overrides it.  */
    open val boardId: Int
        get() = R.id.game_board
    val cardBackResId = R.drawable.back_4

    /**
     * Handles a memory-trim level. At TRIM_MEMORY_BACKGROUND or higher it stops and cleans up the
     * fireworks, releases the application's sounds, and drops the stored animator set and
     * listener. Unlike stopFireworks, it leaves isFireworkRunning unchanged.
     */
    fun stopCelebration(level: Int) {
        val context = context
        // Trim levels below TRIM_MEMORY_BACKGROUND leave the celebration running.
        if (context != null && level >= ComponentCallbacks2.TRIM_MEMORY_BACKGROUND) {
            if (fireworksHandler != null) {
                fireworksHandler!!.stop()
                fireworksHandler!!.cleanUp()
            }
            (context.applicationContext as SolitaireApplication).releaseSounds()
            if (animatorSet != null) {
                animatorSet!!.removeAllListeners()
            }
            animatorSet = null
            animatorListener = null
        }
    }

    /**
     * Returns the value of the application's playSound, or 0 when the fragment has no context.
     */
    fun playDealSound(): Int {
        val application = context?.applicationContext as SolitaireApplication?
        return application?.playSound(application.dealSoundId, 0.5f, 0.5f, 0, 0, 1.0f) ?: 0
    }

    /**
     * Returns 0 when there is no activity; otherwise returns the result of playSound for the
     * applause sound.
     */
    fun playCelebrationSound(): Int {
        val application = activity?.application as SolitaireApplication?
        return application?.playSound(application.applauseSoundId, 0.8f, 0.8f, 0, -1, 1.0f) ?: 0
    }

    /**
     * The last argument is drawn from [0.85, 1.15): nextFloat gives [0, 1), times 0.3 plus 0.85.
     * So repeated swipes do not all sound alike.
     */
    fun playSwipeSound(): Int {
        val application = activity?.application as SolitaireApplication?
        return application?.playSound(application.swipeSoundId,
                0.4f,
                0.4f,
                0,
                0,
                random.nextFloat() * 0.3f + 0.85f)
                ?: 0
    }

    /**
     * Created in onCreate; onDestroyView resets it and clears its queue so the next view goes
     * through the readiness checks again.
     */
    var gameHandler: GameHandler? = null
    private val random = Random()
    /**
     * A BaseAnimatorListener with no inner listener; it only does the running-animation
     * bookkeeping. Dropped in onDestroy.
     */
    var defaultAnimatorListener: Animator.AnimatorListener? = BaseAnimatorListener(null)
        private set

    /**
     * Main-thread handler that sequences board start-up, the timer and hint flashes. It holds the
     * fragment weakly so queued messages do not keep a destroyed fragment alive. Readiness needs
     * three latched flags (layout done, board ready, MSG_READY seen) plus an attached host that
     * reports isActivityReady.
     */
    class GameHandler(fragment: GameFragment) : Handler(Looper.getMainLooper()) {
        private val fragmentRef: WeakReference<GameFragment> = WeakReference(fragment)
        private var layoutReady = false
        private var readyToAnimate = false
        private var boardShown = false
        private var readyMessageReceived = false

        /** Set when the timer start had to wait for the game to be ready.  */
        private var timerStartPending = false

        /**
         * True only when the host listener is present, all three flags are set, and the host says
         * it is ready; a collected fragment gives false.
         */
        fun isReady(): Boolean {
            val fragment = fragmentRef.get()
            val callbackListener = fragment?.callbackListener
            var ready = false
            if (callbackListener != null && layoutReady && readyToAnimate && readyMessageReceived) {
                if (fragment!!.callbackListener!!.isActivityReady()) {
                    ready = true
                }
            }
            return ready
        }

        /**
         * Messages go to the base Handler untouched when the fragment is gone, detached, or its
         * state has been saved. A dropped MSG_TIMER_TICK is not reposted, so the tick chain ends
         * there. After a handled message, the readiness steps below run in order.
         */
        override fun handleMessage(inputMessage: Message) {
            val fragment = fragmentRef.get()
            val activity = fragment?.activity
            if (fragment != null && activity != null && !activity.supportFragmentManager.isStateSaved) {
                val callbackListener = fragment.callbackListener
                when (inputMessage.what) {
                    MSG_CHECK_LAYOUT -> {
                        // updateLayout runs at most once between resets, because layoutReady stays
                        // set; readyToAnimate is rechecked on every MSG_CHECK_LAYOUT.
                        if (!layoutReady && fragment.view != null && ViewCompat.isLaidOut(fragment.requireView())) {
                            fragment.updateLayout()
                            layoutReady = true
                        }
                        if (layoutReady && fragment.isBoardReady()) {
                            readyToAnimate = true
                        }
                    }
                    MSG_TIMER_TICK -> {
                        // This return also skips the readiness steps after the when block.
                        if (!fragment.isTimerRunning) {
                            return
                        }
                        fragment.elapsedSeconds++
                        fragment.updateMoveAndTimeViews()
                        // sendEmptyMessageDelayed takes milliseconds, so the timer_tick_hz integer
                        // is used as the delay in milliseconds between ticks.
                        sendEmptyMessageDelayed(MSG_TIMER_TICK, activity.resources.getInteger(R.integer.timer_tick_hz).toLong())
                    }
                    MSG_ShowSelected -> {
                        // Any current highlight is cleared first, so an "on" step never leaves two
                        // highlights.
                        fragment.setViewHighlight(fragment.highlightView, false)
                        // arg1 0 turns the highlight on for cardPositions[1] and posts an arg1 1
                        // message after hint_flicker_length to turn it off again. arg1 1 only
                        // forgets the view.
                        if (inputMessage.arg1 == 0) {
                            fragment.highlightView = fragment.getCardForPosition(fragment.cardPositions[1])
                            if (fragment.highlightView != null) {
                                fragment.setViewHighlight(fragment.highlightView, true)
                                sendMessageDelayed(Message.obtain(this, MSG_ShowSelected, 1, 0), activity.resources.getInteger(R.integer.hint_flicker_length).toLong())
                            }
                        } else {
                            fragment.highlightView = null
                        }
                        // The selection ends once no highlight is left: after the "off" step, or
                        // at once when no card was found.
                        if (fragment.highlightView == null) fragment.isSelectionActive = false
                    }
                    MSG_READY -> readyMessageReceived = true
                    MSG_START_TIMER -> {
                        // The timer does not start while a back stack entry is open; the request
                        // is then kept as pending.
                        if (isReady() && activity.supportFragmentManager.backStackEntryCount <= 0) {
                            fragment.scheduleTimerTick()
                        } else {
                            timerStartPending = true
                        }
                    }
                    else -> super.handleMessage(inputMessage)
                }
                // boardShown makes this run once per readiness: it hides the loading screen, shows
                // the view and lets onBoardReady deal. reset or setBoardShown(false) allows it to
                // run again.
                if (!boardShown && isReady()) {
                    boardShown = true
                    if (callbackListener != null) {
                        callbackListener.hideLoadingScreen()
                        if (fragment.view != null) {
                            fragment.requireView().visibility = View.VISIBLE
                        }
                    }
                    fragment.onBoardReady()
                }
                if (isReady()) {
                    fragment.refreshViews()
                }
                // A deferred timer start from MSG_START_TIMER runs here once any later
                // message finds the handler ready with an empty back stack.
                if (timerStartPending && isReady() && activity.supportFragmentManager.backStackEntryCount == 0) {
                    fragment.scheduleTimerTick()
                    timerStartPending = false
                }
                return
            }
            // The base Handler takes no action here, so messages for a missing or saved fragment
            // are dropped.
            super.handleMessage(inputMessage)
        }

        /**
         * Resets this handler to its original state.
         */
        fun reset() {
            // readyMessageReceived is not cleared, so after a reset isReady can become true again
            // without another MSG_READY.
            timerStartPending = false
            // Afterwards layout must be confirmed again by MSG_CHECK_LAYOUT, which reruns
            // updateLayout before isReady can return true.
            layoutReady = false
            readyToAnimate = false
            boardShown = false
        }

        val isLayoutReady: Boolean
            get() = layoutReady

        /**
         * Passing false lets the next ready message show the board and call onBoardReady again.
         */
        fun setBoardShown(boardShown: Boolean) {
            this.boardShown = boardShown
        }

        /**
         * Passing false keeps isReady false until a later MSG_CHECK_LAYOUT finds the board ready
         * again; onResume does this after setupGame.
         */
        fun setReadyToAnimate(readyToAnimate: Boolean) {
            this.readyToAnimate = readyToAnimate
        }

        companion object {
            /** Starts the timer once the game is ready.  */
            const val MSG_START_TIMER = 105

            /** Let the hints timer update the selected card  */
            const val MSG_ShowSelected = 103

            /** Signals that the game has started  */
            const val MSG_READY = 104

            /** Timer tick  */
            const val MSG_TIMER_TICK = 102

            /** Checks whether the board has been laid out.  */
            const val MSG_CHECK_LAYOUT = 101
        }
    }

    /**
     * end() moves each running animation to its final values and calls its end listeners. So
     * BaseAnimatorListener bookkeeping, and possibly refreshViews and onAnimationsFinished, runs
     * before the listeners are removed. The final clear also drops animators whose end did not
     * remove them.
     */
    fun clearRunningAnimationsList() {
        // A copy is walked, because each end() removes its animation from runningAnimations.
        for (executing in ArrayList(runningAnimations)) {
            if (executing.isRunning) {
                executing.end()
            }
            executing.removeAllListeners()
        }
        runningAnimations.clear()

        //cancel any pending stuff
        val view = highlightView
        if (view != null) {
            setViewHighlight(view, false)
            highlightView = null
        }
        // Reset directly because an animation that ended without starting a listener may still be
        // counted.
        hasRunningAnimations = false
        isSelectionActive = false
    }

    /**
     * The activity padding dimension becomes the lower bound for verticalStep.
     */
    open fun updateLayout() {
        updateLayoutSizes(resources.getDimensionPixelSize(R.dimen.activity_layout_padding))
    }

    /**
     * With cardViewsCreated false, updatePiles does nothing until a subclass creates the card
     * views again.
     */
    open fun resetFlags() {
        cardViewsCreated = false
    }

    /**
     * Wraps an optional listener and keeps runningAnimations and hasRunningAnimations up to date.
     * When the last tracked animation ends without having been cancelled, it calls refreshViews
     * and then onAnimationsFinished.
     */
    open inner class BaseAnimatorListener(/** local animation listener  */
                                          private val animatorListener: Animator.AnimatorListener?) : Animator.AnimatorListener {
        var isCancelled = false
            private set

        /**
         * Animator.cancel calls onAnimationCancel before onAnimationEnd, so this flag makes the
         * following end skip the refresh.
         */
        override fun onAnimationCancel(animation: Animator) {
            isCancelled = true
            if (animatorListener != null) {
                animatorListener.onAnimationCancel(animation)
            }
        }

        override fun onAnimationEnd(animation: Animator) {
            runningAnimations.remove(animation)
            // After onDetach the wrapped listener is not called either; only the removal above
            // still happens.
            if (callbackListener == null)
                return
            if (animatorListener != null) animatorListener.onAnimationEnd(animation)
            if (runningAnimations.isEmpty()) {
                hasRunningAnimations = false
                if (!isCancelled) {
                    refreshViews()
                    onAnimationsFinished()
                }
            }
        }

        override fun onAnimationRepeat(animation: Animator) {
            if (animatorListener != null) animatorListener.onAnimationRepeat(animation)
        }

        /**
         * Restarting the same animator clears the cancel flag, and the contains check keeps it in
         * the list once. updateControls lets subclasses react to the busy state.
         */
        override fun onAnimationStart(animation: Animator) {
            isCancelled = false
            if (!hasRunningAnimations) hasRunningAnimations = true
            if (!runningAnimations.contains(animation)) runningAnimations.add(animation)
            if (animatorListener != null) animatorListener.onAnimationStart(animation)
            updateControls()
        }

    }

    /**
     * Returns the pile's placeholder when the pile is empty. A position whose faceUp flag is true
     * is looked up in downCards, otherwise in upCards. A missing pile or an index out of range
     * gives null.
     */
    fun getCardForPosition(pos: CardPosition): ImageView? {
        val pile = getPile(pos.pile) ?: return null
        val view: ImageView?
        if (pile.size() == 0) {
            view = pile.placeholder
        } else {
            view = if (pos.faceUp) {
                pile.downCardAt(pos.index)
            } else {
                pile.upCardAt(pos.index)
            }
        }
        return view
    }

    /**
     * Supplies the MSG_READY flag, without which isReady can never become true.
     */
    fun sendReadyMessage() {
        if (gameHandler != null) gameHandler!!.sendEmptyMessage(GameHandler.MSG_READY)
    }

    /** The auto-move setting.  */
    val isAutoMoveEnabled: Boolean
        get() = preferences?.getBoolean(getString(R.string.key_automove_option), false) ?: false

    /**
     * False whenever preferences are not loaded, such as before onAttach or after onDetach.
     */
    fun isRandomTestEnabled(): Boolean {
        val preferences = preferences
        return preferences != null && preferences.getBoolean(getString(R.string.random_test_key), false)
    }

    /**
     * Picks one of three tints: card_filter when selected, focus_filter when the card has window
     * focus, otherwise no filter. Deselecting a focused card therefore leaves the focus tint.
     */
    private fun applyHighlight(card: ImageView, activity: Activity, selected: Boolean) {
        if (selected) {
            card.setColorFilter(ResourcesCompat.getColor(resources, R.color.card_filter, activity.theme))
        } else if (card === activity.currentFocus) {
            card.setColorFilter(ResourcesCompat.getColor(resources, R.color.focus_filter, activity.theme))
        } else {
            card.clearColorFilter()
        }
    }

    /**
     * For a card view, tints that card and every later card in its pile's upCards list, which is
     * the run that moves with it. For example, index 2 in a pile with 5 face-up cards tints
     * indices 2, 3 and 4. Any other ImageView is tinted alone. Nothing happens without an
     * activity.
     */
    fun setViewHighlight(view: ImageView?, selected: Boolean) {
        val activity = activity
        if (view == null) {
            Logcat.error(javaClass.simpleName, "null highlight view. Ignoring...")
            return
        }
        if (activity == null) return
        if (view is CardImageView) {
            val pile = getPile(view.cardPosition.pile) ?: return
            var i = view.cardPosition.index
            val last = pile.upSize()
            while (i < last) {
                val card = getCardView(pile.pileIndex, i)
                if (card != null) {
                    applyHighlight(card, activity, selected)
                }
                ++i
            }
        } else {
            applyHighlight(view, activity, selected)
        }
    }

    /** Places a card at the top of the given pile.  */
    fun placeTopCard(pileId: Int, view: CardImageView, scale: Float) {
        val pile = getPile(pileId)
        if (pile != null) {
            // size counts face-down and face-up cards, so for an empty pile placeCard receives -1.
            placeCard(pileId, view, pile.size() - 1, scale)
        }
    }

    /** Cancels a pending hint: its flash message, its highlight and the selection it holds.  */
    fun dismissHint() {
        // Removing the queued flash first means a pending "off" step cannot run later against a
        // view already cleared here.
        gameHandler?.removeMessages(GameHandler.MSG_ShowSelected)
        highlightView?.let { setViewHighlight(it, false) }
        highlightView = null
        isSelectionActive = false
    }

    /** A tapped card is on its way to the pile the engine chose.  */
    fun onCardAutoMoved() {
        playSwipeSound()
    }

    /** A dragged card is on its way to the pile it was dropped on.  */
    fun onCardDropped() {
        playSwipeSound()
    }

    /** The game is won: applause.  */
    fun onGameCompleted() {
        playCelebrationSound()
    }

    /**
     * elapsedSeconds is kept, so scheduleTimerTick continues counting from the same value.
     */
    fun stopTimer() {
        isTimerRunning = false
        gameHandler?.removeMessages(GameHandler.MSG_TIMER_TICK)
    }

    /** Ends the fireworks; the handler can be attached again.  */
    fun stopFireworks() {
        fireworksHandler?.stop()
        fireworksHandler?.cleanUp()
        isFireworkRunning = false
    }

    /**
     * Clears the hint highlight, stops the fireworks and removes every queued message and callback
     * from both handlers. This includes timer ticks, although isTimerRunning stays as it is. It is
     * reached from onPause through clearAll and from onDestroy.
     */
    fun clearHighlight() {
        //cancel any pending stuff
        val view = highlightView
        if (view != null) {
            setViewHighlight(view, false)
        }
        isSelectionActive = false
        highlightView = null
        if (fireworksHandler != null) {
            fireworksHandler!!.stop()
            fireworksHandler!!.removeCallbacksAndMessages(null)
            fireworksHandler!!.cleanUp()
        }
        gameHandler?.removeCallbacksAndMessages(null)
    }

    /**
     * Looks only in the pile's upCards list; returns null for a missing pile or an index out of
     * range.
     */
    fun getCardView(pileId: Int, index: Int): CardImageView? {
        val stack = getPile(pileId)
        return stack?.upCardAt(index)
    }

    /**
     * Multiplies the scale by scale_step until the truncated pile height fits maxBoardHeight. For
     * example, a pile height of 1200, a limit of 1000 and a step of 0.9 give 1080 and then 972, so
     * the scale is 0.81. The loop can end only when scale_step is below 1.
     */
    fun computeCardScale(upCount: Int, downCount: Int): Float {
        val scaleStep = resources.getFraction(R.fraction.scale_step, 1, 1)
        val pileHeight = pileHeight(upCount, downCount)
        // shrink the cards until the pile fits
        var scale = 1.0f
        while ((pileHeight * scale).toInt() > maxBoardHeight) {
            scale *= scaleStep
        }
        return scale
    }

    /**
     * Returns the height covered by a pile with the given numbers of face-up and face-down cards.
     */
    private fun pileHeight(upCount: Int, downCount: Int): Int {
        val offset: Int
        if (upCount == 0) {
            if (downCount <= 0) {
                return 0
            }
            offset = (downCount - 1) * horizontalStep + marginStart
        } else {
            offset = downCount * horizontalStep + (upCount - 1) * verticalStep + marginStart
        }
        return offset
    }

    /**
     * Returns the space left for piles. Unlike updateLayoutSizes, it only removes the button bar
     * in portrait and never touches the width. For example, root 1920, button bar 120, status bar
     * 60, marginStart 0, marginBottom 40 and verticalPadding 30 give 1920-120-60-0-40-60 = 1640.
     * Returns 0 without a view.
     */
    fun computeBoardHeight(): Int {
        val root = view ?: return 0
        val orientation = root.context.resources.configuration.orientation
        val buttonBar = root.findViewById<View>(R.id.button_bar)
        val statusBar = root.findViewById<View>(R.id.status_bar)
        return ((root.height - (if (orientation == Configuration.ORIENTATION_PORTRAIT) buttonBar.height else 0) - statusBar.height).toFloat()
                - marginStart - marginBottom - verticalPadding * 2).toInt()
    }

    /**
     * Hit test in screen coordinates over the board's children. Among the children containing the
     * point, the one whose top edge is lowest wins, and a later child wins a tie. A hit card is
     * replaced by the top card of its pile, so touching any card in a pile resolves to that pile's
     * top; a tagged ImageView is returned as it is.
     */
    fun findCardAt(x: Int, y: Int): ImageView? {
        if (view == null) {
            return null
        }
        val gameArea: GridLayout = requireView().findViewById(boardId)
        val childCount = gameArea.childCount
        var found: ImageView? = null
        for (i in 0 until childCount) {
            val child = gameArea.getChildAt(i)
            // Only shown cards and tagged ImageViews are hit candidates, and the card being dragged
            // is skipped so it never hits itself.
            if (movingCard != child && child.isShown && (child is CardImageView || child is ImageView && child.tag != null)) {
                getScreenLocation(child, viewLocation)
                if (x >= viewLocation[0] && y >= viewLocation[1] && x < viewLocation[0] + child.width && y < viewLocation[1] + child.height
                        && (found == null || viewLocation[1] >= bestLocation[1])) {
                    found = child as ImageView
                    bestLocation[0] = viewLocation[0]
                    bestLocation[1] = viewLocation[1]
                }
            }
        }
        if (found is CardImageView) {
            found = getPile(found.cardPosition.pile)?.topCard
        }
        return found
    }

    /**
     * Compares the top-left corner of cardView with each candidate's corner. Candidates closer
     * than one width horizontally and one height vertically qualify, and the one at the smallest
     * straight-line distance wins. For example, corners (100,200) and (130,240) with an 80x120
     * child qualify at distance 50. Unlike findCardAt, hidden children are not skipped.
     */
    fun findNearestCard(cardView: View): ImageView? {
        if (view == null) {
            return null
        }
        val gameArea: GridLayout = requireView().findViewById(boardId)
        getScreenLocation(cardView, viewLocation)
        // x and y are copied out because the loop reuses viewLocation for each child.
        val x = viewLocation[0]
        val y = viewLocation[1]
        var closest = Double.POSITIVE_INFINITY
        val childCount = gameArea.childCount
        var found: ImageView? = null
        for (i in 0 until childCount) {
            val child = gameArea.getChildAt(i)
            if (movingCard != child && (child is CardImageView || child is ImageView && child.tag != null)) {
                getScreenLocation(child, viewLocation)
                val distance = sqrt((abs(x - viewLocation[0]) * abs(x - viewLocation[0])
                        + abs(y - viewLocation[1]) * abs(y - viewLocation[1])).toDouble())
                if (abs(x - viewLocation[0]) < child.width && abs(y - viewLocation[1]) < child.height
                        && (found == null || distance < closest)) {
                    found = child as ImageView
                    closest = distance
                }
            }
        }
        if (found is CardImageView) {
            found = getPile(found.cardPosition.pile)?.topCard
        }
        return found
    }

    /**
     * Removing pending ticks first leaves a single tick chain even when called twice. Nothing
     * happens without a handler.
     */
    fun scheduleTimerTick() {
        if (gameHandler == null) return
        gameHandler!!.removeMessages(GameHandler.MSG_TIMER_TICK)
        isTimerRunning = true
        gameHandler!!.sendEmptyMessageDelayed(GameHandler.MSG_TIMER_TICK, resources.getInteger(R.integer.timer_tick_hz).toLong())
    }

    fun updateMoveAndTimeViews() {
        val root = view ?: return
        val movesView = root.findViewById<TextView>(R.id.moves_text)
        val timeView = root.findViewById<TextView>(R.id.time_text)
        // Uses the default locale, so the digits follow the user's settings.
        movesView.text = String.format(Locale.getDefault(), "%d", moveCount)
        // GameTime splits elapsedSeconds into the two fields, and %02d pads each to two digits.
        timeView.text = String.format(Locale.getDefault(), "%02d:%02d",
                GameTime.minutes(elapsedSeconds), GameTime.seconds(elapsedSeconds))
    }

    /**
     * Brings the card views of the given piles in line with the engine: surplus views are
     * recycled, missing ones are added, then every view is positioned and refreshed.
     */
    open fun updatePiles(engine: GameEngine?, pileArray: IntArray) {
        val context = context ?: return
        // Runs only once the handler is ready, an engine and a view exist, and card views have
        // been created; otherwise the board is left untouched.
        if (gameHandler != null && gameHandler!!.isReady() && engine != null && view != null && cardViewsCreated) {
            updateMoveAndTimeViews()
            val freeViews = ArrayList<CardImageView>()
            val gameArea: GridLayout = requireView().findViewById(boardId)
            val position = CardPosition()
            for (pileIndex in pileArray) {
                val pile = getPile(pileIndex) ?: continue
                // Pass 0 sets faceUp true, which the pile keeps in downCards; pass 1 handles
                // upCards. Both lists are compared with the engine's count for that side.
                for (pass in 0 until 2) {
                    position.pile = pileIndex
                    position.index = 0
                    position.faceUp = pass == 0
                    val count = engine.cardCount(position)
                    val viewCount = if (position.faceUp) pile.downSize() else pile.upSize()
                    if (viewCount > count) {
                        val excess = viewCount - count
                        // Surplus views are taken from the end of the list downward. With count 2
                        // and 5 views, j=0,1,2 remove indices 4, 3 and 2. Each view is recycled,
                        // kept in freeViews, and taken off the pile and the board.
                        for (j in 0 until excess) {
                            val card = if (position.faceUp) {
                                pile.downCardAt(count + excess - j - 1)
                            } else {
                                pile.upCardAt(count + excess - j - 1)
                            }
                            if (card != null) {
                                card.recycle()
                                freeViews.add(card)
                                pile.removeCard(card)
                                gameArea.removeView(card)
                            }
                        }
                    }
                }
            }
            // Second sweep: fills shortfalls, reusing freed views last-in first-out before
            // creating new ones. The scale is computed from the sizes before adding.
            for (pileIndex in pileArray) {
                val pile = getPile(pileIndex) ?: continue
                val scale = computeCardScale(pile.upSize(), pile.downSize())
                for (pass in 0 until 2) {
                    position.pile = pileIndex
                    position.index = 0
                    position.faceUp = pass == 0
                    val count = engine.cardCount(position)
                    val viewCount = if (position.faceUp) pile.downSize() else pile.upSize()
                    if (viewCount < count) {
                        val missing = count - viewCount
                        for (j in 0 until missing) {
                            val card: CardImageView
                            if (freeViews.size > 0) {
                                card = freeViews.removeAt(freeViews.size - 1)
                                card.resetState()
                                if (position.faceUp) {
                                    pile.addFaceDownCard(card)
                                } else {
                                    pile.addFaceUpCard(card)
                                }
                            } else if (position.faceUp) {
                                card = pile.createDownCard(context, engine)
                            } else {
                                card = pile.createUpCard(context, engine)
                            }
                            // placeCard receives the new card's index counting face-down cards
                            // first. Adding a third face-up card to a pile with 3 face-down cards
                            // gives 3 + 3 - 1 = 5.
                            placeCard(pileIndex, card, pile.downSize() + (if (position.faceUp) 0 else pile.upSize()) - 1, scale)
                        }
                    }
                }
            }
            // Third sweep: every view is marked covered or uncovered, shown or hidden, stacked on
            // top in list order, given its margins, and redrawn if its engine card changed.
            for (pileIndex in pileArray) {
                val pile = getPile(pileIndex) ?: continue
                val scale = computeCardScale(pile.upSize(), pile.downSize())
                for (pass in 0 until 2) {
                    position.pile = pileIndex
                    position.index = 0
                    position.faceUp = pass == 0
                    val count = engine.cardCount(position)
                    position.index = 0
                    while (position.index < count) {
                        val card = if (position.faceUp) {
                            pile.getDownCardAt(position.index)
                        } else {
                            pile.getUpCardAt(position.index)
                        }
                        card.cardPosition = position
                        if (position.faceUp) {
                            card.cover()
                        } else {
                            card.uncover()
                        }
                        if (isLockedPile(pileIndex)) {
                            card.lock()
                        }
                        // While a new game or restart is pending, all cards are hidden. Tableau
                        // piles show every card. Other piles show only the last card of each list,
                        // because the cards below it are covered.
                        if (callbackListener != null
                                && (callbackListener!!.isNewGamePending() || callbackListener!!.isRestartPending())) {
                            card.visibility = View.INVISIBLE
                        } else if (isTableauPile(pileIndex) || position.index >= count - 1) {
                            if (card.visibility != View.VISIBLE) {
                                card.visibility = View.VISIBLE
                            }
                        } else {
                            card.visibility = View.INVISIBLE
                        }
                        // Translations from earlier animations are cleared so that the margins
                        // alone decide the position.
                        card.translationX = 0.0f
                        card.translationY = 0.0f
                        Utils.bringToFront(card)
                        if (!isLockedPile(pileIndex)) {
                            val params = card.layoutParams as GridLayout.LayoutParams
                            val offset = pile.getCardOffset(position.index, position.faceUp).toFloat()
                            // Every pile except pile 0 gets half a gap on its left. Only tableau
                            // piles other than the last get half a gap on the right, and only
                            // tableau piles get a fanned top margin of marginBottom/2 plus the
                            // scaled card offset.
                            val left = if (pileIndex != 0) horizontalGap / 2 else 0
                            val top = if (isTableauPile(pileIndex)) marginBottom / 2 + (offset * scale).roundToInt() else 0
                            val right = if (isTableauPile(pileIndex) && pileIndex < engine.pileCount() - 1) horizontalGap / 2 else 0
                            if (left != params.leftMargin || right != params.rightMargin
                                    || top != params.topMargin || params.bottomMargin != 0) {
                                params.setMargins(left, top, right, params.bottomMargin)
                                // requestLayout is skipped while a layout pass is already running,
                                // so a layout is not requested from inside layout.
                                if (!ViewCompat.isInLayout(card)) {
                                    card.requestLayout()
                                }
                            }
                        }
                        if (card.needsUpdate(engine)) {
                            card.update(engine)
                        }
                        position.index++
                    }
                }
            }
            updateControls()
        }
    }

    private fun clearAll() {
        clearHighlight()
        clearRunningAnimationsList()
    }

    /**
     * Runs once per readiness from GameHandler. It fills the move and time texts, updates the
     * controls, and deals only if nothing has been dealt yet.
     */
    private fun onBoardReady() {
        updateMoveAndTimeViews()
        updateControls()
        if (!cardsDealt) {
            dealCards()
        }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // The host activity must implement GameActivityCallbackListener; any other host makes this
        // cast throw ClassCastException.
        callbackListener = context as GameActivityCallbackListener
        preferences = PreferenceManager.getDefaultSharedPreferences(context)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        gameHandler = GameHandler(this)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The handler is kept while fireworks run, so a running celebration is not cut off by a
        // rebuilt view; onDestroyView drops it, and a rebuilt view gets a new one.
        if (!isFireworkRunning || fireworksHandler == null) {
            fireworksHandler = FireworksHandler(Looper.getMainLooper())
        }
    }

    /**
     * Restores engine state first. A pending new game or restart is carried out and both flags are
     * cleared. Otherwise, when the board is ready, the piles are synced with the engine or a game
     * is set up without animation. If the handler is not ready yet, the board stays hidden behind
     * the loading screen until GameHandler shows it.
     */
    override fun onResume() {
        super.onResume()
        val gameEngine = getEngine()
        if (gameEngine != null) {
            restoreState()
        }
        if (callbackListener != null) {
            if (callbackListener!!.isNewGamePending() || callbackListener!!.isRestartPending()) {
                restartGame(callbackListener!!.isNewGamePending())
                callbackListener!!.setNewGamePending(false)
                callbackListener!!.setRestartPending(false)
            } else if (gameHandler != null && gameHandler!!.isReady()) {
                if (cardsDealt) {
                    updatePiles(gameEngine, getPileIndices())
                } else {
                    setupGame(false)
                    // Keeps isReady false until the next MSG_CHECK_LAYOUT sees the freshly set-up
                    // board as ready.
                    gameHandler!!.setReadyToAnimate(false)
                }
            }
            if (view != null && gameHandler != null && !gameHandler!!.isReady()) {
                requireView().visibility = View.INVISIBLE
                callbackListener!!.showLoadingScreen()
            }
            if (view != null && !ViewCompat.isInLayout(requireView())) {
                requireView().requestLayout()
            }
        }
    }

    /**
     * Iterates face-down cards first, then face-up ones; the pile's lists are not changed.
     */
    fun removeStackViews(stack: StackedPile) {
        for (card in stack) {
            removeCardView(card)
        }
    }

    /**
     * Order matters: running animations are finished and the handlers emptied (so the timer stops
     * ticking), then the drag selection is dropped, and only then does the subclass hook run.
     */
    override fun onPause() {
        super.onPause()
        clearAll()
        resetCardSelection()
        onGamePaused()
        if (callbackListener != null) {
            callbackListener!!.hideLoadingScreen()
        }
    }

    /** Reset the tap and selection state of this fragment  */
    fun resetCardSelection() {
        // The run is unhighlighted while movingCard is still set.
        setViewHighlight(movingCard, false)
        val card = movingCard
        if (card != null) {
            // A card whose animation is still playing is not lowered.
            if (card.animation != null) {
                if (card.animation.hasEnded()) {
                    // Lowers the card back to the board plane over hint_fade_length.
                    ViewCompat.animate(card).translationZ(0.0f).setDuration(resources.getInteger(R.integer.hint_fade_length).toLong()).setInterpolator(linearInterpolator).start()
                }
            } else {
                ViewCompat.animate(card).translationZ(0.0f).setDuration(resources.getInteger(R.integer.hint_fade_length).toLong()).setInterpolator(linearInterpolator).start()
            }
        }
        // Clearing these three leaves no drag or tap in progress.
        movingCard = null
        selectionCount = 0
        activePointerId = -1
    }

    /**
     * Listener for one animated card. It holds the card, fragment and engine weakly so a long
     * animation does not keep them alive. At start it redraws the card from the engine, shows it
     * and brings it to the front. At end a cancelled card is hidden and a finished one shown,
     * unless the engine no longer has a card for it.
     */
    inner class CardAnimatorListener(v: CardImageView, fragment: GameFragment, engine: GameEngine) : BaseAnimatorListener(null) {
        private val view: WeakReference<CardImageView>
        private val fragment: WeakReference<GameFragment>
        private val engine: WeakReference<GameEngine>
        override fun onAnimationStart(animation: Animator) {
            super.onAnimationStart(animation)
            val view = this.view.get()
            val fragment = this.fragment.get()
            val engine = this.engine.get()
            // handle invalid references sanely
            if (fragment == null || view == null) return
            if (engine != null) view.update(engine)
            view.visibility = View.VISIBLE
            Utils.bringToFront(view)
            Logcat.info(CardAnimatorListener::class.java.simpleName, "Animating card")
        }

        override fun onAnimationEnd(animation: Animator) {
            super.onAnimationEnd(animation)
            val view = this.view.get()
            val engine = this.engine.get()
            if (view == null || engine == null || view.getCard(engine) == null) return
            view.visibility = if (isCancelled) View.INVISIBLE else View.VISIBLE
            Logcat.info(CardAnimatorListener::class.java.simpleName, "Animating card")
        }

        /**
         * Creates a new instance for an animated card.
         *
         * @param v Card to animate.
         */
        init {
            this.view = WeakReference(v)
            this.fragment = WeakReference(fragment)
            this.engine = WeakReference(engine)
        }
    }

    /**
     * Views of one pile in two ordered lists. downCards holds views whose position has faceUp
     * true, and upCards those with faceUp false. Each view's cardPosition index counts within its
     * own list. Iteration and combined indices take downCards first, then upCards, and the
     * placeholder marks the pile's spot when it is empty.
     */
    open inner class StackedPile : Iterable<CardImageView> {
        var placeholder: ImageView? = null
        val pileIndex: Int
        val downCards = LinkedList<CardImageView>()
        val upCards = LinkedList<CardImageView>()
        /**
         * Returns the combined index, counting face-down cards first. With 3 face-down cards, the
         * second face-up card is at 4; -1 if absent.
         */
        fun indexOfCard(view: CardImageView): Int {
            var index = 0
            for (card in this) {
                if (card == view) return index
                index++
            }
            return -1
        }

        /**
         * The list is picked from the card's faceUp flag. Indices of the cards after it are not
         * renumbered.
         */
        fun removeCard(v: CardImageView) {
            if (v.cardPosition.faceUp) downCards.remove(v) else upCards.remove(v)
        }

        fun clear() {
            upCards.clear()
            downCards.clear()
        }

        /**
         * addCard rewrites the card's position to the end of the chosen list.
         */
        fun addFaceDownCard(view: CardImageView) {
            addCard(view, downCards)
        }

        fun addFaceUpCard(view: CardImageView) {
            addCard(view, upCards)
        }

        fun createDownCard(context: Context, gameEngine: GameEngine): CardImageView {
            return createAndAdd(context, gameEngine, downCards)
        }

        fun createUpCard(context: Context, gameEngine: GameEngine): CardImageView {
            return createAndAdd(context, gameEngine, upCards)
        }

        /**
         * Turns all face-up cards of this pile face down.
         */
        fun flipUpToDown(gameEngine: GameEngine) {
            if (upCards.isEmpty()) return
            val position = CardPosition()
            position.faceUp = true
            position.pile = pileIndex

            // Cards keep their order and are appended after the existing face-down cards, each
            // getting the next down index.
            for (card in upCards) {
                position.index = downCards.size
                card.cover()
                card.cardPosition = position
                card.update(gameEngine)
                downCards.add(card)
            }
            upCards.clear()
        }

        /**
         * Animates the cards from subStackRoot upward onto this pile and reports the move when done.
         */
        open fun animateAndAppend(gameEngine: GameEngine, subStackRoot: CardImageView, autoMove: Boolean) {
            if (placeholder == null) return
            // The root's pile and index are captured before the animation, and the end listener
            // passes these values to the engine.
            val position = CardPosition(subStackRoot.cardPosition)
            val pile = getPile(position.pile) ?: return
            // Only auto-moves that the engine reports as revealing turn this pile's face-up cards
            // down once the move is performed.
            val flipPile = autoMove && lastMoveRevealed()
            val listener = object : Animator.AnimatorListener {
                override fun onAnimationEnd(animation: Animator) {
                    val action: GameAction?
                    if (autoMove) {
                        action = gameEngine.nextAction
                        gameEngine.performNextAction()
                        if (flipPile) flipUpToDown(gameEngine)
                    } else {
                        gameEngine.tryMove(position.index, position.pile, pileIndex)
                        action = gameEngine.nextAction
                    }
                    onCardMoved(position.pile, position.index, pileIndex, action)
                    // The win check runs once the engine holds the move.
                    recordWin()
                }

                override fun onAnimationStart(animation: Animator) {
                    // For non-tableau source piles, updatePiles shows only the top card, so the
                    // card under the moving run is made visible as the move starts.
                    if (!isTableauPile(pile.pileIndex)) {
                        var index = position.index
                        if (index > 0) {
                            index--
                            val card = pile.upCardAt(index)
                            if (card != null) {
                                card.visibility = View.VISIBLE
                            }
                        }
                    }
                }

                override fun onAnimationCancel(animation: Animator) {}

                override fun onAnimationRepeat(animation: Animator) {}
            }
            val animatorListener = BaseAnimatorListener(listener)
            // scale/newScale are the source pile before and after losing the run, and
            // fromScale/toScale this pile before and after gaining it. Moving 3 cards from index 2
            // of a 5-card face-up run onto 4 face-up cards gives toScale for 7 face-up cards.
            val scale = computeCardScale(pile.upSize(), pile.downSize())
            val newScale = computeCardScale(if (position.faceUp) pile.upSize() else position.index,
                    if (position.faceUp) position.index else pile.downSize())
            val fromScale = computeCardScale(upSize(), downSize())
            val toScale = computeCardScale(upSize() + (if (position.faceUp) pile.downSize() else pile.upSize()) - position.index,
                    downSize())
            val animatorSet = AnimatorSet()
            val animatorSets = ArrayList<Animator>(3)
            // Combined start index: a root in downCards is at its own index, and a root in upCards
            // is at downSize plus its index.
            val animatedCards = pile.iteratorFrom(if (position.faceUp) position.index else pile.downSize() + position.index)
            val top = topCard
            val target: ImageView?
            val targetPosition: CardPosition
            if (top == null) {
                target = placeholder
                targetPosition = CardPosition(pileIndex, 0, false)
            } else {
                target = top
                // The run's first card takes the slot after the top card, as its move below ends.
                targetPosition = CardPosition(pileIndex, upSize(), false)
            }
            getScreenLocation(subStackRoot, viewLocation)
            getScreenLocation(target!!, bestLocation)

            // Each pile is restretched only when its scale changes by more than 1e-6.
            if (abs(fromScale - toScale) > 1e-6) {
                animateStretch(toScale, null)
            }
            if (abs(scale - newScale) > 1e-6) {
                pile.animateStretch(newScale, null)
            }
            var i = 0
            while (animatedCards.hasNext()) {
                val card = animatedCards.next()
                val move = AnimatorSet()
                if (isLockedPile(pileIndex)) card.lock()
                Utils.bringToFront(card)
                // Each card moves to the placeholder's x and to the y of slot upSize()+i at the
                // new scale, plus (horizontalStep - verticalStep) * toScale when the pile will
                // flip. With 2 face-down and 4 face-up cards, steps 20 and 50 and scale 1, card
                // i=1 goes to offset 5*50 + 2*20 = 290.
                val builder = move.play(ObjectAnimator.ofFloat(card, View.X, placeholder!!.x))
                        .with(ObjectAnimator.ofFloat(card, View.Y,
                                placeholder!!.y + getCardOffset(upSize() + i, false) * toScale
                                        + if (flipPile) (horizontalStep - verticalStep) * toScale else 0.0f))
                move.interpolator = slowInterpolator
                move.duration = resources.getInteger(R.integer.card_move_length).toLong()
                val flipUp = isTableauPile(pileIndex)
                val cardIndex = i
                // When each card lands, its top margin is set to the final slot (tableau targets
                // only) and its translation is cleared, so layout holds the position the animation
                // reached.
                move.addListener(BaseAnimatorListener(object : AnimatorListenerAdapter() {
                    override fun onAnimationEnd(animation: Animator) {
                        super.onAnimationEnd(animation)
                        val params = card.layoutParams as ViewGroup.MarginLayoutParams
                        var topMargin = 0
                        if (flipUp) {
                            topMargin = (toScale * getCardOffset(targetPosition.index + cardIndex, false)).roundToInt() + marginBottom / 2
                        }
                        params.topMargin = topMargin
                        card.translationX = 0.0f
                        card.translationY = 0.0f
                        if (!ViewCompat.isInLayout(card)) {
                            card.requestLayout()
                        }
                    }
                }))
                // The card's elevation returns to 0 while it moves.
                builder.with(ObjectAnimator.ofFloat(card, View.TRANSLATION_Z, 0.0f))
                animatorSets.add(move)
                i++
            }
            // The engine update and onCardMoved live on the outer set, so they run once after all
            // cards have landed.
            animatorSet.addListener(animatorListener)
            animatorSet.playTogether(animatorSets)
            animatorSet.start()
        }

        /**
         * Restretches every card of the pile, with no stop card.
         */
        fun animateStretch(scale: Float, listener: BaseAnimatorListener?) {
            animateMarginStretch(scale, null, listener)
        }

        /**
         * Moves the cards from the given face-up index upward by the offset between
         * the given screen position and that card's location.
         */
        fun animateMove(cardIndex: Int, position: IntArray, listener: BaseAnimatorListener?) {
            // The run starts at the combined index of face-up card cardIndex and includes every
            // card above it.
            val iToMove = iteratorFrom(downSize() + cardIndex)

            val animatorSet = AnimatorSet()
            val animatorSets = ArrayList<Animator>(3)
            val card = getUpCardAt(cardIndex)
            // The root's screen location is read once; each later card aims deltaY lower, which
            // grows by verticalStep * scale per card so the run keeps its spacing.
            getScreenLocation(card, viewLocation)
            val scale = computeCardScale(upSize(), downSize())
            var deltaY = 0.0f
            while (iToMove.hasNext()) {
                val cardAnimation = AnimatorSet()
                val c: CardImageView = iToMove.next()
                Utils.bringToFront(c)
                val builder = cardAnimation.play(ObjectAnimator.ofFloat(c,
                        View.TRANSLATION_X, c.translationX + (position[0] - viewLocation[0]))).with(
                        ObjectAnimator.ofFloat(c,
                                View.TRANSLATION_Y,
                                c.translationY,
                                c.translationY + position[1]
                                        - (viewLocation[1] + deltaY)))
                cardAnimation.interpolator = slowInterpolator
                cardAnimation.duration = resources.getInteger(R.integer.card_move_length).toLong()
                builder.with(ObjectAnimator.ofFloat(c, View.TRANSLATION_Z, 0.0f))
                animatorSets.add(cardAnimation)
                deltaY += verticalStep * scale
            }
            animatorSet.addListener(listener)
            animatorSet.playTogether(animatorSets)
            animatorSet.start()
        }

        /**
         * Animates each card's y to the placeholder's y plus its scaled offset, stopping before
         * end when one is given. At the end, each card's top margin is set to the same place and
         * its translation cleared, so layout matches the animation.
         */
        fun animateMarginStretch(scale: Float, end: CardImageView?, listener: BaseAnimatorListener?) {
            if (placeholder == null) return
            val animatorSet = AnimatorSet()
            val animatorSets = ArrayList<Animator>(3)
            val endIter = iterator()
            val placeYStretch = placeholder!!.y
            while (endIter.hasNext()) {
                val animation = AnimatorSet()
                val current = endIter.next()
                if (end != null && current == end) {
                    break
                }
                val pos = current.cardPosition
                val upCard = isTableauPile(pos.pile)
                val deltaCardY = getCardOffset(pos.index, pos.faceUp)
                animation.play(ObjectAnimator.ofFloat(current,
                        View.Y, deltaCardY * scale + placeYStretch))
                animation.addListener(BaseAnimatorListener(object : AnimatorListenerAdapter() {
                    override fun onAnimationEnd(animation: Animator) {
                        super.onAnimationEnd(animation)
                        val params = current.layoutParams as ViewGroup.MarginLayoutParams
                        params.topMargin = if (upCard) marginBottom / 2 + (scale * deltaCardY).roundToInt() else 0
                        if (!ViewCompat.isInLayout(current)) {
                            current.requestLayout()
                        }
                        current.translationX = 0.0f
                        current.translationY = 0.0f
                    }
                }))
                animation.interpolator = slowInterpolator
                animation.duration = resources.getInteger(R.integer.card_move_length).toLong()
                animatorSets.add(animation)
            }
            if (listener != null) {
                animatorSet.addListener(listener)
            }
            animatorSet.playTogether(animatorSets)
            animatorSet.start()
        }

        /** Splits off the face-up cards from the given index and removes their views from the board.  */
        open fun detach(gameEngine: GameEngine, rootView: View, index: Int): StackedPile? {
            val gameArea: GridLayout = rootView.findViewById(boardId)
            // With no placeholder, splitAt gives null, and no view is removed.
            val pile = splitAt(gameEngine, index) ?: return null
            for (card in pile) {
                gameArea.removeView(card)
            }
            return pile
        }

        /** Returns the card at the given index, counting face-down cards first.  */
        fun cardAt(index: Int): CardImageView {
            // With 3 face-down cards, index 4 reads upCards[1]; past the end, the LinkedList get
            // throws IndexOutOfBoundsException.
            val downSize = downCards.size
            return if (index >= downSize) {
                upCards[index - downSize]
            } else {
                downCards[index]
            }
        }

        fun hideAll() {
            for (card in this) {
                card.visibility = View.INVISIBLE
            }
        }

        /**
         * Creates an empty pile tied to its placeholder.
         */
        constructor(placeholder: ImageView, pileIndex: Int) {
            this.placeholder = placeholder
            this.pileIndex = pileIndex
        }

        /**
         * All given cards go to upCards, and their positions are rewritten to this pile with
         * indices 0..n-1 and faceUp false.
         */
        constructor(collection: Collection<CardImageView>, placeholder: ImageView, pileIndex: Int) {
            upCards.addAll(collection)
            this.placeholder = placeholder
            this.pileIndex = pileIndex
            for ((index, card) in collection.withIndex()) {
                val cardPosition = card.cardPosition
                cardPosition.pile = pileIndex
                cardPosition.index = index
                cardPosition.faceUp = false
            }
        }

        private fun addCard(view: CardImageView, list: LinkedList<CardImageView>) {
            val cardPosition = view.cardPosition
            cardPosition.pile = pileIndex
            val flipState = list === downCards
            cardPosition.faceUp = flipState
            cardPosition.index = if (flipState) downCards.size else upCards.size
            list.add(view)
        }

        /**
         * Later cards in the list keep their old indices; only the inserted card's position is
         * set.
         */
        private fun insertCard(card: CardImageView, index: Int, list: LinkedList<CardImageView>) {
            val cardPosition = card.cardPosition
            cardPosition.pile = pileIndex
            cardPosition.index = index
            cardPosition.faceUp = list === downCards
            list.add(index, card)
        }

        /**
         * The new view is built at the end of the chosen list, covered if it goes to downCards,
         * given the shared touch listener and drawn from the engine.
         */
        private fun createAndAdd(context: Context, engine: GameEngine, list: LinkedList<CardImageView>): CardImageView {
            val flipUpDown = list === downCards
            val position = CardPosition(pileIndex, if (flipUpDown) downCards.size else upCards.size, flipUpDown)
            val card = CardImageView(context, position)
            card.setOnTouchListener(touchListener)
            card.cardPosition = position
            if (flipUpDown) card.cover() else card.uncover()
            card.update(engine)
            list.add(card)
            return card
        }

        /**
         * Returns null and adds nothing when the engine has no card for that position.
         */
        private fun createCardAt(context: Context, engine: GameEngine, index: Int, list: LinkedList<CardImageView>): CardImageView? {
            var card: CardImageView? = CardImageView(context, CardPosition(pileIndex, index, list === downCards))
            if (card!!.getCard(engine) == null) {
                card = null
            } else {
                insertCard(card, index, list)
            }
            return card
        }

        /** Splits the pile at the specified index and transfers face-up cards [index,size)  */
        private fun splitAt(engine: GameEngine, index: Int): StackedPile? {
            if (placeholder == null) return null
            // index must lie in 0..upSize; index equal to upSize gives an empty new pile. The
            // moved views stay on the board; detach removes them.
            val dupe = LinkedList(upCards.subList(index, upCards.size))
            val newPile = StackedPile(dupe, placeholder!!, pileIndex)
            upCards.removeAll(dupe)

            // Flip top card if necessary
            if (upCards.isEmpty() && !downCards.isEmpty()) {
                // With no face-up cards left, topCard is the last face-down card; it is uncovered
                // and moved to upCards at index 0.
                val top = topCard
                if (top != null) {
                    val position = CardPosition(pileIndex, 0, false)
                    top.uncover()
                    top.cardPosition = position
                    top.update(engine)
                    downCards.remove(top)
                    upCards.add(top)
                } else {
                    Log.e("detach", "Revealed view should not be null!")
                }
            }
            return newPile
        }

        /**
         * Bottom card of the pile: the first face-down card, else the first face-up card, or null
         * when empty.
         */
        val firstCard: CardImageView?
            get() {
                return if (downCards.isEmpty()) {
                    if (upCards.isEmpty()) return null
                    upCards.first
                } else downCards.first
            }

        /**
         * Top card of the pile: the last face-up card, else the last face-down card, or null when
         * empty.
         */
        val topCard: CardImageView?
            get() {
                return if (upCards.isEmpty()) {
                    if (downCards.isEmpty()) return null
                    downCards.last
                } else upCards.last
            }

        fun downSize(): Int {
            return downCards.size
        }

        fun upSize(): Int {
            return upCards.size
        }

        /**
         * Out-of-range indices give null instead of an exception.
         */
        fun downCardAt(index: Int): CardImageView? {
            return try {
                downCards[index]
            } catch (e: IndexOutOfBoundsException) {
                null
            }
        }

        fun upCardAt(index: Int): CardImageView? {
            return try {
                upCards[index]
            } catch (e: IndexOutOfBoundsException) {
                null
            }
        }

        /**
         * Unlike upCardAt, this throws IndexOutOfBoundsException on a bad index; updatePiles
         * relies on its counts matching the lists.
         */
        fun getUpCardAt(index: Int): CardImageView {
            return upCards[index]
        }

        fun getDownCardAt(index: Int): CardImageView {
            return downCards[index]
        }

        fun addUpCard(context: Context, gameEngine: GameEngine, index: Int): CardImageView? {
            return createCardAt(context, gameEngine, index, upCards)
        }

        fun iteratorFrom(index: Int): Iterator<CardImageView> {
            return StackedPileIterator(index)
        }

        override fun iterator(): Iterator<CardImageView> {
            return StackedPileIterator()
        }

        /**
         * Iterates starting from the given index, face-down cards first.
         *
         * @param startAt Index of card to start from.
         */
        inner class StackedPileIterator(startAt: Int = 0) : Iterator<CardImageView> {
            private val downIterator: Iterator<CardImageView>
            private val upIterator: Iterator<CardImageView>

            init {
                val downSize = downCards.size
                val upSize = upCards.size
                // The start is split across both lists. With 3 face-down and 4 face-up cards,
                // startAt 5 leaves the down iterator at its end and starts the up iterator at 2;
                // startAt 1 starts down at 1 and up at 0.
                downIterator = downCards.listIterator(startAt.coerceAtMost(downSize))
                upIterator = upCards.listIterator(0.coerceAtLeast(startAt - downSize).coerceAtMost(upSize))
            }

            override operator fun hasNext(): Boolean {
                return downIterator.hasNext() || upIterator.hasNext()
            }

            override operator fun next(): CardImageView {
                return if (downIterator.hasNext()) downIterator.next() else upIterator.next()
            }
        }

        /**
         * Vertical offset of a card inside a fanned pile. A card with faceUp true sits at index *
         * horizontalStep. Other cards sit below all face-down cards: with 2 face-down cards, steps
         * 20 and 50, index 3 gives 40 + 150 = 190. Non-tableau piles stack at 0.
         */
        fun getCardOffset(index: Int, faceUp: Boolean): Int {
            val offset: Int
            if (isTableauPile(pileIndex)) {
                if (faceUp) {
                    offset = index * horizontalStep
                } else {
                    val downOffset = downSize() * horizontalStep
                    offset = index * verticalStep + downOffset
                }
            } else {
                offset = 0
            }
            return offset
        }

        fun size(): Int {
            return downCards.size + upCards.size
        }

        val isEmpty: Boolean
            get() = upCards.isEmpty() && downCards.isEmpty()

        /** Brings this pile's card views in line with the engine.  */
        fun refresh() {
            updatePiles(getEngine(), intArrayOf(pileIndex))
        }

        /** Returns true while the placeholder or any card has not been laid out yet.  */
        fun needsLayout(): Boolean {
            val placeholder = placeholder
            if (placeholder != null && ViewCompat.isLaidOut(placeholder)) {
                for (card in this) {
                    if (!ViewCompat.isLaidOut(card)) return true
                }
                return false
            }
            return true
        }
    }

    /**
     * Does nothing once the fragment has no view.
     */
    fun removeCardView(v: CardImageView) {
        if (view == null) return
        val gameArea: GridLayout = requireView().findViewById(boardId)
        gameArea.removeView(v)
    }

    /**
     * resetFlags runs first so updatePiles refuses to touch the old views. The layout listener and
     * button click listeners are unhooked, and the fireworks are stopped and dropped. The game
     * handler is reset and emptied, so a new view must pass the layout and board checks again.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        resetFlags()
        val root = view
        if (root != null) {
            root.viewTreeObserver.removeOnGlobalLayoutListener(layoutListener)
            val undoButton = root.findViewById<Button>(R.id.btn_undo)
            val helpButton = root.findViewById<Button>(R.id.btn_help)
            val restartButton = root.findViewById<Button>(R.id.btn_restart)
            val newButton = root.findViewById<Button>(R.id.btn_new_game)
            val aboutButton = root.findViewById<Button>(R.id.btn_about)
            // Dissociate buttons from their click listeners
            undoButton.setOnClickListener(null)
            helpButton.setOnClickListener(null)
            restartButton.setOnClickListener(null)
            newButton.setOnClickListener(null)
            aboutButton.setOnClickListener(null)
        }

        // Celebration over
        if (fireworksHandler != null) {
            fireworksHandler!!.stop()
            fireworksHandler!!.cleanUp()
        }
        if (gameHandler != null) {
            gameHandler!!.reset()
            gameHandler!!.removeCallbacksAndMessages(null)
        }
        fireworksHandler = null
        animatorSet = null
    }

    /**
     * Drops the remaining listeners. clearHighlight also empties the game handler, which outlives
     * the view until here.
     */
    override fun onDestroy() {
        super.onDestroy()
        layoutListener = null
        touchListener = null
        defaultAnimatorListener = null
        clearHighlight()
    }

    /**
     * Without the host listener, BaseAnimatorListener ends no longer call refreshViews or the
     * wrapped listeners.
     */
    override fun onDetach() {
        super.onDetach()
        callbackListener = null
        preferences = null
    }

    companion object {
        /**
         * Fills outLocation with the view's top-left corner in screen pixels, the frame used by
         * findCardAt and the animation targets.
         */
        fun getScreenLocation(v: View, outLocation: IntArray) {
            v.getLocationOnScreen(outLocation)
        }

        /** Writes the view's position in the frame of the board that holds it.  */
        fun getLocationInBoard(v: View, outLocation: IntArray) {
            // left and top are relative to the parent and do not include translation, so an
            // animating card reports its layout slot.
            outLocation[0] = v.left
            outLocation[1] = v.top
        }
    }
}
