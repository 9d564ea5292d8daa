/*
 * Runs a repeating fireworks show over a parent view. initialize() builds four particle effects,
 * each on its own small invisible view, and parks each with one reload task in the idle and reload
 * deques. start() sets the state to running and calls run(). Each run() takes one task and its
 * manager, places the view at a random point, tints it, fires it, plays a sound and posts the task
 * after a random delay. That task cancels the effect, returns the manager and itself to the deques
 * and, while still running, posts this handler to launch the next one; the deques, count and state
 * are all guarded by one lock.
 */
package me.zalbevex.solitaire

import android.graphics.Color
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.view.animation.DecelerateInterpolator
import android.view.animation.Interpolator
import androidx.core.content.res.ResourcesCompat
import androidx.core.view.ViewCompat
import particles.ParticleSystem
import java.lang.ref.WeakReference
import java.util.ArrayDeque
import java.util.ArrayList
import java.util.Locale
import java.util.Random
import me.zalbevex.gameutils.Logcat

/**
 * A Handler that takes care of animations for a few fireworks.
 *
 * To Initialize call:
 * fireworksHandler?.initialize(binding.list)
 * To Clean up:
 * fireworksHandler?.cleanUp()
 */
class FireworksHandler(looper: Looper) : Handler(looper), Runnable {

    /**
     * Owns one particle effect and the 10 by 10 view it bursts from; the view stays in the parent,
     * invisible, for the manager's life, and after cleanUp() every call has no effect.
     */
    private class FireworksManager constructor(parentView: ViewGroup, particleDrawableId: Int) {

        var view: View? = null
            private set
        private var disposed = false
        private var particleSystem: ParticleSystem? = null
        /**
         * Multiplies the drawable's colours by one colour; white, the start value, leaves them
         * unchanged until setColor() replaces it.
         */
        private var colorFilter: PorterDuffColorFilter? = null
        private var paint: Paint? = null


        init {
            val particleView: View
            val particlePaint: Paint
            val context = parentView.context
            particleView = View(context)
            particlePaint = Paint()
            view = View(context)
            particleView.visibility = View.INVISIBLE
            particleView.top = 0
            particleView.left = 0
            // The 12 here is the same number startAnimation() passes to oneShot(); particles fade
            // over 1250 ms with the gentler interpolator.
            particleSystem = ParticleSystem(
                    parentView, 12,
                    ResourcesCompat.getDrawable(context.resources, particleDrawableId, context.theme), 1300L)
                    .setSpeedRange(0.0f, 0.7f)
                    .setScaleRange(0.2f, 0.7f)
                    .setFadeOut(1250, slowInterpolator)
                    .setAlphaRange(0.3f, 1.0f)
            colorFilter = PorterDuffColorFilter(Color.WHITE, PorterDuff.Mode.MULTIPLY)
            particlePaint.colorFilter = colorFilter
            parentView.addView(particleView)
            // The layout params are set after addView(), which gives the view its parent's
            // defaults; the width then copies the height.
            particleView.layoutParams.height = 10
            particleView.layoutParams.width = particleView.layoutParams.height
            view = particleView
            paint = particlePaint
        }

        fun cleanUp() {
            Logcat.error(FireworksManager::class.java.simpleName, "Cleaning up Fireworks Manager")
            particleSystem?.dispose()
            paint = null
            colorFilter = null
            particleSystem = null
            view = null
            disposed = true
        }

        fun startAnimation() {
            view?.let { v -> particleSystem?.oneShot(v, 12, fastInterpolator) }
        }

        /**
         * Builds a new filter and hands the paint to the effect again so the tint takes hold; for
         * example (255, 0, 0) keeps only the drawable's red channel.
         */
        fun setColor(r: Int, g: Int, b: Int) {
            colorFilter = PorterDuffColorFilter(Color.rgb(r, g, b), PorterDuff.Mode.MULTIPLY)
            paint?.colorFilter = colorFilter
            particleSystem?.setPaint(paint)
        }

        fun cancelAnimation() {
            particleSystem?.cancel()
        }

