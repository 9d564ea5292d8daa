package me.zalbevex.solitaire

import android.os.Bundle

/**
 * Every member is abstract. These cover ads, analytics, the victory dialog, a new game or restart
 * pending after an ad, the screens the game opens, the loading screen and achievements.
 */
interface GameActivityCallbackListener {
    fun isActivityReady(): Boolean
    fun isNewGamePending(): Boolean
    fun showInterstitial(): Boolean
    fun getTrackingId(): String?
    fun logEvent(name: String, params: Bundle)
    fun showVictory(moves: Int, timeSeconds: Int,
                     gameNumber: Long, movesRecord: Boolean, timeRecord: Boolean)
    fun showMoreOptions(gameNumber: Long)
    fun recordEvent(category: String, label: String)
    fun setNewGamePending(enabled: Boolean)
    fun setRestartPending(enabled: Boolean)
    fun showSettings()
    fun showLoadingScreen()
    fun hideLoadingScreen()
    fun incrementAchievement(id: String, numWins: Int, target: Int)
    fun unlockAchievement(id: String)
    fun isRestartPending(): Boolean
}
