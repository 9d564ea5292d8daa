/*
 * Shared helpers for the Robolectric app tests, all working on one application and its default
 * preferences. idle advances the main looper's clock, and nextStarted pops the activities the
 * application has started so the helpers can build them with Robolectric in turn. The GameActivity
 * extensions reach into the game fragment, its dialogs and the Play Games client. loadedSounds
 * uses reflection on SolitaireApplication's private fields, so it depends on the names
 * soundManager and soundPool.
 */
package me.zalbevex.solitaire

import android.accounts.AccountManager
import android.app.Activity
import android.content.Intent
import android.media.SoundPool
import android.os.Looper
import android.widget.ExpandableListView
import android.widget.ListView
import androidx.fragment.app.DialogFragment
import androidx.preference.PreferenceManager
import com.google.android.gms.ads.AdActivity
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.games.Games
import java.time.Duration
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/** Drives the app the way its activities join one another: the main looper's clock and the
 *  activities each one starts. */
internal val app: SolitaireApplication get() = RuntimeEnvironment.getApplication() as SolitaireApplication

internal val prefs get() = PreferenceManager.getDefaultSharedPreferences(app)

internal fun str(id: Int): String = app.getString(id)

/**
 * Moves the main looper's clock forward by the given time (100 ms by default), running every task
 * that falls due.
 */
internal fun idle(millis: Long = 100) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

/**
 * Each call removes the intent it returns, so looping until null empties the queue.
 */
internal fun nextStarted(): Intent? = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity

/** Closes the interstitial the app has shown: the ad stand-in's full-screen activity. */
internal fun closeInterstitial() {
    // Skips every other started activity until one targets AdActivity. generateSequence stops at
    // null, so first throws NoSuchElementException if none was started.
    val intent = generateSequence { nextStarted() }.first { it.component?.className == AdActivity::class.java.name }
    // The AdActivity is set up, finished and destroyed, and the idle lets the callbacks that
    // follow run.
    Robolectric.buildActivity(AdActivity::class.java, intent).setup().apply { get().finish() }.destroy()
    idle()
}

/** Robolectric's SoundPool never reports its loads: reports the app's four samples loaded, and
 *  returns the pool. */
internal fun loadedSounds(): SoundPool {
    // Reads the private soundManager field from the application, then soundPool from inside it;
    // renaming either field breaks this.
    val manager = SolitaireApplication::class.java.getDeclaredField("soundManager").apply { isAccessible = true }.get(app)
    val pool = SolitaireApplication.SoundManager::class.java.getDeclaredField("soundPool")
        .apply { isAccessible = true }.get(manager) as SoundPool
    // Marks each of the four raw samples as loaded successfully.
    for (sample in listOf(R.raw.explosion, R.raw.chops, R.raw.flipcard, R.raw.cheer)) shadowOf(pool).notifyResourceLoaded(sample, true)
    return pool
}

/**
 * setup() creates, starts and resumes the activity, with the given intent or none.
 */
internal fun <A : Activity> start(cls: Class<A>, intent: Intent? = null): A =
    Robolectric.buildActivity(cls, intent).setup().get()

/** Taps a game (and for Spider and Spiderette a suit count) in the game selection and opens the
 *  game screen it starts, waiting out the sound loading (Robolectric's SoundPool never reports a
 *  load, so the game screen goes on after its 10 s timeout). */
internal fun openGame(group: Int, child: Int = -1): ActivityController<GameActivity> {
    val selection = start(GameSelectionActivity::class.java)
    val list = selection.findViewById<ExpandableListView>(R.id.game_selection_list)
    // A negative child taps the group row itself. Otherwise the group is expanded and the child is
    // tapped at its flat position, group + 1 + child. For example, group 2 child 0 is row 3, which
    // holds only while the groups above are collapsed.
    if (child < 0) {
        list.performItemClick(null, group, 0)
    } else {
        list.expandGroup(group)
        list.performItemClick(null, group + 1 + child, 0)
    }
    // The game screen is built from the intent the selection started.
    val game = Robolectric.buildActivity(GameActivity::class.java, nextStarted()).setup()
    idle(11_000)
    // Left aside: the Play Games sign-in that the game screen asks for when it starts.
    while (nextStarted() != null) continue
    return game
}

/**
 * Throws when no fragment has that tag, or when it is not a GameFragment.
 */
internal fun GameActivity.gameFragment() = supportFragmentManager.findFragmentByTag("game_fragment") as GameFragment

/**
 * Returns null when no fragment has the tag.
 */
internal fun GameActivity.dialog(tag: String) = supportFragmentManager.findFragmentByTag(tag) as DialogFragment?

/** Taps a button of the game screen (Klondike's: btn_restart opens Settings, btn_about More). */
internal fun GameActivity.tap(id: Int) {
    gameFragment().requireView().findViewById<android.view.View>(id).performClick()
    idle()
}

/** Taps the More dialog's entry with this text. */
internal fun GameActivity.chooseMore(text: String) {
    val list = dialog("More")!!.requireView().findViewById<ListView>(R.id.more_options_list)
    // first throws if no entry has this text.
    val position = (0 until list.adapter.count).first { list.adapter.getItem(it) == text }
    // The adapter builds the item view, so the click carries a view as a real tap would.
    list.performItemClick(list.adapter.getView(position, null, list), position, position.toLong())
    idle()
}

internal fun moreItem(index: Int): String = app.resources.getStringArray(R.array.more_option_items)[index]

/** Signs in to Play Games with this account: answers the sign-in that the game screen asks for
 *  when it starts, or, signed in from an earlier start, signs out and asks again. */
internal fun GameActivity.signIn(account: String) {
    // A pending sign-in screen is answered directly. Otherwise applyOptIn(true) signs out and
    // applyOptOut(true) asks again, which starts a new request.
    val request = shadowOf(this).nextStartedActivityForResult ?: run {
        getApiClientManager()!!.applyOptIn(true)
        getApiClientManager()!!.applyOptOut(true)
        shadowOf(this).nextStartedActivityForResult
    }
    // The result carries the account name the way the sign-in screen returns it.
    shadowOf(this).receiveResult(request.intent, Activity.RESULT_OK, Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, account))
    idle()
}

/** Whether Play Games holds the achievement as unlocked, and the one with steps as advanced, for
 *  the account signed in; then signs out, as the next start expects. */
internal fun GameActivity.hasAchievements(unlocked: Int, advanced: Int): Boolean {
    // Reads the task's result directly, so it relies on the task having already completed;
    // Task.getResult throws otherwise.
    val list = Games.getAchievementsClient(this, GoogleSignIn.getLastSignedInAccount(this)!!).achievementsIntent.result
    // The lookup above needed the account, so the sign-out comes only after it.
    getApiClientManager()!!.applyOptIn(true)
    // The unlocked list must hold the first name. For the second, the steps bundle only needs a
    // key, whatever its count.
    return str(unlocked) in list.getStringArrayListExtra("unlocked")!! && list.getBundleExtra("steps")!!.containsKey(str(advanced))
}

/** The steps Play Games holds for the achievement, for the account signed in. */
internal fun GameActivity.achievementSteps(id: Int): Int =
    Games.getAchievementsClient(this, GoogleSignIn.getLastSignedInAccount(this)!!).achievementsIntent.result.getBundleExtra("steps")!!.getInt(str(id))
