/*
 * Hosts the solitaire game fragment and holds back its start until two asynchronous results
 * arrive: sounds are loaded and the banner ad is done. Both results reach the private EventHandler
 * as messages. onCreate builds the managers, the three rating dialogs and the back handler. It
 * then calls setupAds, which registers the ads and posts AD_DONE or an AD_TIMEOUT, and
 * setupFragments, which adds the game fragment; onResume runs loadSounds, which posts SOUND_LOADED
 * or a 10-second timeout. After each message the handler checks isActivityReady and, once both
 * flags are set, calls sendReadyMessage on the game fragment, while the listener methods here
 * stack settings, menu and dialog fragments, log analytics events and choose between the rating
 * prompt and an interstitial.
 */
package me.zalbevex.solitaire

import android.app.Dialog
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.res.Configuration
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.Toast

import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.app.AppCompatDelegate
import androidx.core.view.ViewCompat
import androidx.fragment.app.FragmentManager
import androidx.preference.PreferenceManager

import java.lang.ref.WeakReference
import java.util.Locale

import me.zalbevex.gameutils.AdEventListener
import me.zalbevex.gameutils.AdManager
import me.zalbevex.gameutils.AnalyticsManager
import me.zalbevex.gameutils.BaseConsentManager
import me.zalbevex.gameutils.GameApiClientManager
import me.zalbevex.gameutils.GameApiClientManagerProvider
import me.zalbevex.gameutils.Logcat
import me.zalbevex.gameutils.RemoteParams

/**
 * Solitaire activity
 */
