/*
 * Shows the "more" options dialog. It builds a list from a string array and calls back into the
 * host activity, which must implement four callback interfaces. Depending on the API client
 * manager's state, the list gains either a sign-in entry, or a sign-out entry plus a share entry.
 * The game seed reaches the dialog through its arguments and is passed back on restart and
 * game-number requests. A nested confirmation dialog resets statistics: it clears stored
 * preferences and the saved game, restores the defaults, and reports the resulting settings to the
 * listener.
 */
package me.zalbevex.solitaire

import android.content.Context
import android.content.DialogInterface
import android.os.Bundle
import android.text.method.LinkMovementMethod
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatDialogFragment
import androidx.fragment.app.DialogFragment
import androidx.preference.PreferenceManager
import java.util.Collections
import me.zalbevex.gameutils.GameApiClientManagerProvider

class MoreDialogFragment : AppCompatDialogFragment(), AdapterView.OnItemClickListener {
	/**
	 * Set in onAttach and cleared in onDetach, so this and the other callback references below are
	 * null whenever the fragment is detached.
	 */
	private var provider: GameApiClientManagerProvider? = null
	/**
	 * Restored from saved state and combined with canSend() in every signed-in test. A signed-in
	 * state survives recreation even before the client reports it can send.
	 */
	private var wasSignedIn = false
	/**
	 * The reset-confirmation dialog, kept so its visibility can be saved and it can be dismissed
	 * together with this dialog.
	 */
	private var dialog: AlertDialog? = null
	private var optionsDisplayer: OptionsDisplayer? = null
	private var cancelListener: DialogInterface.OnCancelListener? = null
	private var settingsListener: SettingsFragment.SettingsUpdateListener? = null
	/**
	 * Zero when no "seed" argument was supplied.
	 */
	private var seed: Long = 0

	interface OptionsDisplayer {
		fun showAbout()
		fun showCredits()
		fun showHowToPlay()
		fun showPrivacyPolicy()
		fun showGameNumber(seed: Long)
		fun showStatistics()
		fun restartGame(seed: Long)
	}

	public override fun onAttach(context: Context) {
		super.onAttach(context)
		setStyle(DialogFragment.STYLE_NO_TITLE, 0)
		try {
			provider = context as GameApiClientManagerProvider
			optionsDisplayer = context as OptionsDisplayer
			cancelListener = context as DialogInterface.OnCancelListener
			settingsListener = context as SettingsFragment.SettingsUpdateListener
		} catch (ex: ClassCastException) {
			// Rethrown with a message naming every interface the host activity must implement.
			throw ClassCastException("Context must implement GameApiClientManagerProvider, OptionsDisplayer, and OnCancelListener, SettingsUpdateListener")
		}
	}

	override fun onCreate(bundle: Bundle?) {
		super.onCreate(bundle)
		setStyle(DialogFragment.STYLE_NO_TITLE, 0)
		val args = arguments
		// Reads the seed back from the arguments so it survives fragment recreation.
		seed = args?.getLong("seed") ?: 0L
	}

	override fun onCreateView(inflater: LayoutInflater, viewGroup: ViewGroup?, bundle: Bundle?): View {
		val view = inflater.inflate(R.layout.more_dialog_fragment, viewGroup)
		val versionText = view.findViewById<TextView>(R.id.version_text)
		val listView = view.findViewById<ListView>(R.id.more_options_list)
		val items = ArrayList<String>()
		val creditsText = view.findViewById<TextView>(R.id.more_dialog_credits)
		creditsText.movementMethod = LinkMovementMethod.getInstance()
		val optionItems = resources.getStringArray(R.array.more_option_items)
		// Copied into a mutable list because updateMenuItems later inserts into and removes from
		// the adapter.
		Collections.addAll(items, *optionItems)
		listView.adapter = ArrayAdapter(requireContext(), android.R.layout.simple_list_item_1, items)
		listView.onItemClickListener = this
		versionText.text = String.format("v%s", "2.0.2")
		return view
	}

