/*
 * Builds a win summary dialog from values that newInstance packs into the fragment's arguments,
 * and forwards either way of closing it, OK or cancel, to a single DialogEventListener call.
 * newInstance sets the listener directly, and after a recreation onAttach sets it again if the
 * host implements the interface; onDetach clears it so a detached host is never called.
 */
package me.zalbevex.solitaire

import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatDialogFragment
import me.zalbevex.gameutils.GameTime

/**
 * Shown after a win: the moves, the time, the game number and any new best. When the user closes
 * it, the listener decides what comes next (the rating prompt or an interstitial).
 */
class VictoryDialogFragment : AppCompatDialogFragment() {

    interface DialogEventListener {
        fun showInterstitialIfNeeded()
    }

    /**
     * Not kept in the arguments, so it lives only as long as this instance; while it is null,
     * closing the dialog does nothing further.
     */
    private var listener: DialogEventListener? = null

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // After a recreation the host is the listener again.
        if (context is DialogEventListener) {
            listener = context
        }
    }

    override fun onDetach() {
        super.onDetach()
        listener = null
    }

    /**
     * Every value is read from the arguments, so the fragment must come from newInstance;
     * requireArguments throws when there are none, and a missing key reads as 0 or false.
     */
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val args = requireArguments()
        val view = LayoutInflater.from(requireContext()).inflate(R.layout.dialog_victory, null)
        view.findViewById<TextView>(R.id.victory_moves).text =
            getString(R.string.victory_moves, args.getInt(ARG_MOVES))
        // The time is stored as whole seconds and turned into display text by GameTime.formatFull.
        view.findViewById<TextView>(R.id.victory_time).text =
            getString(R.string.victory_time, GameTime.formatFull(args.getInt(ARG_TIME)))
        view.findViewById<TextView>(R.id.victory_game_number).text =
            getString(R.string.victory_game_number, Utils.formatGameCode(args.getLong(ARG_GAME_NUMBER)))
        view.findViewById<View>(R.id.victory_moves_record).visibility =
            if (args.getBoolean(ARG_MOVES_RECORD)) View.VISIBLE else View.GONE
        view.findViewById<View>(R.id.victory_time_record).visibility =
            if (args.getBoolean(ARG_TIME_RECORD)) View.VISIBLE else View.GONE
        return AlertDialog.Builder(requireContext())
            .setTitle(R.string.victory_title)
            .setView(view)
            .setPositiveButton(android.R.string.ok) { _, _ -> listener?.showInterstitialIfNeeded() }
            .create()
    }

    /**
     * Back or a touch outside cancels instead of pressing OK, so this runs the same follow-up on
     * that route.
     */
    override fun onCancel(dialog: DialogInterface) {
        super.onCancel(dialog)
        listener?.showInterstitialIfNeeded()
    }

    companion object {
        private const val ARG_MOVES = "moves"
        private const val ARG_TIME = "time"
        private const val ARG_GAME_NUMBER = "gameNumber"
        private const val ARG_MOVES_RECORD = "movesRecord"
        private const val ARG_TIME_RECORD = "timeRecord"

        fun newInstance(
            listener: DialogEventListener,
            moves: Int,
            timeSeconds: Int,
            gameNumber: Long,
            movesRecord: Boolean,
            timeRecord: Boolean
        ): VictoryDialogFragment {
            val fragment = VictoryDialogFragment()
            // Set before the fragment is attached, so a listener that is not the host still gets
            // the call; it is lost if the fragment is recreated.
            fragment.listener = listener
            val args = Bundle()
            args.putInt(ARG_MOVES, moves)
            args.putInt(ARG_TIME, timeSeconds)
            args.putLong(ARG_GAME_NUMBER, gameNumber)
            args.putBoolean(ARG_MOVES_RECORD, movesRecord)
            args.putBoolean(ARG_TIME_RECORD, timeRecord)
            fragment.arguments = args
            return fragment
        }
    }
}
