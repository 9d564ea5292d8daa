package me.zalbevex.solitaire

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.media.AudioAttributes
import android.media.SoundPool
import android.net.Uri
import android.os.Bundle
import android.widget.Toast
import androidx.preference.PreferenceManager
import java.lang.ref.WeakReference
import java.util.Locale
import kotlin.concurrent.thread
import me.zalbevex.gameutils.AnalyticsManager
import me.zalbevex.gameutils.Logcat
import com.google.gson.JsonObject

/**
 * Base class for Application.
 */
class SolitaireApplication : android.app.Application() {

    /**
     * Returns defaultValue when the key is absent or the lookup throws NullPointerException.
     * Otherwise the value is clamped into [min, max]. With min 1 and max 10: 15 gives 10, -3 gives
     * 1, 7 stays 7. If min exceeds max, min is returned.
     */
    private fun readIntSetting(
        settings: JsonObject,
        key: String,
        min: Int,
        max: Int,
        defaultValue: Int
    ): Int {
        var result: Int = defaultValue
        try {
            if (settings.has(key)) {
                val providedValue = settings.get(key).asInt
                result = min.coerceAtLeast(max.coerceAtMost(providedValue))
            }
        } catch (exception: NullPointerException) {
            // Keeps the default value.
        }
        return result
    }

    /**
     * Same rules as readIntSetting, with Long bounds and values.
     */
    private fun readLongSetting(
        settings: JsonObject,
        key: String,
        min: Long,
        max: Long,
        defaultValue: Long
    ): Long {
        var result: Long = defaultValue
        try {
            if (settings.has(key)) {
                val providedValue = settings.get(key).asLong
                result = min.coerceAtLeast(max.coerceAtMost(providedValue))
            }
        } catch (exception: NullPointerException) {
            // Keeps the default value.
        }
        return result
    }

    /**
     * Utility class for loading and playing sounds.
     */
    class SoundManager(context: Context, listener: OnSoundLoadListener?) {

        companion object {
            /**
             * Each list is [raw resource id, load priority], passed to SoundPool.load as its resId
             * and priority.
             */
            private val soundParams: HashMap<String, ArrayList<Int>> =
                hashMapOf(
                    Pair(
                        "explode",
                        arrayListOf(R.raw.explosion, 2)
                    ),
                    Pair(
                        "swipe",
                        arrayListOf(R.raw.chops, 1)
                    ),
                    Pair(
                        "deal",
                        arrayListOf(R.raw.flipcard, 1)
                    ),
                    Pair(
                        "applause",
                        arrayListOf(R.raw.cheer, 1)
                    ),
                )
            /**
             * Loading counts as finished only when this many distinct samples have loaded
             * successfully.
             */
            private val sampleCount: Int = soundParams.size
        }

        /**
         * Describes the current state of the sound pool: 0 uninitialized, 1 loading, 2 ready.
         */
        @kotlin.annotation.Retention(AnnotationRetention.RUNTIME)
        annotation class SoundState {
            companion object
        }

        /**
         * Allow invoking objects to make sure that samples have loaded before calls are made to play them.
         */
        interface OnSoundLoadListener {
            /**
             * Called when the sound pool has loaded all samples and is ready to play.
             */
            fun onLoadingFinished()

            /**
             * Called when a sample could not be loaded, or when a load completes while uninitialized.
             *
             * @param sampleId The sample id.
             * @param status   0 for success, or a non-zero error code.
             */
            fun onSampleLoaded(sampleId: Int, status: Int)
        }

        /**
         * Callback to be used to update the soundIds map when samples have been loaded.
         */
        class SoundLoadCompleteListener(manager: SoundManager) : SoundPool.OnLoadCompleteListener {
            /**
             * Held weakly so the pool's callback does not keep the manager alive. Once the manager
             * has been collected, the callback detaches itself on its next call.
             */
            private val managerRef: WeakReference<SoundManager> = WeakReference(manager)
            override fun onLoadComplete(
                mSoundPool: SoundPool,
                sampleId: Int,
                status: Int
            ) {
                val manager: SoundManager = managerRef.get() ?: run {
                    mSoundPool.setOnLoadCompleteListener(null)
                    return
                }
                // State 0 means released or never started. A late completion is passed on as a
                // per-sample result, and the callback detaches.
                if (manager.state == 0) {
                    manager.listener?.onSampleLoaded(sampleId, status)
                    mSoundPool.setOnLoadCompleteListener(null)
                    return
                }
                if (manager.state == 2) {
                    // Already ready: notify once and detach.
                    mSoundPool.setOnLoadCompleteListener(null)
                    manager.listener?.onLoadingFinished()
                    manager.listener = null
                    return
                }
                // Sound loading is in progress.
                if (status == 0) {
                    manager.loadedSampleIds.add(sampleId)
                    Logcat.info(
                        "SoundPool",
                        String.format(Locale.getDefault(), "Loaded sample id: %d.", sampleId)
                    )
                } else {
                    Logcat.info(
                        "SoundPool",
                        String.format(Locale.getDefault(), "Unable to load sample id: %d.", sampleId)
                    )
                    manager.listener?.onSampleLoaded(sampleId, status)
                }
                // The set holds distinct ids, so a repeated callback is not counted twice. A
                // failed sample is never added, which keeps the count below sampleCount and the
                // state at 1.
                if (manager.loadedSampleIds.size == sampleCount) {
                    // onLoadingFinished fires at most once here; both the listener and the pool
                    // callback are dropped afterwards.
                    manager.state = 2
                    manager.listener?.onLoadingFinished()
                    mSoundPool.setOnLoadCompleteListener(null)
                    manager.listener = null
                }
            }
        }

