/*
 * Shows a dialog where the player types a game code, prefilled from the number given to
 * newInstance(). The OK button and the keyboard's Go or Done key both call submitInput(), which
 * trims the text, parses it and reports the number to the host activity through OnSubmitListener
 * before closing. The host must implement that interface or attaching throws; the view listeners
 * are cleared in onDestroyView() and the submit listener in onDetach().
 */
package me.zalbevex.solitaire

import android.content.Context
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatDialogFragment
import java.util.Locale

class GameNumberDialogFragment : AppCompatDialogFragment() {

    interface OnSubmitListener {
        fun onSubmit(gameNumber: Long)
    }

    private var submitListener: OnSubmitListener? = null

    /**
     * Does nothing once the view is gone.
     */
    private fun submitInput() {
        val frameView = view ?: return
        val editText = frameView.findViewById<EditText>(R.id.game_number_edittext)
        try {
            val str = editText.text.toString()
            val length = str.length
            // Trims every character at or below a space from both ends: start walks forward to the
            // first other character, then end walks back. For " 12 " the loop ends with start 1
            // and end 2, keeping "12".
            var start = 0
            var end = length - 1
            var isStart = true
            while (start <= end) {
                val index = if(isStart) start else end
                val whitespace = str[index].toInt() <= ' '.toInt()
                if(isStart) {
                    if(whitespace) {
                        start++
                    } else {
                        isStart = false
                    }
                } else {
                    if(whitespace) {
                        end--
                    } else {
                        break
                    }
                }
            }
            val gameNumber = Utils.parseGameCode(str.subSequence(start, end + 1).toString())
            // Game numbers are read unsigned, so a negative one is a game too. A bad code throws
            // NumberFormatException, which shows the error toast and keeps the dialog open.
            run {
                val fm = parentFragmentManager
                submitListener?.onSubmit(gameNumber)

                // dismiss() commits a transaction that throws once the state is saved, so the
                // state-loss variant is used then.
                if (!fm.isStateSaved) {
                    dismiss()
                } else {
                    dismissAllowingStateLoss()
                }
            }
        } catch (e: NumberFormatException) {
            showError()
        }
    }

    /**
     * Only while attached, since requireActivity() would throw otherwise.
     */
    private fun showError() {
        if (activity != null) {
            val app = requireActivity().application as SolitaireApplication
            app.showToast(getString(R.string.dlg_game_number_error), Toast.LENGTH_SHORT, Gravity.TOP)
        }
    }

    /**
     * Clears the listeners that capture this fragment before its view goes away.
     */
    override fun onDestroyView() {
        val frameView = view
        if (frameView != null) {
            frameView.findViewById<EditText>(R.id.game_number_edittext)
                    .setOnEditorActionListener(null)
            frameView.findViewById<View>(R.id.btn_dialog_action_left).setOnClickListener(null)
        }
        super.onDestroyView()
    }

    override fun onDetach() {
        super.onDetach()
        submitListener = null
    }

    /**
     * The host context becomes the submit target; without OnSubmitListener the fragment fails at
     * once.
     */
    override fun onAttach(context: Context) {
        super.onAttach(context)
        setStyle(STYLE_NO_TITLE, 0)
        if (context is OnSubmitListener) {
            submitListener = context
        } else {
            throw RuntimeException("$context must implement OnFragmentInteractionListener")
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(STYLE_NO_TITLE, 0)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_game_number_dialog, container, false)

        // 1 only when there are no arguments; newInstance() always sets them.
        val gameNumber = arguments?.getLong(ARG_GAME_NUMBER) ?: 1L

        val editText = view.findViewById<EditText>(R.id.game_number_edittext)
        editText.setText(String.format(
                Locale.getDefault(), "%s",
                Utils.formatGameCode(gameNumber)))

        val dialog = this
        val okButton = view.findViewById<View>(R.id.btn_dialog_action_left)
        okButton.setOnClickListener { dialog.submitInput() }
        // Go and Done submit and consume the action; other actions return false and get the
        // default handling.
        editText.setOnEditorActionListener(
                TextView.OnEditorActionListener { _, actionId, _ ->
                    when (actionId) {
                        EditorInfo.IME_ACTION_GO, EditorInfo.IME_ACTION_DONE -> {
                            dialog.submitInput()
                            return@OnEditorActionListener true
                        }
                        else -> return@OnEditorActionListener false
                    }
                }
        )

        return view
    }

    companion object {

        private const val ARG_GAME_NUMBER = "gameNumber"

        /**
         * The number is kept in the arguments, which are restored when the fragment is recreated.
         */
        fun newInstance(gameNumber: Long): GameNumberDialogFragment {
            val fragment = GameNumberDialogFragment()
            val args = Bundle()
            args.putLong(ARG_GAME_NUMBER, gameNumber)
            fragment.arguments = args
            return fragment
        }
    }

}
