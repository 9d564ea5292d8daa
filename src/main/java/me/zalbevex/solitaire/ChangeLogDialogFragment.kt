/*
 * A dialog that shows the change log bundled in the app's assets. It picks the Spanish file when a
 * configured locale's language is "es". onViewCreated starts a background thread that reads the
 * file line by line. Lines that match a version header become styled headings, every other line is
 * appended as it is, and each line gets a newline. The result is posted to the UI thread, which
 * hides the progress bar and shows the text. A read failure dismisses the dialog instead. onAttach
 * requires the host to implement both OnDismissListener and OnCancelListener, and cancel and
 * dismiss events are forwarded to it.
 */
package me.zalbevex.solitaire

import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.os.Build
import android.os.Bundle
import android.text.Html
import android.text.SpannableStringBuilder
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ProgressBar
import android.widget.TextView
import androidx.core.os.ConfigurationCompat
import androidx.fragment.app.DialogFragment
import java.io.BufferedReader
import java.io.IOException
import java.io.InputStreamReader
import java.util.Locale
import java.util.regex.Pattern
import kotlin.concurrent.thread
import me.zalbevex.gameutils.Logcat

class ChangeLogDialogFragment : DialogFragment() {
    private var dismissListener: DialogInterface.OnDismissListener? = null
    private var cancelListener: DialogInterface.OnCancelListener? = null
    /**
     * Set in onViewCreated and joined and dropped in onDestroyView.
     */
    private var loadThread: Thread? = null
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.dialog_change_log, container)
    }

    private fun setChangeLogText(sequence: CharSequence?) {
        val changeLogTextView = view?.findViewById<TextView>(R.id.changeLog)
        val progressBar = view?.findViewById<ProgressBar>(R.id.progressBar)
        progressBar?.visibility = View.GONE
        changeLogTextView?.text = sequence
        changeLogTextView?.visibility = View.VISIBLE
    }

    override fun onDestroyView() {
        super.onDestroyView()
        val okButton = view?.findViewById<Button>(R.id.ok_button)
        okButton?.setOnClickListener(null)
        // Blocks until the reader thread ends before the reference is dropped.
        loadThread?.join()
        loadThread = null
    }

    override fun onDestroy() {
        super.onDestroy()
        // Cleared so the fragment no longer refers to the host once destroyed.
        dismissListener = null
        cancelListener = null
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val okButton = view.findViewById<Button>(R.id.ok_button)
        val locales = ConfigurationCompat.getLocales(view.context.resources.configuration)
        var changeLogFilePath = "changelog"
        // The first locale whose language is "es" selects changelog-es; null entries are skipped,
        // and otherwise the default file stays.
        for (i in 0..locales.size()) {
            val l = locales[i]
            if (l != null) {
                if (l.language == "es") {
                    changeLogFilePath = "changelog-es"
                    break
                }
            }
        }
        loadThread = thread {
            // Matches a header made of a version, a build number in parentheses and a four-two-two
            // digit date. Group 1 is the version and group 2 the date; the build number is not
            // captured, so headings omit it.
            val versionPattern =
                Pattern.compile("([\\d]+[.\\d\\-]*) \\([\\d]+\\) ([\\d]{4}+-[\\d]{2}+-[\\d]{2}+)")
            val changeLog = SpannableStringBuilder()
            try {
                // An asset that cannot be opened throws IOException, which is caught below and
                // dismisses the dialog.
                context?.assets?.open(changeLogFilePath).use { stream ->
                    BufferedReader(InputStreamReader(stream)).use { r ->
                        while (r.ready()) {
                            val line = r.readLine()
                            val matcher = versionPattern.matcher(line)
                            if (matcher.matches()) {
                                val formattedVersion = String.format(
                                    Locale.getDefault(), "<h1><b>v%s</b></h1> <i>%s</i>",
                                    matcher.group(1), matcher.group(2)
                                )
                                // Below API 24 the one-argument fromHtml is used; from API 24 on,
                                // FROM_HTML_MODE_LEGACY is passed.
                                changeLog.append(
                                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) Html.fromHtml(formattedVersion) else Html.fromHtml(
                                        formattedVersion,
                                        Html.FROM_HTML_MODE_LEGACY
                                    )
                                )
                            } else changeLog.append(line)
                            changeLog.append('\n')
                        }
                    }
                }
                // If the fragment has no activity any more, the text is simply not shown.
                activity?.runOnUiThread {
                    // The spans are kept, so the headings reach the TextView styled.
                    setChangeLogText(changeLog)
                }
            } catch (ex: IOException) {
                Logcat.warning(
                    javaClass.simpleName,
                    "Unable to open change log."
                )
                activity?.runOnUiThread { dismissSafely() }
            }
        }
        okButton.setOnClickListener { dismissSafely() }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = super.onCreateDialog(savedInstanceState)
        dialog.setTitle(R.string.change_log_title)
        return dialog
    }

    override fun onCancel(dialogInterface: DialogInterface) {
        super.onCancel(dialogInterface)
        if (cancelListener != null) cancelListener!!.onCancel(dialogInterface)
    }

    override fun onDismiss(dialogInterface: DialogInterface) {
        super.onDismiss(dialogInterface)
        if (dismissListener != null) dismissListener!!.onDismiss(dialogInterface)
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Throws ClassCastException if the host does not implement both listener interfaces.
        dismissListener = context as DialogInterface.OnDismissListener
        cancelListener = context as DialogInterface.OnCancelListener
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Theme 0 keeps the default dialog theme for STYLE_NORMAL.
        setStyle(STYLE_NORMAL, 0)
    }

    private fun dismissSafely() {
        // Uses dismissAllowingStateLoss when the fragment is not added or its state is already
        // saved, where dismiss would throw IllegalStateException.
        if (!isAdded || parentFragmentManager.isStateSaved) dismissAllowingStateLoss() else dismiss()
    }

    companion object {
        fun newInstance(): ChangeLogDialogFragment {
            return ChangeLogDialogFragment()
        }
    }
}