        /**
         * Read and written by the load-complete callback outside any synchronized block.
         */
        @Volatile
        private var state: Int = 0

        private val contextRef: WeakReference<Context>

        private var soundPool: SoundPool? = null

        private val loadedSampleIds: MutableSet<Int> =
            HashSet(sampleCount)

        /** The stream ids that play returned, which stop takes (sample ids are not stream ids). */
        private val playedStreamIds: MutableSet<Int> = HashSet()

        /**
         * Each id stays 0 until SoundPool.load returns one, and release resets it to 0. The
         * getters also return 0 for a missing key.
         */
        private var mSoundIds: HashMap<String, Int> =
            hashMapOf(
                Pair("deal", 0),
                Pair("swipe", 0),
                Pair("applause", 0),
                Pair("explode", 0),
            )

        private var listener: OnSoundLoadListener? = null

        /**
         * Loading starts at construction. The listener is stored first so load callbacks can reach
         * it.
         */
        init {
            if (listener == null) {
                Logcat.info("SoundManager", "OnSoundLoadListener is null")
            }
            this.listener = listener
            contextRef = WeakReference(context)
            this.loadSounds()
        }

        /**
         * @param sampleId The sample id.
         * @return Sound effect id (used to stop, pause, etc. a playing sound).
         */
        fun playSample(
            sampleId: Int,
            leftVolume: Float,
            rightVolume: Float,
            priority: Int,
            loop: Int,
            rate: Float,
        ): Int {
            var soundId = 0
            synchronized(this) {
                // Returns 0 unless the pool is ready. SoundPool.play also returns 0 when it cannot
                // play.
                if (getState() == 2 && soundPool != null) {
                    soundId = soundPool!!.play(
                        sampleId,
                        leftVolume,
                        rightVolume,
                        priority,
                        loop,
                        rate,
                    )
                    if (soundId != 0) playedStreamIds.add(soundId)
                }
            }
            return soundId
        }

        /**
         * Loads sounds for the soundPool and sets the state to loading.
         */
        private fun loadSounds() {
            synchronized(this) {
                // A new pool is built only when there is none or the state is still uninitialized.
                if (soundPool == null || state == 0) {
                    // At most four streams play at once. SoundPool uses priority to decide which
                    // stream stops when a fifth is requested.
                    val maxSounds = 4
                    val builder: SoundPool.Builder = SoundPool.Builder()
                        .setMaxStreams(maxSounds)
                        .setAudioAttributes(
                            AudioAttributes.Builder()
                                .setUsage(AudioAttributes.USAGE_GAME)
                                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                                .build()
                        )
                    soundPool = builder.build()
                    loadSampleIds()
                }
            }
        }

        /**
         * If the state is still uninitialized, starts loading the sample ids and sets the listener.
         */
        private fun loadSampleIds() {
            if (state == 0) {
                // If the context has been collected, the state stays 0 and nothing is loaded into
                // the pool just built.
                val context: Context = contextRef.get() ?: return
                state = 1
                // The callback is registered before any load call so that no completion is missed.
                soundPool?.setOnLoadCompleteListener(SoundLoadCompleteListener(this))
                for ((key, value) in soundParams.entries) {
                    val id: Int = soundPool?.let {
                        it.load(context, value[0], value[1])
                    } ?: 0
                    mSoundIds[key] = id
                }
            }
        }

