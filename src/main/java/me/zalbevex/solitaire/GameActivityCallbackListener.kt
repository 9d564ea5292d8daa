package me.zalbevex.solitaire

import android.os.Bundle

/**
 * Every member is abstract. These cover ads, analytics, saved progress, audio and hint settings,
 * and game lifecycle events.
 */
interface GameActivityCallbackListener {
    fun isRewardedReady(): Boolean
    fun canShowAd(): Boolean
    fun showInterstitial(): Boolean
    fun getTrackingId(): String?
    fun logEvent(name: String, params: Bundle)
    fun saveProgress(moves: Int, timeSeconds: Int,
                     gameNumber: Long, movesRecord: Boolean, timeRecord: Boolean)
    fun onGameNumberChanged(gameNumber: Long)
    fun recordEvent(category: String, label: String)
    fun setMusicEnabled(enabled: Boolean)
    fun setHintsEnabled(enabled: Boolean)
    fun onGameStarted()
    fun showLoadingScreen()
    fun onGameWon()
    fun reportScore(id: String, numWins: Int, target: Int)
    fun openUrl(id: String)
    fun isPaused(): Boolean
}