	override fun onDestroyView() {
		val view = view
		if (view != null) {
			val listView = view.findViewById<ListView>(R.id.more_options_list)
			// Detaches the adapter and this listener so the destroyed list view holds no
			// references to the fragment.
			listView.adapter = null
			listView.onItemClickListener = null
		}
		super.onDestroyView()
	}

	override fun onDetach() {
		super.onDetach()
		// Dropping the activity references keeps the fragment from holding a detached activity.
		provider = null
		optionsDisplayer = null
		cancelListener = null
		settingsListener = null
	}

	override fun onResume() {
		super.onResume()
		// Rebuilds the list on every resume, so sign-in changes made elsewhere are reflected.
		updateMenuItems(view)
	}

	override fun onActivityCreated(bundle: Bundle?) {
		super.onActivityCreated(bundle)
		if (bundle != null) {
			val activity = context
			val clientManager = provider?.apiClientManager
			// When the key is missing, the default is the client's current canSend() state.
			wasSignedIn = bundle.getBoolean("signedIn", clientManager != null && clientManager.canSend())
			if (bundle.getBoolean("showingDialog") && activity != null) {
				// Reopens the reset confirmation if it was showing when the state was saved.
				showResetDialog(activity)
			}
		}
		updateMenuItems(view)
	}

	override fun onSaveInstanceState(savedInstance: Bundle) {
		super.onSaveInstanceState(savedInstance)
		val clientManager = provider?.apiClientManager
		savedInstance.putBoolean("signedIn", clientManager != null && clientManager.canSend())
		// Records whether the reset dialog was visible so onActivityCreated can reopen it.
		savedInstance.putBoolean("showingDialog", dialog != null && dialog!!.isShowing)
	}

	override fun onCancel(dialogInterface: DialogInterface) {
		super.onCancel(dialogInterface)
		if (cancelListener != null) {
			// Passes the cancel on to the host activity.
			cancelListener!!.onCancel(dialogInterface)
		}
	}

	override fun onDismiss(dialogInterface: DialogInterface) {
		if (dialog != null && dialog!!.isShowing) {
			// Closes the nested reset dialog as well, so it does not outlive this dialog.
			dialog?.dismiss()
		}
		dialog = null
		super.onDismiss(dialogInterface)
	}

	override fun onItemClick(parent: AdapterView<*>?, view: View, position: Int, id: Long) {
		val provider = provider
		val clientManager = provider?.apiClientManager
		val context = view.context
		// Clicks are ignored entirely while the fragment is detached or no client manager exists.
		if (clientManager != null && optionsDisplayer != null) {
			// Without the sign-in entry at the top, positions shift up by one.
			val index = if (clientManager.isAvailable) {
				position
			} else if (position > 8) {
				return
			} else {
				position + 1
			}
			// Indexes 7–9 follow the list updateMenuItems builds. Signed out, 7 and 8 show
			// credits and the privacy policy. Signed in, the entry inserted at 7 calls
			// dispatchWhenReady, and the later ones shift by one.
			when (index) {
				0 -> {
					// Uses the same signed-in test as updateMenuItems. It calls applyOptOut or
					// applyOptIn and then rebuilds the list, so entry 0 switches label.
					if (!clientManager.canSend() && !wasSignedIn) {
						clientManager.applyOptOut(true)
					} else {
						clientManager.applyOptIn(true)
					}
					updateMenuItems(this.view)
				}
				1 -> optionsDisplayer?.restartGame(seed)
				2 -> optionsDisplayer?.showGameNumber(seed)
				3 -> optionsDisplayer?.showStatistics()
				4 -> showResetDialog(context)
				5 -> optionsDisplayer?.showHowToPlay()
				6 -> optionsDisplayer?.showAbout()
				7 -> if (!clientManager.canSend() && !wasSignedIn) {
					optionsDisplayer?.showCredits()
				} else {
					clientManager.dispatchWhenReady()
				}
				8 -> if (!clientManager.canSend() && !wasSignedIn) {
					optionsDisplayer?.showPrivacyPolicy()
				} else {
					optionsDisplayer?.showCredits()
				}
				9 -> if (clientManager.canSend() || wasSignedIn) {
					optionsDisplayer?.showPrivacyPolicy()
				}
			}
		}
	}