        /**
         * Releases resources.
         * This should be called when the sound manager is no longer needed.
         */
        fun release() {
            // Resets to state 0, which makes initSounds build a new manager next time.
            synchronized(this) {
                soundPool?.release()
                mSoundIds["applause"] = 0
                mSoundIds["deal"] = 0
                mSoundIds["swipe"] = 0
                mSoundIds["explode"] = 0
                loadedSampleIds.clear()
                playedStreamIds.clear()
                soundPool = null
                listener = null
                state = 0
            }
        }

        /**
         * Sets the current notification listener for sounds being loaded.
         */
        fun setLoadListenerIfReady(listener: OnSoundLoadListener?): Boolean {
            // When ready, the caller is notified at once and not stored. Otherwise it replaces any
            // earlier listener. The result is read under the same lock.
            synchronized(this) {
                if (state != 2) {
                    this.listener = listener
                } else {
                    listener?.onLoadingFinished()
                }
                return state == 2
            }
        }

        /**
         * Stops all loaded streams.
         */
        fun stopAllStreams() {
            synchronized(this) {
                if (getState() == 2) {
                    for (streamId in playedStreamIds) {
                        soundPool?.stop(streamId)
                    }
                    playedStreamIds.clear()
                }
            }
        }

        /**
         * @param streamId The id of the stream to stop.
         */
        fun stopStream(streamId: Int) {
            synchronized(this) {
                soundPool?.stop(streamId)
            }
        }

        /**
         * Gets the sound id for an applause sound.
         */
        @Synchronized
        fun getApplauseSoundId(): Int {
            return mSoundIds["applause"] ?: 0
        }

        /**
         * Gets the sound id for a card deal sound.
         */
        @Synchronized
        fun getDealSoundId(): Int {
            return mSoundIds["deal"] ?: 0
        }

        /**
         * Gets the sound id for an explosion sound.
         */
        @Synchronized
        fun getExplodeSoundId(): Int {
            return mSoundIds["explode"] ?: 0
        }

        /**
         * Gets the state of the sound pool.
         *
         * @return 0 when uninitialized, 1 while loading, or 2 when ready.
         */
        @Synchronized
        @SoundState
        fun getState(): Int {
            return state
        }

        /**
         * Gets the sound id for a card swipe sound.
         */
        @Synchronized
        fun getSwipeSoundId(): Int {
            return mSoundIds["swipe"] ?: 0
        }
    }

    private var soundManager: SoundManager? = null

    /**
     * Loads sounds if not already loaded.
     *
     * @param maybeNullListener An OnSoundLoadListener that allows the caller to make sure that all
     * sounds have loaded before play is requested. If no callback is needed, simply pass to null.
     */
    fun initSounds(maybeNullListener: SoundManager.OnSoundLoadListener?) {
        // An existing manager that is loading or ready is reused, and maybeNullListener is then
        // ignored. To be notified in that case, go through requestLoadListener.
        val currentSoundManager = soundManager
        if (currentSoundManager == null || currentSoundManager.getState() == 0) {
            soundManager = SoundManager(this, maybeNullListener)
            Logcat.error("SoundManager", "Initializing sounds...")
        }
    }

    /**
     * Checks to see if sounds are enabled in the settings.
     *
     * @return True if sounds should be played.
     */
    fun isSoundEnabled(): Boolean {
        val sharedPreferences: SharedPreferences = PreferenceManager.getDefaultSharedPreferences(this)
        // Sound counts as on when the setting was never stored.
        return sharedPreferences.getBoolean(getString(R.string.sound_key), true)
    }

    /**
     * Launches an activity that allows the user to purchase an ad free version of the game.
     */
    fun openAdFreePurchase(tracker: AnalyticsManager?) {
        // The event is logged whenever a tracker is given, even when ads are off and nothing is
        // opened.
        tracker?.let {
            val params = Bundle()
            params.putString("content_type", "button")
            params.putString("item_id", "ad_free")
            tracker.logEventWithParams(
                "select_content",
                params,
            )
        }
        if (AppConfig.showAds()) {
            val AD_FREE_PKG = "example.solitaire.adfree"
            var packageExists = false
            val pm: PackageManager = packageManager

            // Update the player to the Ad Free version.
            var intent: Intent? = pm.getLaunchIntentForPackage(AD_FREE_PKG)
            if (intent != null) {
                packageExists = true
            } else {
                // Otherwise the store listing is opened through a market URI.
                intent = Intent(Intent.ACTION_VIEW)
                intent.setData(Uri.parse("market://details?id=$AD_FREE_PKG"))
            }
            try {
                // FLAG_ACTIVITY_NEW_TASK is required to start an activity from a non-Activity
                // context such as the Application.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                startActivity(intent)
            } catch (e: ActivityNotFoundException) {
                // The message depends on whether the launch intent came from an installed package
                // or from the store URI.
                Toast.makeText(
                    this,
                    if (packageExists) R.string.install_ad_free else R.string.install_market_message,
                    Toast.LENGTH_LONG,
                ).show()
            }
        }
    }

