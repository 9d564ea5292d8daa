/*
 * Keeps the splash screen up until a gate of four conditions holds, then checks the remote latest
 * version and either offers an update or opens game selection. The nested EventHandler owns the
 * gate: three per-instance flags (view ready, consent done, config ready) and a static
 * loadFinished flag that can be set from outside through setLoadFinished. onResume starts a
 * repeating timeout message and calls loadConsent, whose consent listener, or the consent dialog
 * callbacks it leads to, write RemoteParams flags and mark config ready. onPause dismisses
 * dialogs, removes fragments and resets the handler, so each resume runs the wait again from the
 * start.
 */
package me.zalbevex.solitaire

import android.app.Dialog
import android.content.ActivityNotFoundException
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.preference.PreferenceManager

import java.lang.ref.WeakReference
import java.util.Locale

import me.zalbevex.gameutils.AdConsentDialogFragment
import me.zalbevex.gameutils.AdEventListener
import me.zalbevex.gameutils.AdManager
import me.zalbevex.gameutils.AnalyticsConsentDialogFragment
import me.zalbevex.gameutils.AnalyticsManager
import me.zalbevex.gameutils.BaseConsentManager
import me.zalbevex.gameutils.ConsentListener
import me.zalbevex.gameutils.Logcat
import me.zalbevex.gameutils.RemoteParams