	private fun showResetDialog(context: Context) {
		dialog = AlertDialog.Builder(context)
			.setTitle(getString(R.string.reset_statistics))
			.setMessage(getString(R.string.reset_confirmation))
			.setPositiveButton(getString(R.string.reset_confirm_text)) { di: DialogInterface, i: Int ->
				onResetConfirmed(context, this, di, i)
			}
			.setNegativeButton(getString(R.string.reset_cancel_text), null)
			.create()
		// The positive button runs onResetConfirmed; the negative button only closes the dialog.
		dialog?.show()
	}

	private fun updateMenuItems(view: View?) {
		val provider = provider
		val clientManager = provider?.apiClientManager
		if (view == null) {
			return
		}
		val listView = view.findViewById<ListView>(R.id.more_options_list)
		@Suppress("UNCHECKED_CAST")
		val adapter = listView.adapter as ArrayAdapter<String>
		// All three dynamic entries are removed first, so repeated calls never stack duplicates.
		adapter.remove(getString(R.string.share))
		adapter.remove(getString(R.string.sign_out))
		adapter.remove(getString(R.string.sign_in_text))
		// Unavailable clients get none of the dynamic entries, and the list is left without
		// notifying the adapter.
		if (clientManager != null && clientManager.isAvailable) {
			if (!clientManager.canSend() && !wasSignedIn) {
				adapter.insert(getString(R.string.sign_in_text), 0)
			} else {
				adapter.insert(getString(R.string.sign_out), 0)
				// Inserted after the sign-out entry, so it lands at position 7 of the shifted
				// list, matching index 7 in onItemClick.
				adapter.insert(getString(R.string.share), 7)
			}
			adapter.notifyDataSetChanged()
		}
	}

	companion object {
		/**
		 * Creates the dialog with the seed stored in its arguments, the only place onCreate reads
		 * it from.
		 */
		fun newInstance(seed: Long): MoreDialogFragment {
			val instance = MoreDialogFragment()
			val args = Bundle()
			args.putLong("seed", seed)
			instance.arguments = args
			return instance
		}

		private fun onResetConfirmed(context: Context, fragment: MoreDialogFragment, di: DialogInterface, i: Int) {
			val prefs = PreferenceManager.getDefaultSharedPreferences(context)
			// Clears the default preferences first, before the named stores and the saved game
			// file.
			prefs.edit().clear().apply()
			var sharedPrefs = context.getSharedPreferences(fragment.getString(R.string.key_saved_win_streak), Context.MODE_PRIVATE)
			sharedPrefs.edit().clear().apply()
			sharedPrefs = context.getSharedPreferences(fragment.getString(R.string.key_statistics_prefs), Context.MODE_PRIVATE)
			sharedPrefs.edit().clear().apply()
			sharedPrefs = context.getSharedPreferences(fragment.getString(R.string.key_saved_state), Context.MODE_PRIVATE)
			sharedPrefs.edit().clear().apply()
			context.deleteFile(fragment.getString(R.string.saved_game_file_name))
			// Passing true re-reads the defaults from the XML, which restores every cleared
			// preference to its declared value.
			PreferenceManager.setDefaultValues(context, R.xml.app_preferences, true)
			// The listener learns the restored values. The getBoolean fallbacks apply only if a
			// key is still missing after the defaults are set.
			fragment.settingsListener?.onSoundEnabledChanged(prefs.getBoolean(context.getString(R.string.key_enable_sound), true))
			fragment.settingsListener?.onConsentChanged(prefs.getBoolean(context.getString(R.string.consent_preference_key), false),
				prefs.getBoolean(context.getString(R.string.analytics_consent_key), false))
			fragment.settingsListener?.onAutoMoveChanged(prefs.getBoolean(context.getString(R.string.key_automove_option), false))
		}
	}
}