    /**
     * Plays the requested sound if sounds are enabled and returns the stream id of the playing sound so that it can be
     * stopped if needed.
     *
     * @param sampleId The sample id of the sound to play.
     * @param leftVolume The left volume of the sound from 0.0 to 1.0.
     * @param rightVolume The right volume of the sound from 0.0 to 1.0.
     * @param priority The priority of the sound, higher numbers have a higher priority.
     * @param loop The number of times the sample should auto replay when it ends, -1 is loop forever.
     * @param rate The playback rate of the sample from 0.5 to 2.0, 1.0 is normal rate.
     * @return The stream id, or zero if it could not play.
     */
    fun playSound(
        sampleId: Int,
        leftVolume: Float,
        rightVolume: Float,
        priority: Int,
        loop: Int,
        rate: Float,
    ): Int {
        // Read on every call, so toggling sound applies to the next play without reinitializing.
        val soundEnabled: Boolean = PreferenceManager
            .getDefaultSharedPreferences(this)
            .getBoolean(getString(R.string.sound_key), true)
        val streamId =
            if (!soundEnabled) {
                val message = String.format(
                    "Sounds aren't enabled. Not playing sample id: %d.",
                    sampleId
                )
                Logcat.error("SoundManager", message)
                0
            } else {
                soundManager?.playSample(
                    sampleId,
                    leftVolume,
                    rightVolume,
                    priority,
                    loop,
                    rate
                ) ?: 0
            }
        // Zero covers sound off, no manager, a pool that is not ready, and a failed play. All of
        // them produce the same log line.
        if (streamId == 0) {
            val message = String.format(
                "Unable to play sample id: %d",
                sampleId,
            )
            Logcat.error("SoundManager", message)
        }
        return streamId
    }

    /**
     * Initializes the SolitaireApplication object.
     */
    override fun onCreate() {
        super.onCreate()
        SamsungLeakFixer.install(this)
        VariantInit.initialize(
            this,
            false,
            BuildConfig.FLAVOR == "apptest",
        )
        thread {
        }
    }

    override fun onTerminate() {
        // Releases before dropping the reference. When there is no manager, nothing happens.
        soundManager?.release().also {
            soundManager = null
        }
        super.onTerminate()
    }

    /**
     * Shows a toast message.
     *
     * @param message  The message to display.
     * @param duration The amount of time to show the message.
     * @param gravity  The gravity of the toast.
     */
    fun showToast(message: String, duration: Int, gravity: Int) {
        val toast = Toast.makeText(applicationContext, message, duration)
        // Zero x and y offsets place the toast exactly at the given gravity.
        toast.setGravity(gravity, 0, 0)
        toast.show()
    }

    // Returns the sound id for a card deal sound.
    val dealSoundId: Int
        get() = soundManager?.getDealSoundId() ?: 0

    /**
     * The state of the sound pool.
     *
     * @return 0 when uninitialized, 1 while loading, or 2 when ready.
     */
    @SoundManager.SoundState
    fun getSoundState(): Int {
        // Reports 0 (uninitialized) when no manager exists.
        return soundManager?.getState() ?: 0
    }

    // Returns the sound id for a card swipe sound.
    val swipeSoundId: Int
        get() = soundManager?.getSwipeSoundId() ?: 0

    val applauseSoundId: Int
        get() = soundManager?.getApplauseSoundId() ?: 0

    val explodeSoundId: Int
        get() = soundManager?.getExplodeSoundId() ?: 0

    /**
     * Releases sound associated resources.
     */
    fun releaseSounds() {
        return soundManager?.release() ?: Unit
    }

    /**
     * Sets the current notification listener for sounds being loaded.
     *
     * @return `true` when the sound pool is already ready and the listener was notified right away,
     * `false` when the listener has been stored to be notified later.
     */
    fun requestLoadListener(listener: SoundManager.OnSoundLoadListener?): Boolean {
        // Also returns false when no manager exists. The listener is then dropped and never
        // notified.
        return soundManager?.setLoadListenerIfReady(listener) ?: false
    }

    /**
     * Stops all loaded sound streams in the sound pool if the sound pool is ready.
     */
    fun stopAllStreams() {
        return soundManager?.stopAllStreams() ?: Unit
    }

    /**
     * Stops a single playing sound stream in the sound pool.
     *
     * @param streamId The stream id of the sound to stop.
     */
    fun stopStream(streamId: Int) {
        return soundManager?.stopStream(streamId) ?: Unit
    }
}
