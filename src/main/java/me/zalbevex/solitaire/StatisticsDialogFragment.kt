/*
 * Shows saved game statistics in a dialog, one set per game mode and, for the two spider modes,
 * per difficulty level. onCreateView reads the current mode and difficulty from the default
 * preferences to pick a spinner position. The spinner's selection listener then calls
 * updateStatistics, which reads counters from a separate private preferences file and fills the
 * text views. The hosting context must implement DialogInterface.OnCancelListener: onAttach stores
 * it, onCancel forwards to it, and onDetach drops it.
 */
package me.zalbevex.solitaire

import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.Spinner
import android.widget.TextView

import androidx.appcompat.app.AppCompatDialogFragment
import androidx.preference.PreferenceManager

import java.util.Locale

import kotlin.math.roundToInt

import me.zalbevex.gameutils.GameTime

class StatisticsDialogFragment : AppCompatDialogFragment() {

    /**
     * Host context taken in onAttach and cleared in onDetach, so the fragment keeps no reference
     * to a context it has left.
     */
    private var cancelListener: DialogInterface.OnCancelListener? = null

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = super.onCreateDialog(savedInstanceState)
        dialog.setTitle(getString(R.string.statistics))
        return dialog
    }

    override fun onDetach() {
        super.onDetach()
        cancelListener = null
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Without a host there are no preferences or strings to read, so no view is built.
        if (activity == null || context == null) return null
        val view = inflater.inflate(R.layout.fragment_statistics, container)
        val spinner = view.findViewById<Spinner>(R.id.statistics_mode)
        val preferences = PreferenceManager.getDefaultSharedPreferences(requireContext())
        // Falls back to the Klondike mode both when the key is absent and when a null is stored
        // under it.
        val mode = preferences.getString(getString(R.string.preference_general_gameMode), getString(R.string.klondike_mode)) ?: getString(R.string.klondike_mode)
        val spiderSolitaireMode = getString(R.string.spider_mode)
        val spideretteMode = getString(R.string.spiderette_mode)
        val klondikeMode = getString(R.string.klondike_mode)
        val freecellMode = getString(R.string.freecell_mode)
        // Maps mode plus difficulty to a spinner position, and these positions must stay in step
        // with the listener below and the spinner's entry order. For example, Spiderette with
        // difficulty "2" gives 6, which the listener turns back into (spiderette, "2").
        val selection = when (mode) {
            spideretteMode, spiderSolitaireMode -> {
                val spiderLevelPref = getString(if (mode == spideretteMode) R.string.preference_spiderette_difficulty else R.string.preference_spider_solitaire_difficulty)
                // Any stored difficulty other than "2" or "4", including the "1" default, selects
                // that mode's level-"1" entry.
                val spiderLevel = preferences.getString(spiderLevelPref, "1") ?: "1"
                if (mode == spideretteMode) {
                    when (spiderLevel) {
                        "2" -> 6
                        "4" -> 7
                        else -> 5
                    }
                } else {
                    when (spiderLevel) {
                        "2" -> 3
                        "4" -> 4
                        else -> 2
                    }
                }
            }
            // Any mode not matched above, Klondike included, selects position 0.
            freecellMode -> 1
            else -> 0
        }
        // The view is filled only through this listener. If a callback arrives before the
        // fragment's view is set, updateStatistics simply returns.
        spinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                // Positions 0 to 7 are Klondike, FreeCell, Spider levels "1", "2", "4", then
                // Spiderette levels "1", "2", "4". Any other position falls back to Klondike.
                when (position) {
                    0 -> updateStatistics(klondikeMode, null)
                    1 -> updateStatistics(freecellMode, null)
                    2 -> updateStatistics(spiderSolitaireMode, "1")
                    3 -> updateStatistics(spiderSolitaireMode, "2")
                    4 -> updateStatistics(spiderSolitaireMode, "4")
                    5 -> updateStatistics(spideretteMode, "1")
                    6 -> updateStatistics(spideretteMode, "2")
                    7 -> updateStatistics(spideretteMode, "4")
                    else -> updateStatistics(klondikeMode, null)
                }
            }

            override fun onNothingSelected(parent: AdapterView<*>?) {}
        }
        spinner.setSelection(selection)
        return view
    }

    /**
     * Reads nine counters for one mode and level, then writes raw and derived values into the
     * view. Best moves and best time default to -1, meaning no record yet, and show the dash. The
     * other counters default to 0.
     */
    private fun updateStatistics(mode: String?, level: String?) {
        if (context == null || view == null) return
        val rootView = requireView()
        // Statistics live in their own private preferences file, not in the default preferences
        // that hold the chosen mode.
        val preferences = requireContext().getSharedPreferences(getString(R.string.statistics_key), Context.MODE_PRIVATE)
        val gameMode = mode ?: getString(R.string.klondike_mode)
        val dash = getString(R.string.blank_text)
        val spiderSolitaireMode = getString(R.string.spider_mode)
        val spideretteMode = getString(R.string.spiderette_mode)
        val freecellMode = getString(R.string.freecell_mode)
        val bestMoves: Int
        val bestTime: Int
        val numGames: Int
        val totalTime: Int
        val wins: Int
        val winStreak: Int
        val lossStreak: Int
        val longestWin: Int
        val totalMoves: Int
        // Each branch must assign all nine vals, because Kotlin requires every val to be set
        // before its first read.
        when (gameMode) {
            freecellMode -> {
                bestMoves = preferences.getInt(getString(R.string.statistics_freecell_best_moves), -1)
                bestTime = preferences.getInt(getString(R.string.statistics_freecell_best_time), -1)
                numGames = preferences.getInt(getString(R.string.statistics_freecell_total_games), 0)
                totalTime = preferences.getInt(getString(R.string.statistics_freecell_total_time), 0)
                wins = preferences.getInt(getString(R.string.statistics_freecell_streak_wins), 0)
                longestWin = preferences.getInt(getString(R.string.statistics_freecell_streak_longest_win), 0)
                winStreak = preferences.getInt(getString(R.string.statistics_freecell_streak_win), 0)
                lossStreak = preferences.getInt(getString(R.string.statistics_freecell_streak_loss), 0)
                totalMoves = preferences.getInt(getString(R.string.statistics_freecell_total_moves), 0)
            }
            // Spider keys carry the level as a suffix, so level "2" reads the base key with "2"
            // appended and each difficulty keeps its own record. FreeCell and Klondike keys have
            // no suffix.
            spiderSolitaireMode -> {
                bestMoves = preferences.getInt(getString(R.string.statistics_spider_solitaire_best_moves) + level, -1)
                bestTime = preferences.getInt(getString(R.string.statistics_spider_solitaire_best_time) + level, -1)
                numGames = preferences.getInt(getString(R.string.statistics_spider_solitaire_total_games) + level, 0)
                totalTime = preferences.getInt(getString(R.string.statistics_spider_solitaire_total_time) + level, 0)
                wins = preferences.getInt(getString(R.string.statistics_spider_solitaire_streak_wins) + level, 0)
                longestWin = preferences.getInt(getString(R.string.statistics_spider_solitaire_streak_longest_win) + level, 0)
                winStreak = preferences.getInt(getString(R.string.statistics_spider_solitaire_streak_win) + level, 0)
                lossStreak = preferences.getInt(getString(R.string.statistics_spider_solitaire_streak_loss) + level, 0)
                totalMoves = preferences.getInt(getString(R.string.statistics_spider_solitaire_total_moves) + level, 0)
            }
            spideretteMode -> {
                bestMoves = preferences.getInt(getString(R.string.statistics_spiderette_best_moves) + level, -1)
                bestTime = preferences.getInt(getString(R.string.statistics_spiderette_best_time) + level, -1)
                numGames = preferences.getInt(getString(R.string.statistics_spiderette_total_games) + level, 0)
                totalTime = preferences.getInt(getString(R.string.statistics_spiderette_total_time) + level, 0)
                wins = preferences.getInt(getString(R.string.statistics_spiderette_streak_wins) + level, 0)
                longestWin = preferences.getInt(getString(R.string.statistics_spiderette_streak_longest_win) + level, 0)
                winStreak = preferences.getInt(getString(R.string.statistics_spiderette_streak_win) + level, 0)
                lossStreak = preferences.getInt(getString(R.string.statistics_spiderette_streak_loss) + level, 0)
                totalMoves = preferences.getInt(getString(R.string.statistics_spiderette_total_moves) + level, 0)
            }
            else -> {
                bestMoves = preferences.getInt(getString(R.string.statistics_klondike_best_moves), -1)
                bestTime = preferences.getInt(getString(R.string.statistics_klondike_best_time), -1)
                numGames = preferences.getInt(getString(R.string.statistics_klondike_total_games), 0)
                totalTime = preferences.getInt(getString(R.string.statistics_klondike_total_time), 0)
                wins = preferences.getInt(getString(R.string.statistics_klondike_streak_wins), 0)
                longestWin = preferences.getInt(getString(R.string.statistics_klondike_streak_longest_win), 0)
                winStreak = preferences.getInt(getString(R.string.statistics_klondike_streak_win), 0)
                lossStreak = preferences.getInt(getString(R.string.statistics_klondike_streak_loss), 0)
                totalMoves = preferences.getInt(getString(R.string.statistics_klondike_total_moves), 0)
            }
        }
        rootView.findViewById<TextView>(R.id.best_moves).text = if (bestMoves == -1) dash else String.format(Locale.getDefault(), "%d", bestMoves)
        rootView.findViewById<TextView>(R.id.best_time).text = if (bestTime == -1) dash else GameTime.formatFull(bestTime)
        rootView.findViewById<TextView>(R.id.num_games).text = String.format(Locale.getDefault(), "%d", numGames)
        rootView.findViewById<TextView>(R.id.total_time).text = GameTime.formatFull(totalTime)
        rootView.findViewById<TextView>(R.id.wins).text = String.format(Locale.getDefault(), "%d", wins)
        rootView.findViewById<TextView>(R.id.streak_longest_win).text = String.format(Locale.getDefault(), "%d", longestWin)
        rootView.findViewById<TextView>(R.id.streak_win).text = String.format(Locale.getDefault(), "%d", winStreak)
        rootView.findViewById<TextView>(R.id.streak_loss).text = String.format(Locale.getDefault(), "%d", lossStreak)
        rootView.findViewById<TextView>(R.id.total_moves).text = String.format(Locale.getDefault(), "%d", totalMoves)
        // Average time is rounded to whole units, for example a total of 125 over 2 games gives
        // 62.5, rounded to 63. A zero game count shows the dash, because 0/0 gives NaN and
        // roundToInt throws on NaN.
        rootView.findViewById<TextView>(R.id.time_per_game).text = if (numGames == 0) dash else GameTime.formatFull((totalTime / numGames.toFloat()).roundToInt())
        // One decimal place, for example 250 moves over 4 games shows "62.5".
        rootView.findViewById<TextView>(R.id.moves_per_game).text = if (numGames == 0) dash else String.format(Locale.getDefault(), "%.1f", totalMoves / numGames.toFloat())
        // Scaling by 100 before dividing in float gives, for example, 3 wins of 8 games as
        // "37.5%". The doubled percent sign prints a literal percent.
        rootView.findViewById<TextView>(R.id.win_percentage).text = if (numGames == 0) dash else String.format(Locale.getDefault(), "%.1f%%", 100f * wins / numGames)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Removes the listener so the spinner no longer holds the fragment once its view is torn
        // down.
        view?.let { it.findViewById<Spinner>(R.id.statistics_mode).onItemSelectedListener = null }
    }

    override fun onCancel(dialog: DialogInterface) {
        super.onCancel(dialog)
        cancelListener?.onCancel(dialog)
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // The cast throws ClassCastException if the host does not implement OnCancelListener.
        cancelListener = context as DialogInterface.OnCancelListener
    }

    companion object {
        fun newInstance() = StatisticsDialogFragment()
    }
}