        companion object {
            /**
             * A larger DecelerateInterpolator factor brakes harder: 0.6 eases the fade gently, 1.5
             * makes the burst shoot out and stop quickly.
             */
            private val slowInterpolator: Interpolator = DecelerateInterpolator(0.6f)
            private val fastInterpolator: Interpolator = DecelerateInterpolator(1.5f)
        }
    }

    /**
     * Ends one firework and queues the next. Both references are weak, so a pending post keeps
     * neither the handler nor a manager alive; if either is gone, run() does nothing.
     */
    private class FireworksReloadRunnable constructor(handler: FireworksHandler,
                                                      manager: FireworksManager) : Runnable {
        val managerRef: WeakReference<FireworksManager>
        private val handlerRef: WeakReference<FireworksHandler>

        init {
            handlerRef = WeakReference(handler)
            managerRef = WeakReference(manager)
        }

        override fun run() {
            val handler = handlerRef.get()
            val manager = managerRef.get()
            if (handler == null || manager == null) {
                return
            }
            manager.cancelAnimation()
            synchronized(handler.lock) {
                handler.releaseManager(manager)
                // The task goes back to the head of the reload deque, so the next run() pops it
                // again. The handler is posted only while running, so stop() ends the show after
                // the current firework; after cleanUp() nothing is queued or posted.
                handler.scheduleReload(this)
                if (handler.state == STATE_RUNNING) {
                    handler.post(handler)
                }

            }
        }
    }

    private var activeCount: Int = 0
    private val lock: Any = Any()
    private val random: Random = Random()
    private val idleManagers: ArrayDeque<FireworksManager> = ArrayDeque(4)
    private val reloadTasks: ArrayDeque<FireworksReloadRunnable> = ArrayDeque(4)
    private val activeManagers: ArrayDeque<FireworksManager> = ArrayDeque()
    /**
     * The constants are ordered so that state > STATE_NOT_INITIALIZED means stopped or running.
     */
    private var state: Int = STATE_NOT_INITIALIZED

    init {
        synchronized(lock) { state = STATE_NOT_INITIALIZED }
    }

    /**
     * Decrements activeCount only when the manager was active; the manager returns to the idle
     * deque only while stopped or running.
     */
    private fun releaseManager(manager: FireworksManager) {
        Logcat.error(FireworksHandler::class.java.simpleName, "Releasing resources")
        synchronized(lock) {
            if (activeManagers.contains(manager)) {
                activeManagers.remove(manager)
                --activeCount
            }
            if (state > STATE_NOT_INITIALIZED) idleManagers.push(manager)
        }
    }

    private fun scheduleReload(reloadRunnable: FireworksReloadRunnable) {
        Logcat.error(FireworksHandler::class.java.simpleName, "Scheduling reload")
        synchronized(lock) {
            if (state > STATE_NOT_INITIALIZED) reloadTasks.push(reloadRunnable)
            removeCallbacks(reloadRunnable)
        }
    }

    fun cleanUp() {
        Logcat.error(FireworksHandler::class.java.simpleName, "Cleaning up")
        stop()
        synchronized(lock) {
            for (idleManager in idleManagers) {
                idleManager.cleanUp()
            }
            for (activeManager in activeManagers) {
                activeManager.cleanUp()
            }
            // Copied first because releaseManager() removes entries from activeManagers while this
            // loop walks it; the state is stopped here, so they land in idleManagers, cleared just
            // below.
            val managersToRelease = ArrayList(activeManagers)
            for (manager in managersToRelease) {
                releaseManager(manager)
            }
            idleManagers.clear()
            activeManagers.clear()
            reloadTasks.clear()
            managersToRelease.clear()
            // Below STATE_NOT_INITIALIZED, so initialize() may run again.
            state = STATE_CLEANED_UP
            activeCount = 0
        }
    }