class GameActivity : AppCompatActivity(), VictoryDialogFragment.DialogEventListener,
    GameNumberDialogFragment.OnSubmitListener,
    GameApiClientManagerProvider, AdEventListener, SettingsFragment.SettingsUpdateListener,
    DialogInterface.OnCancelListener, MoreDialogFragment.OptionsDisplayer, DialogInterface.OnDismissListener,
    GameActivityCallbackListener,
    SolitaireApplication.SoundManager.OnSoundLoadListener {
    // track whether we added the juego fragment
    private var fragmentAdded: Boolean = false
    // Other
    private var pendingNewGame: Boolean = false
    /**
     * Restored from the saved-state bundle in onCreate and written back in onSaveInstanceState, so
     * a pending redeal survives recreation. Besides that restore, only setRestartPending changes
     * it.
     */
    private var pendingRedeal: Boolean = false
    /**
     * True for 2000 ms after a first back press that did not pop the back stack. A second such
     * press while it is true finishes the activity.
     */
    private var exitRequested: Boolean = false
    /**
     * Set when an interstitial opens and cleared when it closes. While it is true, a back press
     * that does not pop the back stack does nothing.
     */
    private var adPending: Boolean = false
    /**
     * This class never resets it, so onSampleLoaded shows its toast and posts SOUND_LOAD_FAILED at
     * most once per activity instance.
     */
    private var soundLoadFailed: Boolean = false
    private var analyticsManager: AnalyticsManager? = null
    private var adManager: AdManager? = null
    private var gameApiClientManager: GameApiClientManager? = null
    private var consentManager: BaseConsentManager? = null
    /**
     * Created in onCreate and set to null in onDestroy, after all of its queued messages and
     * callbacks have been removed.
     */
    private var eventHandler: EventHandler? = null
    /**
     * Holds the ids that registerAd returns in setupAds; setupAds and onDestroy treat a banner id
     * of -1 as no banner. Both ids stay 0 when ads are disabled or there is no ad manager.
     */
    private var bannerAdId: Int = 0
    private var interstitialAdId: Int = 0
    /**
     * askDialog leads to positiveDialog (rate) or negativeDialog (survey). All three are built
     * once in onCreate, cannot be cancelled, and are dismissed and dropped in onDestroy.
     */
    private var askDialog: Dialog? = null
    private var positiveDialog: Dialog? = null
    private var negativeDialog: Dialog? = null

    /**
     * Register the ads and add the banner ad to the view hierarchy
     */
    private fun setupAds() {
        val adLayout = findViewById<FrameLayout>(R.id.interstitial_holder)
        // Without an ad manager nothing is posted here, so isBannerDone stays false until an
        // AD_TIMEOUT fires. This path posts none, but onStart posts one whenever the banner is not
        // done.
        if (null == adManager) {
            return
        }
        // With ads disabled, the banner counts as done at once through an AD_DONE message, so
        // readiness then waits only for sounds. The interstitial is not registered on that path
        // and interstitialAdId stays 0.
        if (AdManager.isAdsEnabled()) {
            adManager!!.onStop(this)
            bannerAdId = adManager!!.registerAd(BANNER_AD)
            interstitialAdId = adManager!!.registerAd(INTERSTITIAL_AD)
            // A -1 from registerAd means there is no banner view. Nothing is added to the holder,
            // and only the AD_TIMEOUT below or an ad callback marks the banner done.
            if (bannerAdId != -1) {
                val ad = adManager?.getData(bannerAdId) as View?
                if (ad != null) {
                    val params = adLayout.layoutParams
                    // The holder's height is taken from getAdHeight for the banner before the view
                    // is added.
                    params.height = adManager!!.getAdHeight(bannerAdId)
                    adLayout.addView(
                        ad, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                            FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER_HORIZONTAL)
                    )
                    if (!ViewCompat.isLaidOut(adLayout)) {
                        adLayout.requestLayout()
                    }
                    // Hidden here and made VISIBLE again by setupFragments, which onCreate calls
                    // right after setupAds; setupFragments finds this view through
                    // getData(bannerAdId).
                    ad.visibility = View.GONE
                }
            }
            // If no banner AD_DONE arrives within RemoteParams.adTimeout milliseconds, the
            // handler's AD_TIMEOUT case marks the banner done anyway; an earlier banner AD_DONE
            // removes this message. With adTimeout 5000, a banner that never loads holds back the
            // game for 5 seconds.
            eventHandler?.sendEmptyMessageDelayed(
                EventHandler.AD_TIMEOUT,
                RemoteParams.adTimeout.toLong()
            )
        } else {
            // send done message
            Message.obtain(eventHandler, EventHandler.AD_DONE, AD_DONE_BANNER, 0)
                .sendToTarget()
        }
    }

    /**
     * Start loading sounds, if enabled
     */
    private fun loadSounds() {
        val app = application as SolitaireApplication
        // When sound is off or the sound state is 2, the sounds are reported as loaded at once.
        // The else-if below is the exact negation of this test, so one of the two branches always
        // runs.
        if (!app.isSoundEnabled() || app.getSoundState() == 2) {
            Logcat.info(GameActivity::class.java.simpleName, "Sounds have been loaded.")
            eventHandler?.sendEmptyMessage(EventHandler.SOUND_LOADED)
        } else if (app.isSoundEnabled() && app.getSoundState() != 2) {
            // register to get notified to sound loading events
            if (!app.requestLoadListener(this)) {
                app.initSounds(this)
            }
            // send a delayed message to cancel if it take 10s
            eventHandler?.sendEmptyMessageDelayed(EventHandler.SOUND_LOAD_TIMEOUT, 10000L)
            // onLoadingFinished and onSampleLoaded remove this timeout when a result arrives
            // first. If it fires, the handler still sets isSoundLoaded, so a stalled load holds
            // back the game for at most 10 seconds.
            Logcat.info(
                GameActivity::class.java.simpleName,
                "Sounds haven't been loaded. Loading..."
            )
        }
    }

    /**
     * Opens the intent_book URL with any app that handles ACTION_VIEW, and shows a toast when
     * there is none. onSurveyYes also calls this.
     */
    override fun showHowToPlay() {
        val book = Intent(Intent.ACTION_VIEW)
        book.data = Uri.parse(getString(R.string.intent_book))
        try {
            startActivity(book)
        } catch (ex: ActivityNotFoundException) {
            Toast.makeText(this@GameActivity, R.string.no_web_browser, Toast.LENGTH_LONG).show()
        }
    }

    override fun showCredits() {
        val args = Bundle()
        args.putString("content_type", "button")
        args.putString("item_id", "attribution")
        logEvent("select_content", args)

        val webViewIntent = Intent(Intent.ACTION_VIEW,
            Uri.parse(String.format(Locale.ENGLISH,"view://%s/legal/%s", "me.zalbevex.solitaire", "credits")))
        webViewIntent.setClass(applicationContext, LegaleseActivity::class.java)
        try {
            startActivity(webViewIntent)
        } catch (ex: ActivityNotFoundException) {
            Toast.makeText(this, R.string.no_web_browser, Toast.LENGTH_LONG).show()
        }
    }

    /**
     * Follows the same flow as showCredits, with privacy as both the item_id and the last path
     * segment.
     */
    override fun showPrivacyPolicy() {
        val args = Bundle()
        args.putString("content_type", "button")
        args.putString("item_id", "privacy")
        logEvent("select_content", args)

        val webViewIntent = Intent(Intent.ACTION_VIEW,
            Uri.parse(String.format(Locale.ENGLISH,"view://%s/legal/%s", "me.zalbevex.solitaire", "privacy")))
        webViewIntent.setClass(applicationContext, LegaleseActivity::class.java)
        try {
            startActivity(webViewIntent)
        } catch (ex: ActivityNotFoundException) {
            Toast.makeText(this, R.string.no_web_browser, Toast.LENGTH_LONG).show()
        }
    }

    /**
     * Handles Yes on askDialog: records liked=yes as a user property, logs it and opens
     * positiveDialog, the rating prompt. It does not set key_rate_now, so this answer alone does
     * not stop askDialog from coming back.
     */
    private fun onLikeYesClicked(activity: GameActivity, dialogInterface: DialogInterface, i: Int) {
        val args = Bundle()
        args.putString("content_type", "liked")
        args.putString("item_id", "yes")
        activity.logEvent("select_content", args)
        activity.recordEvent("liked", "yes")
        activity.positiveDialog?.show()
    }

    /**
     * Handles No on askDialog: records liked=no and opens negativeDialog, the survey prompt. Both
     * buttons of that prompt set key_rate_now.
     */
    private fun onLikeNoClicked(activity: GameActivity, dialogInterface: DialogInterface, i: Int) {
        val args = Bundle()
        args.putString("content_type", "liked")
        args.putString("item_id", "no")
        activity.logEvent("select_content", args)
        activity.recordEvent("liked", "no")
        activity.negativeDialog?.show()
    }

    /**
     * Called once from onCreate after setupAds, whose bannerAdId it needs in order to unhide the
     * banner.
     */
    private fun setupFragments() {
        // show banner ad, if need be
        if (AdManager.isAdsEnabled() && null != adManager) {
            val adView =
                adManager!!.getData(bannerAdId) as View?
            adView?.visibility = View.VISIBLE
        }

        // fragmentAdded becomes true only after the game fragment is found or added. When state
        // was already saved it stays false and nothing is added on this call, but the version
        // check below still runs.
        if (fragmentAdded) {
            return
        }
        // try to add juego fragment
        val fm = supportFragmentManager
        val defaults = getSharedPreferences(getString(R.string.default_prefs), Context.MODE_PRIVATE)
        val preferences = PreferenceManager.getDefaultSharedPreferences(this)
        if (!fm.isStateSaved) {
            // After recreation the fragment manager restores game_fragment itself, so the fragment
            // is found by tag and not added twice.
            var gameFragment = fm.findFragmentByTag("game_fragment")
            if (null == gameFragment) {
                // The stored game mode chooses the fragment through Utils.createGameFragment; a
                // null value falls back to default_mode.
                var mode = preferences.getString(getString(R.string.pref_game_mode), getString(R.string.default_mode))
                if (mode == null) {
                    mode = getString(R.string.default_mode)
                }
                gameFragment = Utils.createGameFragment(this, mode)
                fm.beginTransaction().add(R.id.container, gameFragment, "game_fragment")
                    .commit()
            }

            fragmentAdded = true
        }
        var lastVersionCode = 0
        // RemoteParams is read under its class lock, the same lock taken wherever analyticsConsent
        // and minGamesForRating are accessed here.
        synchronized(RemoteParams::class.java) {
            lastVersionCode = defaults.getInt(getString(R.string.last_version_code), 0)
            // The changelog opens only when the stored code is older and the remote latest code
            // equals 36, the value written below. For example, stored 35 with latest 36 shows it,
            // while stored 36, or latest 37, does not.
            if (lastVersionCode < RemoteParams.latestVersionCode && 36 == RemoteParams.latestVersionCode) {
                val fmanager = supportFragmentManager
                // A changelog already added under its tag is not added again, and nothing is added
                // once state has been saved.
                if (!fmanager.isStateSaved && null == fmanager.findFragmentByTag("changelog")) {
                    val dialog = ChangeLogDialogFragment.newInstance()
                    fmanager.beginTransaction().add(dialog, "changelog").commit()
                }
            }
        }
        // 36 is written even when the changelog was skipped because state was saved, so that
        // changelog is not offered again afterwards.
        defaults.edit().putInt(getString(R.string.last_version_code), 36)
            .apply()
    }

    /**
     * Runs when the suit count changes. It pops every back stack entry, removes game_fragment and
     * recreates the activity, so setupFragments in the new instance builds a new game fragment
     * from the stored mode.
     */
    private fun resetGame() {
        val manager = supportFragmentManager
        if (!manager.isStateSaved) {
            val count = manager.backStackEntryCount
            // popBackStack is asynchronous and each call queues one pop, so calling it count times
            // clears the whole stack.
            for (i in 0 until count) {
                manager.popBackStack()
            }
            val gameFragment = manager.findFragmentByTag("game_fragment")
            if (null != gameFragment) {
                manager.beginTransaction().remove(gameFragment).commit()
            }
        }
        // create a new instance
        recreate()
    }

    /**
     * An id of -1 reloads whichever of the banner and the interstitial is not yet done; with no
     * handler, both count as done and nothing loads. Any other id is loaded directly. The
     * handler's RELOAD_AD case calls this with msg.arg1.
     */
    fun reloadAd(id: Int) {
        if (id == -1) {
            if (!(eventHandler?.isBannerDone ?: true)) {
                adManager?.loadAd(bannerAdId)
            }
            if (!(eventHandler?.isInterstitialDone ?: true)) {
                adManager?.loadAd(interstitialAdId)
            }
        } else {
            adManager?.loadAd(id)
        }
    }

    /**
     * A banner opening is recorded as an ad click. An interstitial opening sets adPending, which
     * holds back the exit path of the back handler until onAdClosed.
     */
    override fun onAdOpened(adId: Int) {
        if (adManager?.getType(adId) == BANNER_AD) {
            // log banner ad
            val args = Bundle()
            recordEvent("ad_clicked", "true")
            args.putString("item_id", getTrackingId() ?: "<anonymous>")
            args.putString("content_type", "banner click")
            logEvent("select_content", args)
        } else {
            if (adManager?.getType(adId) == INTERSTITIAL_AD) {
                adPending = true
            }
        }
    }

    /**
     * Only interstitial clicks are logged here, because banner clicks are logged in onAdOpened.
     * For every ad type, recent_click_key is set to true in settings_prefs.
     */
    override fun onAdClicked(adId: Int) {
        if (adManager?.getType(adId) == INTERSTITIAL_AD) {
            // how many were clicked?
            val args = Bundle()
            recordEvent("ad_clicked", "true")
            args.putString("item_id", getTrackingId() ?: "<anonymous>")
            args.putString("content_type", "interstitial click")
            logEvent("select_content", args)
        }
        val settings = getSharedPreferences(getString(R.string.settings_prefs), Context.MODE_PRIVATE)
        val editor = settings.edit()
        editor.putBoolean(getString(R.string.recent_click_key), true)
        editor.apply()
    }

    /**
     * Only interstitials are handled. Popping More inclusively undoes the menu transaction that
     * onSubmit left in place when the ad was shown, which brings the game fragment back.
     */
    override fun onAdClosed(adId: Int) {
        if (adManager?.getType(adId) != INTERSTITIAL_AD) return
        val manager = supportFragmentManager
        if (!manager.isStateSaved) {
            // remove MoreDialogFragment
            manager.popBackStack("More", FragmentManager.POP_BACK_STACK_INCLUSIVE)
        }
        // After onDestroy the handler is null, and adPending is left as it is.
        if (eventHandler == null) return
        adPending = false
        Logcat.info(GameActivity::class.java.simpleName, "Ad closed")
    }

    /**
     * A failed banner counts as done, so a missing banner does not hold back readiness. A failed
     * interstitial is marked done, so reloadAd(-1) skips it afterwards.
     */
    override fun onAdFailed(adId: Int, code: Int) {
        when (adManager?.getType(adId)) {
            BANNER_AD -> {
                Logcat.info(
                    GameActivity::class.java.simpleName,
                    String.format(Locale.getDefault(), "Ad failed to load. Code: %d", code)
                )
                Message.obtain(eventHandler, EventHandler.AD_DONE, AD_DONE_BANNER, 0)
                    .sendToTarget()
            }
            INTERSTITIAL_AD -> {
                if (eventHandler == null) {
                    return
                }
                Logcat.info(
                    GameActivity::class.java.simpleName,
                    String.format(Locale.getDefault(), "Ad failed to load. Code: %d", code)
                )
                Message.obtain(eventHandler, EventHandler.AD_DONE, AD_DONE_INTERSTITIAL, 0)
                    .sendToTarget()
            }
            else -> {
                Logcat.warning(
                    GameActivity::class.java.simpleName,
                    "Unknown ad type!"
                )
            }
        }
    }

    /**
     * A loaded ad counts as done for its type.
     */
    override fun onAdLoaded(adId: Int) {
        when (adManager?.getType(adId)) {
            BANNER_AD -> {
                // A null handler, as after onDestroy, means the event is only logged.
                if (eventHandler == null) {
                    Logcat.warning(
                        GameActivity::class.java.simpleName,
                        "Handler is null"
                    )
                    return
                }
                Logcat.info(GameActivity::class.java.simpleName, "Ad loaded")
                // The banner flag also makes the handler remove any pending AD_TIMEOUT.
                Message.obtain(eventHandler, EventHandler.AD_DONE, AD_DONE_BANNER, 0).sendToTarget()
            }
            INTERSTITIAL_AD -> {
                if (eventHandler == null) {
                    Logcat.warning(
                        GameActivity::class.java.simpleName,
                        "Handler is null"
                    )
                    return
                }
                Logcat.info(GameActivity::class.java.simpleName, "Ad loaded")
                Message.obtain(eventHandler, EventHandler.AD_DONE, AD_DONE_INTERSTITIAL, 0)
                    .sendToTarget()
            }
            else -> {
                Logcat.warning(GameActivity::class.java.simpleName, "Unknown ad type!")
            }
        }
    }

    ///////////////////////////////////////
    // Event handler Implementation      //
    ///////////////////////////////////////
    override fun onSoundEnabledChanged(enabled: Boolean) {
        // Ads are muted or unmuted to match the game's sound setting before the change is logged.
        if (enabled) {
            adManager?.unmuteAds()
        } else {
            adManager?.muteAds()
        }
        val args = Bundle()
        args.putString("content_type", "sound enabled")
        args.putString("item_id", enabled.toString())
        logEvent("select_content", args)
    }

    /**
     * Unlike resetGame, this adds the replacement fragment for newMode in the same transaction
     * that removes the old one, and the activity is still recreated afterwards. Nothing is
     * replaced when state is saved or when there is no game_fragment.
     */
    override fun onGameModeChanged(newMode: String) {
        val manager = supportFragmentManager
        if (!manager.isStateSaved) {
            val count = manager.backStackEntryCount
            for (i in 0 until count) {
                manager.popBackStack()
            }
            val gameFragment = manager.findFragmentByTag("game_fragment")
            if (null != gameFragment) {
                manager.beginTransaction().remove(gameFragment)
                    .add(R.id.container, Utils.createGameFragment(this, newMode),
                        "game_fragment").commit()
            }
        }
        // create a new instance
        recreate()
    }

    ///////////////////////////////////////
    // GameFragment listener             //
    ///////////////////////////////////////
    override fun onConsentChanged(personalized: Boolean, analyticsEnabled: Boolean) {
        // Logs the two answers as separate events, then stores them and passes them to the consent
        // manager.
        val args1 = Bundle()
        args1.putString("content_type", "personalization")
        args1.putString("item_id", personalized.toString())
        logEvent("select_content", args1)
        val args2 = Bundle()
        args2.putString("content_type", "analytics")
        args2.putString("item_id", analyticsEnabled.toString())
        logEvent("select_content", args2)
        // Settings calls this before it stores the new values: the ad manager reads the ads answer
        // back from the preferences, and each screen started later takes the analytics one from
        // RemoteParams.
        PreferenceManager.getDefaultSharedPreferences(this).edit()
            .putBoolean(getString(R.string.consent_preference_key), personalized).apply()
        // analyticsConsent is written under the RemoteParams class lock, like the other
        // RemoteParams accesses in this class.
        synchronized(RemoteParams::class.java) {
            RemoteParams.analyticsConsent = analyticsEnabled
        }

        // Each flag maps to an accept or decline call, so both ads and analytics are updated on
        // every change.
        if (personalized) {
            consentManager?.acceptAds()
        } else {
            consentManager?.declineAds()
        }
        if (analyticsEnabled) {
            consentManager?.acceptAnalytics()
        } else {
            consentManager?.declineAnalytics()
        }
    }

    ///////////////////////////////////////
    // SettingsFragment listener         //
    ///////////////////////////////////////
    override fun onAutoMoveChanged(enabled: Boolean) {
        // The change is only logged; the setting itself is not acted on here.
        val args = Bundle()
        args.putString("content_type", "autoComplete")
        args.putString("item_id", enabled.toString())
        logEvent("select_content", args)
    }

    ///////////////////////////////////////
    // MoreDialogFragment listener       //
    ///////////////////////////////////////
    override fun showMoreOptions(gameNumber: Long) {
        // Needs game_fragment. It is hidden, and MoreDialogFragment is added as a dialog with no
        // container under tag More and back stack entry More. Popping that entry, through back,
        // onDismiss, onSubmit or onAdClosed, shows the game again.
        val fm = supportFragmentManager
        if (!fm.isStateSaved) {
            val gameFrag = fm.findFragmentByTag("game_fragment")
            if (null != gameFrag) {
                val more = MoreDialogFragment.newInstance(gameNumber)
                fm.beginTransaction().setCustomAnimations(R.anim.abc_fade_in, R.anim.abc_fade_out)
                    .hide(gameFrag).add(more, "More").addToBackStack("More").commit()
            }
        }
    }

    override fun showGameNumber(gameId: Long) {
        // The game-number dialog is added without a back stack entry. The tap is logged only when
        // the dialog can be shown.
        val fm = supportFragmentManager
        if (!fm.isStateSaved) {
            val dialog = GameNumberDialogFragment.newInstance(gameId)
            val args = Bundle()
            args.putString("content_type", "button")
            args.putString("item_id", "game number")
            logEvent("select_content", args)
            fm.beginTransaction().add(dialog, "gameNumber").commit()
        }
    }

    override fun showStatistics() {
        // The tap is logged first, even when the dialog is not shown. Statistics needs the More
        // menu: More is hidden and Statistics is pushed as its own entry, so one pop returns to
        // More and a second returns to the game.
        val fm = supportFragmentManager
        val args = Bundle()
        args.putString("content_type", "button")
        args.putString("item_id", "statistics")
        logEvent("select_content", args)
        val more = fm.findFragmentByTag("More")
        if (!fm.isStateSaved && more != null) {
            val statistics = StatisticsDialogFragment.newInstance()
            fm.beginTransaction().hide(more).add(statistics, "Statistics").addToBackStack("Statistics").commit()
        }
    }

    ///////////////////////////////////////
    // GameNumberDialogFragment listener //
    ///////////////////////////////////////
    override fun onSuitCountChanged(number: Int) {
        // Any change of suit count restarts the activity through resetGame; number is not used
        // here.
        resetGame()
    }

    ///////////////////////////////////////
    // DialogInterface listener          //
    ///////////////////////////////////////
    override fun onDismiss(dialogInterface: DialogInterface) {
        // Each call pops one back stack entry, the top one. If a dialog reports both onCancel and
        // onDismiss here, two entries are popped.
        val fm = supportFragmentManager
        if (!fm.isStateSaved) {
            fm.popBackStack()
        } else {
            Logcat.warning(
                GameActivity::class.java.simpleName,
                "Oops! FragmentManager already saved state. Can't pop backstack on dismiss"
            )
        }
    }

    override fun onCancel(dialogInterface: DialogInterface) {
        // Behaves exactly like onDismiss, including its log text.
        val fm = supportFragmentManager
        if (!fm.isStateSaved) {
            fm.popBackStack()
        } else {
            Logcat.warning(
                GameActivity::class.java.simpleName,
                "Oops! FragmentManager already saved state. Can't pop backstack on dismiss"
            )
        }
    }

    ///////////////////////////////////////
    // GameActivityCallback Listener     //
    ///////////////////////////////////////
    override fun setNewGamePending(enabled: Boolean) {
        // Stored in pendingNewGame, which isNewGamePending returns and onSaveInstanceState keeps.
        pendingNewGame = enabled
    }

    override fun isRestartPending(): Boolean {
        return pendingRedeal
    }

    override fun isNewGamePending(): Boolean {
        return pendingNewGame
    }

    /**
     * Stored in pendingRedeal, which isRestartPending returns and onSaveInstanceState keeps.
     */
    override fun setRestartPending(enabled: Boolean) {
        pendingRedeal = enabled
    }

    /**
     * Kotlin's elvis operator binds tighter than &&, so this reads as (sound loaded or false) and
     * (banner done or false). The interstitial state plays no part, and the result is false
     * without a handler.
     */
    override fun isActivityReady(): Boolean {
        return eventHandler?.isSoundLoaded ?: false && eventHandler?.isBannerDone ?: false
    }

    /**
     * Wins, not games played, decide the prompt. If the user has not rated (key_rate_now is false)
     * and wins reach RemoteParams.minGamesForRating, askDialog is shown instead of the
     * interstitial. For example, with a minimum of 10 and no rating yet, 12 wins bring the prompt
     * and no ad, while 9 wins bring the ad.
     */
    override fun showInterstitialIfNeeded() {
        val defaults =
            getSharedPreferences(getString(R.string.default_prefs), Context.MODE_PRIVATE)
        val numMatches = sumWinStats(this)
        val purchased = defaults.getBoolean(getString(R.string.key_rate_now), false)
        var minGamesToPlay = 0
        synchronized(RemoteParams::class.java) {
            minGamesToPlay = RemoteParams.minGamesForRating
        }
        if (!purchased && numMatches >= minGamesToPlay) {
            // Without askDialog, as after onDestroy, the method falls through to the interstitial.
            if (null != askDialog) {
                askDialog!!.show()
                return
            }
        }
        // Reached when the user has rated, has too few wins, or there is no askDialog. Nothing
        // happens when there is no ad manager.
        adManager?.showAd(interstitialAdId)
    }

    override fun recordEvent(name: String, value: String) {
        analyticsManager?.setUserProperty(name, value)
    }

    override fun logEvent(name: String, params: Bundle) {
        analyticsManager?.logEventWithParams(name, params)
    }

    override fun getTrackingId(): String? {
        return analyticsManager?.analyticsId
    }

    override fun getApiClientManager(): GameApiClientManager? {
        return gameApiClientManager
    }

    /**
     * Returns whether showAd reports the interstitial as shown. onSubmit uses a false result to
     * pop the More menu itself.
     */
    override fun showInterstitial(): Boolean {
        return if (null != adManager) {
            adManager!!.showAd(interstitialAdId)
        } else {
            false
        }
    }

    ///////////////////////////////////////
    // EventHandler/OnSoundLoadListener  //
    ///////////////////////////////////////
    override fun onSampleLoaded(sampleId: Int, totalLoaded: Int) {
        // only report the first failure
        if (soundLoadFailed) {
            return
        }
        (application as SolitaireApplication).showToast(
            getString(R.string.sound_load_failed),
            Toast.LENGTH_LONG,
            Gravity.BOTTOM
        )
        // notify the handler of the failure
        soundLoadFailed = true
        // Every call is handled as a load failure, whatever sampleId and totalLoaded are. The
        // message makes the handler unregister the listener and set isSoundLoaded, so the game can
        // start without sounds, and the pending timeout is dropped because the result is already
        // known.
        eventHandler?.sendEmptyMessage(EventHandler.SOUND_LOAD_FAILED)
        eventHandler?.removeMessages(EventHandler.SOUND_LOAD_TIMEOUT)
    }

    override fun onLoadingFinished() {
        // notify the handler that sounds are loaded
        eventHandler?.sendEmptyMessage(EventHandler.SOUND_LOADED)
        // Clears the timeout so a late SOUND_LOAD_TIMEOUT does not run after the load is known to
        // be done; the handler's sound case also removes it.
        eventHandler?.removeMessages(EventHandler.SOUND_LOAD_TIMEOUT)
    }

    ///////////////////////////////////////
    // VictoryDialogFragment listener    //
    ///////////////////////////////////////
    override fun hideLoadingScreen() {
        // Removes LoadingFragment if it is present. showLoadingScreen adds it to the container at
        // most once, so one call here clears it.
        val fm = supportFragmentManager
        if (fm.isStateSaved) {
            return
        }
        val loadingFragment = fm.findFragmentByTag("LoadingFragment")
        if (null != loadingFragment) {
            fm.beginTransaction().remove(loadingFragment).commit()
        }
    }

    override fun showLoadingScreen() {
        if (supportFragmentManager.isStateSaved) {
            return
        }
        val fm = supportFragmentManager
        if (null == fm.findFragmentByTag("LoadingFragment")) {
            fm.beginTransaction().add(R.id.container, LoadingFragment(), "LoadingFragment").commit()
        }
    }

    override fun showSettings() {
        // Settings goes into the container over the hidden game fragment, on back stack entry
        // Settings, so a back press pops it and shows the game again. The tap is logged only when
        // state is not saved.
        val fm = supportFragmentManager
        if (!fm.isStateSaved) {
            val args = Bundle()
            args.putString("content_type", "button")
            args.putString("item_id", "settings")
            logEvent("select_content", args)
            val gameFrag = fm.findFragmentByTag("game_fragment")
            if (null != gameFrag) {
                val settings = SettingsFragment.newInstance()
                fm.beginTransaction().setCustomAnimations(R.anim.abc_fade_in, R.anim.abc_fade_out)
                    .hide(gameFrag).add(R.id.container, settings, "Settings")
                    .addToBackStack("Settings").commit()
            }
        }
    }

    /**
     * Logs the restart tap, then reuses onSubmit, so a restart goes through the same interstitial
     * and More handling as entering a game number.
     */
    override fun restartGame(gameId: Long) {
        val args = Bundle()
        args.putString("content_type", "button")
        args.putString("item_id", "restart")
        logEvent("select_content", args)

        onSubmit(gameId)
    }

    override fun onSubmit(gameId: Long) {
        // Only a game_fragment that implements OnSubmitListener receives the id. The interstitial
        // is tried first: if it is not shown, More is popped here, and if it is shown, onAdClosed
        // pops More when the ad closes. Either way the game fragment receives gameId at once.
        val fm = supportFragmentManager
        if (!fm.isStateSaved) {
            val gameFragment = fm.findFragmentByTag("game_fragment")
            if (gameFragment is GameNumberDialogFragment.OnSubmitListener) {
                if (!showInterstitial()) {
                    // throw out
                    fm.popBackStack("More", FragmentManager.POP_BACK_STACK_INCLUSIVE)
                }
                gameFragment.onSubmit(gameId)
            }
        }
    }

    override fun showVictory(
        moves: Int,
        timeSeconds: Int,
        gameNumber: Long,
        movesRecord: Boolean,
        timeRecord: Boolean
    ) {
        // The victory dialog is added by tag, without a back stack entry, and only while state is
        // not saved.
        val fm = supportFragmentManager
        if (!fm.isStateSaved) {
            val dialog =
                VictoryDialogFragment.newInstance(this, moves, timeSeconds, gameNumber, movesRecord, timeRecord)
            val d = dialog.dialog
            if (null != d && d.isShowing) {
                d.dismiss()
            }
            fm.beginTransaction().add(dialog, "VictoryDialogFragment").commit()
        }
    }

    ///////////////////////////////////////
    // Activity lifecycle                //
    ///////////////////////////////////////
    override fun onConfigurationChanged(newConfig: Configuration) {
        // Every configuration change that reaches this callback recreates the activity, so layout
        // and fragments are rebuilt as after a restart.
        super.onConfigurationChanged(newConfig)
        recreate()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Because readAgain is false, the defaults from R.xml.preferences are written only the
        // first time.
        PreferenceManager.setDefaultValues(this, R.xml.preferences, false)
        setContentView(R.layout.activity_game)

        // acquire the analytics manager
        analyticsManager =
            AnalyticsManagerLocator.createAnalyticsManager(this)
                .also { it?.onStop(this) }
        // acquire the ad manager
        adManager = AdManagerLocator.createAdManager(this)
        gameApiClientManager =
            GameApiClientManagerLocator.createGameApiClientManager(this)
                .also { it?.onStop(this) }
        // The consent manager receives the ad and analytics managers created just above, so it
        // must be created after them.
        consentManager = ConsentManagerLocator.createConsentManager(this, adManager, analyticsManager)
        // prep handler
        eventHandler = EventHandler(this)
        // Later only logs. Yes and Never set key_rate_now, which stops showInterstitialIfNeeded
        // from showing askDialog again.
        positiveDialog = AlertDialog.Builder(this)
            .setTitle(getString(R.string.rate_now_title))
            .setMessage(getString(R.string.rate_now_message))
            .setPositiveButton(getString(R.string.rate_now_yes)) {
                    di: DialogInterface, i: Int ->
                onRateNowYes(this, di, i)
            }
            .setNeutralButton(getString(R.string.rate_now_later)) { dialog, which -> onRateLater(this, dialog, which) }
            .setNegativeButton(getString(R.string.rate_now_never)) { dialog, which -> onRateNever(this, dialog, which) }
            .create()
        // Both survey buttons set key_rate_now, and Yes also opens the intent_book page through
        // showHowToPlay.
        negativeDialog = AlertDialog.Builder(this)
                .setTitle(getString(R.string.survey_title))
                .setMessage(getString(R.string.survey_message))
                .setPositiveButton(getString(R.string.survey_yes)) {
                        dialog, which -> onSurveyYes(this, dialog, which)
                }
                .setNegativeButton(getString(R.string.survey_no)) { dialog, which -> onSurveyNo(this, dialog, which) }
                .create()
        // askDialog has no title. Its buttons record the liked answer and open positiveDialog or
        // negativeDialog.
        askDialog = AlertDialog.Builder(this)
            .setMessage(getString(R.string.like_game_message))
                .setPositiveButton(getString(R.string.like_yes)) {
                    dialog, which -> this.onLikeYesClicked(this, dialog, which)
            }
                .setNegativeButton(getString(R.string.like_no)) { dialog, which -> this.onLikeNoClicked(this, dialog, which) }
                .create()
        // None of the three can be cancelled, so only a button closes each one, and a back press
        // or an outside tap cannot cut short the ask-then-rate-or-survey flow.
        negativeDialog?.setCancelable(false)
        positiveDialog?.setCancelable(false)
        askDialog?.setCancelable(false)
        // Reopens the dialog that onSaveInstanceState found showing. At most one name is saved, so
        // at most one dialog comes back.
        if (savedInstanceState != null) {
            if (savedInstanceState.containsKey("dialog")) {
                val which = savedInstanceState.getString("dialog")
                if (which != null) {
                    when (which) {
                        "positiveDialog" -> {
                            positiveDialog?.show()
                        }
                        "askDialog" -> {
                            askDialog?.show()
                        }
                        "negativeDialog" -> {
                            negativeDialog?.show()
                        }
                    }
                }
            }
        }
        // The flavor and version_code user properties are recorded only on a fresh start; on
        // recreation the two pending flags are restored instead.
        if (savedInstanceState == null) {
            val flavor = "googlePlayGoogleServicesFree"
            recordEvent("flavor", flavor)

            val versionCode = String.format(Locale.getDefault(), "%d", 36)
            recordEvent("version_code", versionCode)
        } else {
            pendingNewGame = savedInstanceState.getBoolean("pendingNewGame")
            pendingRedeal = savedInstanceState.getBoolean("pendingRedeal")
        }
        // add onBackPressedCallback
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            // When there are back stack entries and state is not saved, back pops one entry.
            // Otherwise, unless an interstitial is open, finishing takes two presses within 2000
            // ms: the first shows a toast and sets exitRequested. For example, presses at 0 and
            // 1500 ms exit, while presses at 0 and 2500 ms show the toast twice.
            override fun handleOnBackPressed() {
                val fm = supportFragmentManager
                if (!fm.isStateSaved && fm.backStackEntryCount > 0) {
                    fm.popBackStack()
                } else if (!adPending) {
                    // exit the app
                    AdManager.disableAds()
                    // AdManager.disableAds has already run at this point, on the first press as
                    // well as the second.
                    if (!exitRequested) {
                        exitRequested = true
                        Toast.makeText(this@GameActivity, R.string.back_to_exit, Toast.LENGTH_SHORT)
                            .show()
                        // The reset runs on the handler, and removeCallbacksAndMessages in
                        // onDestroy drops it if it has not run yet.
                        eventHandler?.postDelayed(
                            {
                                exitRequested =
                                    false
                            },
                            2000
                        )
                    } else {
                        // exit immediately
                        removeAllHandlerMessages()
                        // Queued ad and sound messages are removed first, so none of them is
                        // handled against the finishing activity.
                        finish()
                    }
                }
            }
        })
        // setup ads
        setupAds()
        // setup fragments
        setupFragments()
    }

    /**
     * Drops only the two timeouts and leaves AD_DONE and sound results queued. onStop uses this,
     * while the exit path uses removeAllHandlerMessages.
     */
    private fun removeTimeoutMessages() {
        eventHandler?.removeMessages(EventHandler.SOUND_LOAD_TIMEOUT)
        eventHandler?.removeMessages(EventHandler.AD_TIMEOUT)
    }

    /**
     * Removes every message code the handler knows, but not posted Runnables such as the
     * exitRequested reset.
     */
    private fun removeAllHandlerMessages() {
        eventHandler?.removeMessages(EventHandler.SOUND_LOAD_TIMEOUT)
        eventHandler?.removeMessages(EventHandler.AD_TIMEOUT)
        eventHandler?.removeMessages(EventHandler.AD_DONE)
        eventHandler?.removeMessages(EventHandler.RELOAD_AD)
        eventHandler?.removeMessages(EventHandler.SOUND_LOAD_FAILED)
        eventHandler?.removeMessages(EventHandler.SOUND_LOADED)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        Logcat.info(GameActivity::class.java.simpleName, "onSaveInstanceState...")
        super.onSaveInstanceState(outState)
        // The dialogs are checked in the order ask, positive, negative, and only the first one
        // showing is saved under dialog, which onCreate reopens.
        if (askDialog != null && askDialog!!.isShowing) {
            outState.putString("dialog", "askDialog")
        } else if (positiveDialog != null && positiveDialog!!.isShowing) {
            outState.putString("dialog", "positiveDialog")
        } else if (negativeDialog?.isShowing == true) {
            outState.putString("dialog", "negativeDialog")
        }
        // Saved through the getters, which return the values that setRestartPending and
        // setNewGamePending store.
        outState.putBoolean("pendingRedeal", isRestartPending())
        outState.putBoolean("pendingNewGame", isNewGamePending())
    }

    override fun onStart() {
        super.onStart()
        analyticsManager?.onStart(this)
        gameApiClientManager?.onStart(this)
        adManager?.onStart(this)
        // The ad timeout that onStop drops is posted again while the banner is not done.
        if (eventHandler?.isBannerDone == false && !eventHandler!!.hasMessages(EventHandler.AD_TIMEOUT)) {
            eventHandler?.sendEmptyMessageDelayed(EventHandler.AD_TIMEOUT, RemoteParams.adTimeout.toLong())
        }
        // app_open is logged on every start, including a return from the background.
        logEvent("app_open", Bundle())
        Logcat.info(GameActivity::class.java.simpleName, "Starting...")
    }

    override fun onResume() {
        Logcat.info(GameActivity::class.java.simpleName, "onResume")
        super.onResume()
        // The managers' onCreate hooks are called here, so they run on every resume. loadSounds
        // also runs on every resume and posts either SOUND_LOADED or a new timeout.
        analyticsManager?.onCreate(this)
        gameApiClientManager?.onCreate(this)
        adManager?.onCreate(this)
        loadSounds()
    }

    override fun onPause() {
        val app = application as SolitaireApplication
        Logcat.info(GameActivity::class.java.simpleName, "onPause")
        analyticsManager?.onPause(this)
        gameApiClientManager?.onPause(this)
        // Sound streams are stopped before the ad manager pauses and before super.onPause.
        app.stopAllStreams()
        adManager?.onPause(this)
        super.onPause()
    }

    override fun onStop() {
        super.onStop()
        // The managers' onDestroy hooks are called here, so they run on every stop.
        adManager?.onDestroy(this)
        analyticsManager?.onDestroy(this)
        gameApiClientManager?.onDestroy(this)
        // Pending timeouts are dropped while stopped. onResume calls loadSounds again, which posts
        // a new sound timeout, and onStart posts the ad timeout again.
        removeTimeoutMessages()
        Logcat.info(GameActivity::class.java.simpleName, "Stopping...")
    }

    override fun onDestroy() {
        super.onDestroy()
        Logcat.info(GameActivity::class.java.simpleName, "onDestroy")
        // unset load listener
        (application as SolitaireApplication).requestLoadListener(null)
        // The managers' onResume hooks are called during teardown, before their references are
        // cleared.
        analyticsManager?.onResume(this)
        analyticsManager = null
        gameApiClientManager?.onResume(this)
        // The banner view is detached from the holder before its ad is removed, and
        // interstitialAdId is removed whatever its value.
        if (bannerAdId != -1) {
            val adLayout = findViewById<ViewGroup>(R.id.interstitial_holder)
            val data = adManager?.getData(bannerAdId) as View?
            if (null != data) {
                adLayout.removeView(data)
            }
            adManager?.removeAd(bannerAdId)
        }
        adManager?.removeAd(interstitialAdId)
        adManager?.onResume(this)
        gameApiClientManager = null
        // dismiss outstanding dialogs
        if (positiveDialog?.isShowing == true) {
            // Showing dialogs are dismissed before their references are dropped, because a dialog
            // left showing when its activity is destroyed leaks its window.
            positiveDialog?.dismiss()
        }
        if (negativeDialog?.isShowing == true) {
            negativeDialog?.dismiss()
        }
        positiveDialog = null
        negativeDialog = null
        if (askDialog?.isShowing == true) {
            askDialog?.dismiss()
        }
        askDialog = null
        // remove queued messages
        eventHandler?.removeCallbacksAndMessages(null)
        // Once this is null, onAdLoaded and the interstitial branch of onAdFailed only log or
        // return.
        eventHandler = null
        // release any resources by the consent manager
        consentManager?.release()
        consentManager = null
    }

    //////////////////////////////////
    // Options Menu and preferences //
    //////////////////////////////////

    override fun onTrimMemory(level: Int) {
        super.onTrimMemory(level)
        Logcat.info(
            GameActivity::class.java.simpleName,
            String.format(Locale.getDefault(), "onTrimMemory(). Level: %d", level)
        )
        // Each KlondikeGameFragment among the added fragments receives the trim level through
        // stopCelebration. Any Exception is logged and swallowed so it does not propagate out of
        // the callback.
        try {
            val fm = supportFragmentManager
            for (frag in fm.fragments) {
                if (frag is KlondikeGameFragment) {
                    frag.stopCelebration(level)
                }
            }
        } catch (ex: Exception) {
            Logcat.warning(GameActivity::class.java.simpleName, "Exception caught.")
        }
    }

    override fun showAbout() {
        // display about screen
        val defaults = PreferenceManager.getDefaultSharedPreferences(this)
        // Picks the about URL from the stored mode. A default or null mode uses github_url, and
        // the freecell, spider and spiderette modes use their own URLs; any other mode keeps
        // github_url.
        var mode = defaults.getString(getString(R.string.pref_game_mode), getString(R.string.default_mode))
        var aboutUrl = R.string.github_url
        if (mode == null || mode == getString(R.string.default_mode)) {
            aboutUrl = R.string.github_url
        } else if (mode ==
            getString(R.string.freecell_mode)
        ) {
            aboutUrl = R.string.freecell_about_url
        } else if (mode ==
            getString(R.string.spider_mode)
        ) {
            aboutUrl = R.string.spider_about_url
        } else if (mode ==
            getString(R.string.spiderette_mode)
        ) {
            aboutUrl = R.string.spiderette_about_url
        }
        val web = Intent(Intent.ACTION_VIEW)
        web.data = Uri.parse(getString(aboutUrl))
        try {
            startActivity(web)
        } catch (ex: ActivityNotFoundException) {
            Toast.makeText(this@GameActivity, R.string.no_web_browser, Toast.LENGTH_LONG).show()
        }
    }

    /**
     * Delivery waits for the game API client through sendWhenReady, but the unlock is logged at
     * once on every call.
     */
    override fun unlockAchievement(id: String) {
        gameApiClientManager?.sendWhenReady(id)
        val args = Bundle()
        args.putString("achievement_id", id)
        // log unlock
        logEvent("unlock_achievement", args)
    }

    /**
     * Progress is always sent, but unlock_achievement is logged only once numWins reaches target.
     * For example, 9 of 10 logs nothing, while 10 of 10 and 11 of 10 each log.
     */
    override fun incrementAchievement(id: String, numWins: Int, target: Int) {
        gameApiClientManager?.sendWithArgsWhenReady(id, numWins, target)
        if (numWins >= target) {
            val args = Bundle()
            args.putString("achievement_id", id)
            logEvent("unlock_achievement", args)
        }
    }

    /**
     * Runs on the main looper and holds the activity only weakly, so messages still queued after
     * destruction do not keep it alive. The three flags start false, only this handler sets them,
     * and once set they stay true for the handler's life.
     */
    private class EventHandler internal constructor(activity: GameActivity) :
        Handler(Looper.getMainLooper()) {
        private val activityRef: WeakReference<GameActivity>
        // check sound state
        var isSoundLoaded = false
            private set
        var isBannerDone = false
            private set
        var isInterstitialDone = false
            private set

        init {
            this.activityRef = WeakReference(activity)
            isSoundLoaded = false
            isBannerDone = false
            isInterstitialDone = false
        }

        override fun handleMessage(msg: Message) {
            // If the activity has already been collected, the message gets the default handling.
            val activity: GameActivity? = activityRef.get()
            if (activity == null) {
                super.handleMessage(msg)
                return
            }
            val app: SolitaireApplication = activity.application as SolitaireApplication
            when (msg.what) {
                // All three outcomes set isSoundLoaded, so a failure or a timeout lets the game
                // start without sounds instead of waiting.
                SOUND_LOADED, SOUND_LOAD_FAILED, SOUND_LOAD_TIMEOUT -> {
                    if (msg.what == SOUND_LOAD_TIMEOUT) {
                        Logcat.info(EventHandler::class.java.simpleName, "Sound load timeout")
                    }
                    // The listener is dropped on failure, and on timeout only while the sound
                    // state is not 2; SOUND_LOADED keeps it.
                    if (msg.what != SOUND_LOADED && (msg.what == SOUND_LOAD_FAILED || app.getSoundState() != 2)) {
                        // stop listening for sound load events
                        app.requestLoadListener(null)
                    }
                    Logcat.info(
                        EventHandler::class.java.simpleName,
                        if (msg.what == SOUND_LOAD_FAILED) "SOUND_LOAD_FAILED" else if (msg.what != SOUND_LOAD_TIMEOUT) "SOUND_LOADED" else "SOUND_LOAD_TIMEOUT"
                    )
                    // clear pending sound load messages
                    this.removeMessages(SOUND_LOAD_TIMEOUT)
                    this.removeMessages(SOUND_LOAD_FAILED)
                    isSoundLoaded = true
                }
                AD_DONE -> {
                    // arg1 is a bit set in which 1 marks the banner and 2 the interstitial, so 3
                    // would mark both. Marking the banner done also cancels the AD_TIMEOUT that
                    // setupAds or onStart posted.
                    if (msg.arg1 and AD_DONE_BANNER == AD_DONE_BANNER) {
                        Logcat.info(EventHandler::class.java.simpleName, "AD_DONE BANNER_AD")
                        isBannerDone = true
                        this.removeMessages(AD_TIMEOUT)
                    }
                    if (msg.arg1 and AD_DONE_INTERSTITIAL == AD_DONE_INTERSTITIAL) {
                        Logcat.info(
                            EventHandler::class.java.simpleName,
                            "AD_DONE INTERSTITIAL_AD"
                        )
                        isInterstitialDone = true
                    }
                }
                // The timeout marks only the banner done and leaves the interstitial state
                // unchanged.
                AD_TIMEOUT -> {
                    // cancel the timeout message
                    this.removeMessages(AD_TIMEOUT)
                    isBannerDone = true
                    Logcat.info(EventHandler::class.java.simpleName, "Ad timeout")
                }
                // arg1 is the ad id passed to reloadAd, where -1 means any ad that is not done
                // yet.
                RELOAD_AD -> {
                    Logcat.info(
                        EventHandler::class.java.simpleName,
                        String.format(Locale.getDefault(), "Reloading ad %d", msg.arg1)
                    )
                    activity.reloadAd(msg.arg1)
                }
                else -> super.handleMessage(msg)
            }

            // once sounds and the banner ad are done, refresh the game
            if (activity.isActivityReady()) {
                // This runs after every handled message, so once the activity is ready, each later
                // message, such as an interstitial AD_DONE, calls sendReadyMessage again. Nothing
                // is sent while state is saved or when game_fragment is not a GameFragment.
                val fm = activity.supportFragmentManager
                if (!fm.isStateSaved) {
                    val fragment = fm.findFragmentByTag("game_fragment")
                    if (fragment is GameFragment) {
                        fragment.sendReadyMessage()
                    }
                }
            }
        }

        /**
         * Message codes for this handler. Each is distinct, and removeAllHandlerMessages lists all
         * six.
         */
        companion object {
            // Ads and sounds status messages
            const val SOUND_LOADED = 102
            const val SOUND_LOAD_TIMEOUT = 104
            const val SOUND_LOAD_FAILED = 103
            const val AD_DONE = 108
            const val AD_TIMEOUT = 109
            const val RELOAD_AD = 111
        }
    }

    companion object {

        /**
         * Runs once when the class is initialized, before any activity instance exists, and
         * enables vector drawables from resources for AppCompat.
         */
        init {
            // allow vector drawables from resources
            AppCompatDelegate.setCompatVectorFromResourcesEnabled(true)
        }

        // Ad type
        private const val BANNER_AD = 0
        /**
         * Ad types passed to registerAd and compared with getType in the ad callbacks.
         */
        private const val INTERSTITIAL_AD = 1
        // Ad done flags
        private const val AD_DONE_BANNER = 1
        /**
         * Bit values combined in the arg1 of AD_DONE and tested with a bitwise and in the handler.
         */
        private const val AD_DONE_INTERSTITIAL = 2

        /**
         * Sums wins stored in settings_prefs. The Klondike draw-1 and draw-3 keys are read as they
         * are, while the freecell and spider keys are read three times, with 1, 2 and 4 appended,
         * and added up; missing keys count as 0. For example, draw1 3, draw3 2, freecell key plus
         * 1 at 1 and spider key plus 2 at 4 give 10.
         */
        fun sumWinStats(context: Context): Int {
            val items = intArrayOf(
                R.string.win_klondike_draw1,
                R.string.win_klondike_draw3,
                R.string.win_freecell,
                R.string.win_spider
            )
            val sProgress =
                context.getSharedPreferences(context.getString(R.string.settings_prefs), Context.MODE_PRIVATE)
            var sum = 0
            for (i in items.indices) {
                val key = context.getString(items[i])
                sum += when (items[i]) {
                    R.string.win_freecell, R.string.win_spider ->
                        sProgress.getInt(key + '1', 0) +
                                sProgress.getInt(key + '2', 0) +
                                sProgress.getInt(key + '4', 0)
                    else -> sProgress.getInt(key, 0)
                }
            }
            return sum
        }

        /**
         * Uses the same summing scheme as sumWinStats, over the games-played keys.
         */
        fun getTotalGamesPlayed(context: Context): Int {
            val items = intArrayOf(
                R.string.games_played_klondike_draw1,
                R.string.games_played_klondike_draw3,
                R.string.games_played_freecell,
                R.string.games_played_spider
            )
            val sProgress =
                context.getSharedPreferences(context.getString(R.string.settings_prefs), Context.MODE_PRIVATE)
            var sum = 0
            for (i in items.indices) {
                val key = context.getString(items[i])
                sum += when (items[i]) {
                    R.string.games_played_freecell, R.string.games_played_spider ->
                        sProgress.getInt(key + '1', 0) +
                                sProgress.getInt(key + '2', 0) +
                                sProgress.getInt(key + '4', 0)
                    else -> sProgress.getInt(key, 0)
                }
            }
            return sum
        }

        /**
         * Opens the store page through a market: URI and shows a toast when no app handles it.
         * key_rate_now is set whether or not the page opened.
         */
        private fun onRateNowYes(activity: GameActivity, dialogInterface: DialogInterface, i: Int) {
            val args = Bundle()
            args.putString("content_type", "rate_now")
            args.putString("item_id", "yes")
            activity.logEvent("select_content", args)
            val playStore =
                Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=me.tiju.solitaire"))
            try {
                activity.startActivity(playStore)
            } catch (ex: ActivityNotFoundException) {
                Toast.makeText(activity, R.string.no_google_play, Toast.LENGTH_LONG).show()
            }
            activity.getSharedPreferences(activity.getString(R.string.default_prefs), Context.MODE_PRIVATE).edit()
                .putBoolean(activity.getString(R.string.key_rate_now), true).apply()
        }

        /**
         * Only logs and leaves key_rate_now false, so showInterstitialIfNeeded shows askDialog
         * again on its next call.
         */
        private fun onRateLater(activity: GameActivity, dialogInterface: DialogInterface, i: Int) {
            val args = Bundle()
            args.putString("content_type", "rate_now")
            args.putString("item_id", "later")
            activity.logEvent("select_content", args)
        }

        /**
         * item_id is the string false here, and key_rate_now is set so the prompt stops.
         */
        private fun onRateNever(activity: GameActivity, dialogInterface: DialogInterface, i: Int) {
            val args = Bundle()
            args.putString("content_type", "rate_now")
            args.putString("item_id", "false")
            activity.logEvent("select_content", args)
            activity.getSharedPreferences(activity.getString(R.string.default_prefs), Context.MODE_PRIVATE).edit()
                .putBoolean(activity.getString(R.string.key_rate_now), true).apply()
        }


        /**
         * Sets key_rate_now, then opens the intent_book page through showHowToPlay.
         */
        private fun onSurveyYes(activity: GameActivity, dialogInterface: DialogInterface, i: Int) {
            val args = Bundle()
            args.putString("content_type", "do_survey")
            args.putString("item_id", "yes")
            activity.logEvent("select_content", args)
            activity.getSharedPreferences(activity.getString(R.string.default_prefs), Context.MODE_PRIVATE).edit()
                    .putBoolean(activity.getString(R.string.key_rate_now), true).apply()
            activity.showHowToPlay()
        }

        /**
         * Logs and sets key_rate_now, which ends the prompt without opening anything.
         */
        private fun onSurveyNo(activity: GameActivity, dialogInterface: DialogInterface, i: Int) {
            val args = Bundle()
            args.putString("content_type", "do_survey")
            args.putString("item_id", "no")
            activity.logEvent("select_content", args)
            activity.getSharedPreferences(activity.getString(R.string.default_prefs), Context.MODE_PRIVATE).edit()
                .putBoolean(activity.getString(R.string.key_rate_now), true).apply()
        }
    }
}