class SplashActivity : AppCompatActivity(), AdConsentDialogFragment.AdConsentActionListener,
    AnalyticsConsentDialogFragment.AnalyticsConsentListener, AdEventListener {

  private var mConsentManager: BaseConsentManager? = null
  private var mHandler: EventHandler? = null
  private var mAlertDialog: AlertDialog? = null
  private var mAdManager: AdManager? = null
  private var mAnalyticsManager: AnalyticsManager? = null
  private var mAdDialog: Dialog? = null
  private var mAnalyticsDialog: Dialog? = null

  /**
   * Runs once checkAndLaunch sees every condition met. It returns early while finishing and closes
   * any open dialog first. When the local number is below RemoteParams.latestVersion, it shows a
   * prompt; otherwise it goes straight to game selection.
   */
  private fun checkVersion() {
    if (isFinishing) {
      return
    }

    if (hasAnyDialogShowing()) {
      dismissDialogs()
    }

    // Read under the RemoteParams class lock, the same lock every RemoteParams write in this class
    // takes.
    val latestVersion = synchronized(RemoteParams::class.java) {
      RemoteParams.latestVersion
    }

    Logcat.error(SplashActivity::class.java.simpleName, "Latest version: $latestVersion")
    val thisVersion = 36

    // For example, a latestVersion of 37 shows the prompt, while 36 or lower skips it.
    if (thisVersion < latestVersion) {
      val onActionListener = DialogInterface.OnClickListener { dialogInterface, which ->
        when (which) {
          DialogInterface.BUTTON_POSITIVE -> {
            val playStoreUri = Uri.parse("market://details?id=com.example.solitaire")
            val playStoreIntent = Intent(Intent.ACTION_VIEW, playStoreUri)
            try {
              startActivity(playStoreIntent)
            } catch (e: ActivityNotFoundException) {
              Toast.makeText(this@SplashActivity, R.string.unable_to_launch_app_store, Toast.LENGTH_LONG).show()
            }

            // Finishing runs even when the store could not be launched, so the user sees the toast
            // and the splash still closes.
            finish()
          }
          else -> openGameSelection()
        }
      }
      val builder = AlertDialog.Builder(this, R.style.AppTheme_Dialog)
      builder.setTitle(R.string.title_upgrade_install)
      builder.setMessage(R.string.update_install_message)
      builder.setPositiveButton(R.string.label_update_install_yes, onActionListener)
      builder.setNegativeButton(R.string.label_update_install_no, onActionListener)
      // Because the dialog can't be cancelled, one of its two buttons is the only way forward.
      builder.setCancelable(false)

      mAlertDialog = builder.create()
      mAlertDialog?.show()
    } else {
      openGameSelection()
    }
  }

  /**
   * Dismisses only the dialogs that exist and are showing. The references are kept, so
   * hasAnyDialogShowing reports false afterwards.
   */
  private fun dismissDialogs() {
    if (mAlertDialog != null) {
      if (mAlertDialog!!.isShowing) {
        mAlertDialog!!.dismiss()
      }
    }

    if (mAdDialog != null) {
      if (mAdDialog!!.isShowing) {
        mAdDialog!!.dismiss()
      }
    }

    if (mAnalyticsDialog != null) {
      if (mAnalyticsDialog!!.isShowing) {
        mAnalyticsDialog!!.dismiss()
      }
    }
  }

  private fun hasAnyDialogShowing(): Boolean {
    return (
        (mAlertDialog != null && mAlertDialog!!.isShowing)
            || (mAdDialog != null && mAdDialog!!.isShowing)
            || (mAnalyticsDialog != null && mAnalyticsDialog!!.isShowing))
  }

  /**
   * Finishing right after the start keeps the splash off the back stack.
   */
  private fun openGameSelection() {
    val gameSelectionIntent = Intent(this@SplashActivity, GameSelectionActivity::class.java)
    gameSelectionIntent.action = Intent.ACTION_RUN
    startActivity(gameSelectionIntent)
    this@SplashActivity.finish()
  }

  /**
   * With no consent manager, or with neither an ad nor an analytics manager, config is marked
   * ready at once so the gate doesn't wait on consent. Otherwise the listener below decides what
   * happens once the consent manager reports.
   */
  private fun loadConsent() {
    if (mConsentManager == null || (mAdManager == null && mAnalyticsManager == null)) {
      mHandler?.markConfigReady()
      return
    }

    val pref = PreferenceManager.getDefaultSharedPreferences(this)
    val consentListener = object : ConsentListener {
      // Copies the saved personalized-ads preference, defaulting to true, into RemoteParams when
      // no consent is needed.
      override fun onConsentNotRequired() {
        mHandler?.markConfigReady()

        synchronized(RemoteParams::class.java) {
          RemoteParams.personalizedAds = pref.getBoolean(
            this@SplashActivity.getString(R.string.preference_access_personalized_ads), true)
        }
      }

      override fun onConsentResult(inEea: Boolean, personalized: Boolean) {
        // Personalized ads stay on unless the user is in the EEA without personalized consent. For
        // example, inEea=true with personalized=false gives false. The saved preference holds the
        // same value.
        synchronized(RemoteParams::class.java) { RemoteParams.personalizedAds = !inEea || personalized }
        pref.edit().putBoolean(this@SplashActivity.getString(R.string.preference_access_personalized_ads),
            if (!inEea) true else personalized).apply()
        mHandler?.markConfigReady()
      }

      // Attaches the consent UI, which asks for the consent still missing.
      override fun onConsentRequired() {
        mConsentManager?.attach(this@SplashActivity.supportFragmentManager)
      }

    }

    mConsentManager?.setConsentListener(consentListener)
  }

  /**
   * Forwards to the consent manager, then opens the privacy page in LegaleseActivity through an
   * explicit class with a view URI, and shows a toast if it can't start.
   */
  override fun onDismiss() {
    mConsentManager?.onDismiss()

    val privacyUrl = String.format(Locale.ENGLISH, "view://%s/legal/%s", "com.example.solitaire", "privacy")
    val privacyUri = Uri.parse(privacyUrl)
    val privacyIntent = Intent(Intent.ACTION_VIEW, privacyUri)
    privacyIntent.setClass(this, LegaleseActivity::class.java)
    try {
      this@SplashActivity.startActivity(privacyIntent)
    } catch (e: ActivityNotFoundException) {
      Toast.makeText(this@SplashActivity, R.string.unable_to_launch_browser_error, Toast.LENGTH_LONG).show()
    }

  }

  /**
   * Opting out ends the whole task, not just this activity.
   */
  override fun onOptOut() {
    mConsentManager?.onOptOut()
    finishAndRemoveTask()
  }

  /**
   * The ad choices record personalizedAds and forward to the consent manager but don't mark config
   * ready, so the gate waits for another callback or the timeout.
   */
  override fun onAdsAccepted() {
    synchronized(RemoteParams::class.java) {
      RemoteParams.personalizedAds = true
    }
    mConsentManager?.onAdsAccepted()
  }

  override fun onAdsDeclined() {
    synchronized(RemoteParams::class.java) {
      RemoteParams.personalizedAds = false
    }
    mConsentManager?.onAdsDeclined()
  }

  /**
   * Agreeing sets analyticsConsent, marks config ready and stores true under the telemetry-form
   * preference in the legacy shared preferences; declining does the same with consent false.
   */
  override fun onAgreeAnalytics() {
    synchronized(RemoteParams::class.java) {
      RemoteParams.analyticsConsent = true
    }
    mConsentManager?.onAgreeAnalytics()
    mHandler?.markConfigReady()
    getSharedPreferences(getString(R.string.shared_prefs_legacy), MODE_PRIVATE)
        .edit().putBoolean(getString(R.string.preference_show_telemetry_consent_form), true)
        .apply()
  }

  /**
   * Opens the ad-free purchase and finishes, so checkVersion is not reached from this path.
   */
  override fun onAdsInfo() {
    mConsentManager?.onAdsInfo()
    val solitaireApplication = this.application as SolitaireApplication
    solitaireApplication.openAdFreePurchase(mAnalyticsManager)
    this.finish()
  }

  override fun onDeclineAnalytics() {
    synchronized(RemoteParams::class.java) {
      RemoteParams.analyticsConsent = false
    }

    mConsentManager?.onDeclineAnalytics()
    getSharedPreferences(getString(R.string.shared_prefs_legacy), MODE_PRIVATE)
        .edit().putBoolean(getString(R.string.preference_show_telemetry_consent_form), true)
        .apply()
    mHandler?.markConfigReady()
  }

  /**
   * Marks the view ready straight away. The ad enable state is set globally from AppConfig, and
   * the non-null assertions require both locators to return a manager.
   */
  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    setContentView(R.layout.activity_splash)

    mHandler = EventHandler(this)
    mHandler?.markViewReady()

    mAdManager = AdManagerLocator.createAdManager(this)
    if (AppConfig.showAds()) {
      AdManager.enableAds()
    } else {
      AdManager.disableAds()
    }

    mAdManager?.onCreate(this@SplashActivity)
    mAnalyticsManager = AnalyticsManagerLocator.createAnalyticsManager(this)
    mAnalyticsManager?.onCreate(this@SplashActivity)

    mConsentManager = ConsentManagerLocator.createConsentManager(this, mAdManager!!, mAnalyticsManager!!)
  }

  /**
   * Releases the managers and clears every field, including the handler, so a later onResume finds
   * no handler.
   */
  override fun onDestroy() {
    super.onDestroy()
    mAdManager?.onDestroy(this@SplashActivity)
    mAnalyticsManager?.onDestroy(this@SplashActivity)
    mConsentManager?.release()
    mAlertDialog = null
    mAdManager = null
    mAnalyticsManager = null
    mConsentManager = null
    mAdDialog = null
    mAnalyticsDialog = null
    mHandler = null
  }

  /**
   * Dismisses dialogs and removes every fragment unless state is saved. Resetting the handler clears
   * its flags and pending messages, so onResume starts the wait again.
   */
  override fun onPause() {
    dismissDialogs()
    val fragmentManager = supportFragmentManager
    // Fragments can be removed only before state is saved; commitNow applies the removal at once.
    if (!fragmentManager.isStateSaved) {
      val fragments = fragmentManager.fragments
      val transaction = supportFragmentManager.beginTransaction()
      for (fragment in fragments) {
        transaction.remove(fragment)
      }

      transaction.commitNow()
      fragmentManager.executePendingTransactions()
    }

    super.onPause()
    mAnalyticsManager?.onPause(this@SplashActivity)
    mAdManager?.onPause(this@SplashActivity)
    // Clears the handler flags and drops every pending timeout message.
    mHandler?.reset()
  }

  override fun onResume() {
    super.onResume()
    mAdManager?.onResume(this@SplashActivity)
    mAnalyticsManager?.onResume(this@SplashActivity)

    // With a handler, resuming restarts the timeout loop and the consent flow; without one, it
    // skips the gate and checks the version directly.
    if (mHandler != null) {
      // First tick after 1.5 s. The fourth tick is the first that can force the gate open, about 6
      // s after resume.
      mHandler?.sendEmptyMessageDelayed(100, 1500)
      // onPause's reset cleared the flags that onCreate's markViewReady set.
      mHandler?.markViewReady()
      loadConsent()
    } else {
      Logcat.info("OnResume", "Huh? mHandler is null!")
      checkVersion()
    }

  }

  override fun onStart() {
    super.onStart()
    mAnalyticsManager?.onStart(this@SplashActivity)
    mAdManager?.onStart(this@SplashActivity)
  }

  override fun onStop() {
    super.onStop()
    mAnalyticsManager?.onStop(this@SplashActivity)
    mAdManager?.onStop(this@SplashActivity)
  }

  override fun onAdOpened(type: Int) {

  }

  override fun onAdLoaded(type: Int) {

  }

  override fun onAdClosed(type: Int) {

  }

  override fun onAdFailed(id: Int, errorCode: Int) {

  }

  override fun onAdClicked(type: Int) {

  }

  /**
   * The activity is held weakly, so once it is collected, checkAndLaunch does nothing and messages
   * fall through to the base handler.
   */
  class EventHandler constructor(activity: SplashActivity) : Handler(activity.mainLooper) {

    private var viewReady = false
    private var consentDone = false
    private var configReady = false
    private var timeoutCount = 0

    private val activityRef: WeakReference<SplashActivity> = WeakReference(activity)

    private fun checkAndLaunch() {
      val activity = activityRef.get() ?: return

      val loadFinished: Boolean
      synchronized(lock) { loadFinished = SplashActivity.EventHandler.loadFinished }
      // All four flags must hold. Pending ticks are removed so a later tick can't run checkVersion
      // a second time.
      if (configReady && viewReady && consentDone && loadFinished) {
        removeMessages(100)
        activity.checkVersion()
      }

    }

    /**
     * The chained assignments set all three flags to false. The static loadFinished is left as it
     * is, so it survives pauses.
     */
    fun reset() {
      consentDone = false
      viewReady = consentDone
      configReady = viewReady
      timeoutCount = 0
      removeCallbacksAndMessages(null)
    }

    fun markConfigReady() {
      this.configReady = true
      this.checkAndLaunch()
    }

    /**
     * Also sets consentDone, so consentDone never holds up the gate on its own.
     */
    fun markViewReady() {
      this.viewReady = true
      this.consentDone = viewReady
      this.checkAndLaunch()
    }

    override fun handleMessage(msg: Message) {
      val activity = activityRef.get()
      if (activity == null) {
        super.handleMessage(msg)
        return
      }

      // Ticks one to three only reschedule. From tick four on, if no dialog is showing and no
      // fragment is attached, all flags and loadFinished are forced true; otherwise the tick
      // repeats every 1.5 s, so an open consent dialog keeps the splash waiting.
      if (msg.what == 100) {
        val mFragmentManager = activity.supportFragmentManager
        timeoutCount++
        Logcat.info("EventHandler", "Load timeout")
        if (timeoutCount > 3) {
          if (!activity.hasAnyDialogShowing() && mFragmentManager.fragments.size == 0) {
            Logcat.info("EventHandler", "Loading took too long. Continuing...")
            this.configReady = true
            this.viewReady = this.configReady
            this.consentDone = this.viewReady
            synchronized(lock) { loadFinished = true }
          } else {
            sendEmptyMessageDelayed(100, 1500)
          }
        } else {
          sendEmptyMessageDelayed(100, 1500)
        }

      } else {
        super.handleMessage(msg)
      }

      // Runs after every message, so a tick that forces the flags launches on the same pass.
      checkAndLaunch()
    }

    companion object {

      /**
       * Shared lock for reading loadFinished in checkAndLaunch and for the forced write in
       * handleMessage.
       */
      val lock = Any()

      private var loadFinished = false

      fun setLoadFinished(loadFinished: Boolean) {
        SplashActivity.EventHandler.loadFinished = loadFinished
      }
    }

  }

  companion object
}