    /**
     * Must come before start(); a repeat call while stopped or running only logs. Managers add
     * views to parentView, so this belongs on that view's UI thread.
     */
    fun initialize(parentView: ViewGroup) {
        val numFireworks = 4
        Logcat.error(FireworksHandler::class.java.simpleName,
                String.format(Locale.getDefault(),
                        "Initializing FireworksHandler with %d ParticleSystems", numFireworks))
        synchronized(lock) {
            if (state > STATE_NOT_INITIALIZED) {
                Logcat.error(FireworksHandler::class.java.simpleName, "Already initialized!")
                return
            }
        }
        for (i in 0 until numFireworks) {
            val manager: FireworksManager
            var resId = 0
            // i % 4 is just i here, so each drawable gets exactly one manager.
            when (i % numFireworks) {
                0 -> resId = R.drawable.firework
                1 -> resId = R.drawable.snowflakes
                2 -> resId = R.drawable.butterflies
                3 -> resId = R.drawable.hearts
                else -> {
                }
            }
            manager = FireworksManager(parentView, resId)
            synchronized(lock) {
                idleManagers.push(manager)
                reloadTasks.push(FireworksReloadRunnable(this, manager))
            }
        }
        synchronized(lock) { state = STATE_STOPPED }
    }

    /**
     * Only the stopped state moves to running; the first firework launches at once, later ones
     * through the reload tasks.
     */
    fun start() {
        Logcat.error(FireworksHandler::class.java.simpleName, "Starting fireworks")
        synchronized(lock) {
            when (state) {
                STATE_RUNNING -> {
                    Logcat.warning(FireworksHandler::class.java.simpleName, "Already running!")
                    return
                }
                STATE_STOPPED -> state = STATE_RUNNING
                else -> {
                    Logcat.warning(FireworksHandler::class.java.simpleName, "Not initialized yet!")
                    return
                }
            }
        }
        run()
    }

    fun stop() {
        Logcat.error(FireworksHandler::class.java.simpleName, "Stopping fireworks")
        synchronized(lock) {
            state = STATE_STOPPED
        }
    }

    override fun run() {
        val initialDelay = 750.0
        // The factor 1 + gaussian is clamped to 0..2, so delays span 750 to 2250 ms: gaussian 0
        // gives 750 + 1 * 750 = 1500, gaussian -1.4 gives 750, gaussian 2 gives 2250.
        val delay = (initialDelay + (1 + random.nextGaussian()).coerceIn(0.0, 2.0) * initialDelay).toLong()
        synchronized(lock) {
            if (activeCount >= 4 || idleManagers.isEmpty() || state != STATE_RUNNING) return
            val task: FireworksReloadRunnable
            val manager: FireworksManager
            task = reloadTasks.pop()
            // If the manager was collected, the task goes back and nothing launches.
            manager = task.managerRef.get() ?: run { reloadTasks.push(task); return }
            idleManagers.remove(manager)
            val particleView = manager.view ?: return
            ++activeCount
            activeManagers.push(manager)
            val context = particleView.context
            Logcat.info(FireworksHandler::class.java.simpleName,
                            String.format(Locale.ENGLISH, "viewTop: %d", particleView.top))
            Logcat.info(FireworksHandler::class.java.simpleName,
                            String.format(Locale.ENGLISH, "viewLeft: %d", particleView.left))
            // The view's place comes only from its left and top margins, a random point on the
            // display: width 1080 and nextFloat 0.25 give a left margin of 270 px.
            val p = particleView.layoutParams as ViewGroup.MarginLayoutParams
            val metrics = context.resources.displayMetrics
            p.setMargins((metrics.widthPixels * random.nextFloat()).toInt(),
                    (metrics.heightPixels * random.nextFloat()).toInt(), 0,0)
            if (!ViewCompat.isLaidOut(particleView)) {
                particleView.requestLayout()
            }
            manager.setColor(random.nextInt(255),
                    random.nextInt(255), random.nextInt(255))
            manager.startAnimation()
            val application = context.applicationContext as SolitaireApplication?
            application?.playSound(application.explodeSoundId,
                    0.6f, 0.6f, 0, 0, 0.5f + random.nextFloat())
            // After the delay the task ends this firework and triggers the next.
            postDelayed(task, delay)
        }

    }

    companion object {
        private const val STATE_CLEANED_UP = -1
        private const val STATE_NOT_INITIALIZED = 0
        private const val STATE_STOPPED = 1
        private const val STATE_RUNNING = 2
    }
}
