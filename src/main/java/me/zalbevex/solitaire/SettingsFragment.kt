package me.zalbevex.solitaire

import android.content.Context
import android.content.SharedPreferences
import android.os.Bundle
import android.widget.Toast
import androidx.preference.CheckBoxPreference
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.PreferenceManager

/**
 * Configuration settings for a game of solitaire.
 */
class SettingsFragment : PreferenceFragmentCompat() {

    /**
     * Communicates with the activity that the settings have been updated by the user.
     */
    interface SettingsUpdateListener {

        /**
         * Notifies the activity that the check option boolean value has changed.
         *
         * @param checkOptionsEnabled The new check option value.
         */
        fun onCheckOptionChanged(checkOptionsEnabled: Boolean)

        /**
         * Notifies the activity that the game mode has changed.
         *
         * @param gameMode The new game mode value.
         */
        fun onGameModeChanged(gameMode: String)

        /**
         * Notifies the activity that an additional game options value has changed.
         *
         * @param drawThreeEnabled New boolean value for the draw three setting.
         * @param statisticsEnabled New boolean value for the save setting.
         */
        fun onCheckOptionsChanged(drawThreeEnabled: Boolean, statisticsEnabled: Boolean)

        /**
         * Notifies the activity that a number setting has changed.
         *
         * @param newValue new number setting.
         */
        fun onNumberChanged(newValue: Int)

        /**
         * Notifies the activity that the sound setting has changed.
         *
         * @param soundOnAndMuteFalse The new value of the sound setting.
         */
        fun onSoundEnabledChanged(soundOnAndMuteFalse: Boolean)
    }

    /**
     * Set from the host activity in onAttach and cleared in onDestroy and onDetach. While it
     * is null, the change listener reports nothing but still lets values be stored.
     */
    private var settingsUpdateListener: SettingsUpdateListener? = null

    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        addPreferencesFromResource(R.xml.preferences)

        val prefManager: PreferenceManager = preferenceManager
        // Without a context, no summaries or change listeners are installed. The preferences still
        // show as declared in the XML.
        val context = context ?: return

        val drawThreePreference: CheckBoxPreference? =
            prefManager.findPreference(getString(R.string.consent_preference_key))
        val savePreference: CheckBoxPreference? =
            prefManager.findPreference(getString(R.string.analytics_consent_key))
        val soundPreference: CheckBoxPreference? =
            prefManager.findPreference(getString(R.string.sound_key))
        val checkOptionPreference: CheckBoxPreference? =
            prefManager.findPreference(getString(R.string.check_option_key))
        val discardPreview: Preference? =
            prefManager.findPreference(getString(R.string.discard_preview_key))
        val gameModePreference: Preference? = prefManager.findPreference(getString(R.string.game_mode_key))
        val movePrompt: Preference? = prefManager.findPreference(getString(R.string.show_move_prompt_key))
        val modeOptionPreference: Preference? = prefManager.findPreference(getString(R.string.mode_option_key))
        val moveOptionsPreference: Preference? = prefManager.findPreference(getString(R.string.move_options_key))
        val moveUpPreference: Preference? = prefManager.findPreference(getString(R.string.move_up_key))

        // Only shown where ads are shown.
        if (!AppConfig.showAds()) {
            drawThreePreference?.isVisible = false
        }

        // When there are no shared preferences, summaries keep their XML text and no change
        // listener is installed.
        val sharedPreferences: SharedPreferences? = prefManager.sharedPreferences
        if (sharedPreferences != null) {
            // Fallbacks when a key was never stored: "1" for both move settings, "-1" for the
            // discard preview, and klondike for the game mode.
            val moveOptionSetting: String =
                sharedPreferences.getString(getString(R.string.move_options_key), "1") ?: "1"
            val moveUpSetting: String =
                sharedPreferences.getString(getString(R.string.move_up_key), "1") ?: "1"
            val discardPreviewValue: String =
                sharedPreferences.getString(getString(R.string.discard_preview_key), "-1") ?: "-1"
            val gameMode: String =
                sharedPreferences.getString(getString(R.string.game_mode_key), getString(R.string.klondike_mode))
                ?: getString(R.string.klondike_mode)

            // Klondike shows discard preview, mode option and move prompt. FreeCell hides all five.
            // Spider shows mode option and move options. Spiderette shows mode option and move up. Any
            // other mode keeps the visibility declared in the XML. Visibility is only set here, so
            // a game mode change takes effect the next time preferences are created.
            if (gameMode == getString(R.string.klondike_mode)) {
                discardPreview?.isVisible = true
                modeOptionPreference?.isVisible = true
                movePrompt?.isVisible = true
                moveOptionsPreference?.isVisible = false
                moveUpPreference?.isVisible = false
            } else {
                if (gameMode == getString(R.string.freecell_mode)) {
                    discardPreview?.isVisible = false
                    modeOptionPreference?.isVisible = false
                    movePrompt?.isVisible = false
                    moveOptionsPreference?.isVisible = false
                    moveUpPreference?.isVisible = false
                } else {
                    if (gameMode == getString(R.string.spider_mode)) {
                        discardPreview?.isVisible = false
                        modeOptionPreference?.isVisible = true
                        movePrompt?.isVisible = false
                        moveOptionsPreference?.isVisible = true
                        moveUpPreference?.isVisible = false
                    } else if (gameMode == getString(R.string.spiderette_mode)) {
                        discardPreview?.isVisible = false
                        modeOptionPreference?.isVisible = true
                        movePrompt?.isVisible = false
                        moveOptionsPreference?.isVisible = false
                        moveUpPreference?.isVisible = true
                    }
                }
            }

            // One listener serves every preference, and the preference is matched by identity
            // (===). It always returns true, so every change is stored, even when no host listener
            // is attached or no branch matches.
            val changeListener: Preference.OnPreferenceChangeListener =
                Preference.OnPreferenceChangeListener { preference, newValue ->
                    if (settingsUpdateListener != null && preference != null) {
                        // Built on every change but shown only for check option, discard preview
                        // and move prompt.
                        val settingsChangedToast: Toast = Toast.makeText(
                            this@SettingsFragment.context,
                            R.string.settings_changed,
                            Toast.LENGTH_SHORT,
                        )
                        // The first matching branch wins. Each branch of the draw three / save
                        // pair needs the other checkbox to exist, so a change to one of them with
                        // the other missing reports nothing.
                        when {
                            // The change listener runs before the new value is stored, so the
                            // other checkbox's isChecked is its current value and the changed one
                            // comes from newValue. For example, turning save on while draw three
                            // is checked reports (true, true).
                            drawThreePreference != null && preference === savePreference -> {
                                settingsUpdateListener?.onCheckOptionsChanged(
                                    drawThreePreference.isChecked,
                                    newValue as Boolean,
                                )
                            }
                            savePreference != null && preference === drawThreePreference -> {
                                settingsUpdateListener?.onCheckOptionsChanged(
                                    newValue as Boolean,
                                    savePreference.isChecked,
                                )
                            }
                            preference === soundPreference -> {
                                settingsUpdateListener?.onSoundEnabledChanged(newValue as Boolean)
                            }
                            preference === checkOptionPreference -> {
                                settingsUpdateListener?.onCheckOptionChanged(newValue as Boolean)
                                settingsChangedToast.show()
                            }
                            // The summary shows the label that matches the new value, or empty
                            // text when no label matches.
                            discardPreview != null && preference === discardPreview -> {
                                val targetLabel: String? = Utils.findLabelForValue(
                                    context,
                                    R.array.discard_preview_entries,
                                    R.array.discard_preview_values,
                                    newValue as String,
                                )
                                preference.summary = targetLabel ?: ""
                                settingsChangedToast.show()
                            }
                            gameModePreference != null && preference === gameModePreference -> {
                                settingsUpdateListener!!.onGameModeChanged(newValue as String)
                                preference.summary =
                                    Utils.findLabelForValue(
                                        context,
                                        R.array.game_mode_entries,
                                        R.array.game_mode_values,
                                        newValue,
                                    ) ?: getString(R.string.default_game_mode)
                            }
                            moveOptionsPreference != null && preference === moveOptionsPreference -> {
                                // Values must be integer strings, or toInt throws
                                // NumberFormatException. Move options and move up both report
                                // through onNumberChanged.
                                val numValue: Int = (newValue as String).toInt()
                                settingsUpdateListener?.onNumberChanged(numValue)
                                // Falls back to the first item of the values array when no label
                                // matches.
                                preference.summary =
                                    Utils.findLabelForValue(
                                        context,
                                        R.array.move_options_entries,
                                        R.array.move_options_values,
                                        newValue,
                                    ) ?: resources.getStringArray(R.array.move_options_values)[0]
                            }
                            moveUpPreference != null && preference === moveUpPreference -> {
                                val value: Int = (newValue as String).toInt()
                                settingsUpdateListener?.onNumberChanged(value)
                                // For move up, labels are looked up with number_entries as the
                                // values array, and the first of those is the fallback.
                                preference.summary =
                                    Utils.findLabelForValue(
                                        context,
                                        R.array.move_up_entries,
                                        R.array.number_entries,
                                        newValue,
                                    ) ?: resources.getStringArray(R.array.number_entries)[0]
                            }
                            preference === movePrompt -> {
                                settingsChangedToast.show()
                            }
                        }
                    }
                    true
                }

            // Initial summaries use the same lookups and fallbacks as the change listener, so the
            // text looks the same before and after an edit.
            if (discardPreview != null) {
                val targetPreviewLabel: String? = Utils.findLabelForValue(
                    context,
                    R.array.discard_preview_entries,
                    R.array.discard_preview_values,
                    discardPreviewValue,
                )
                discardPreview.summary = targetPreviewLabel ?: ""
            }

            if (gameModePreference != null) {
                val targetGameLabel: String? = Utils.findLabelForValue(
                    context,
                    R.array.game_mode_entries,
                    R.array.game_mode_values,
                    gameMode,
                )
                gameModePreference.summary = targetGameLabel ?: getString(R.string.default_game_mode)
            }

            if (moveUpPreference != null) {
                val targetMoveUpLabel: String? = Utils.findLabelForValue(
                    context,
                    R.array.move_up_entries,
                    R.array.number_entries,
                    moveUpSetting,
                )
                moveUpPreference.summary =
                    targetMoveUpLabel ?: resources.getStringArray(R.array.number_entries)[0]
            }

            if (moveOptionsPreference != null) {
                val targetMoveLabel: String? = Utils.findLabelForValue(
                    context,
                    R.array.move_options_entries,
                    R.array.move_options_values,
                    moveOptionSetting,
                )
                moveOptionsPreference.summary =
                    targetMoveLabel ?: resources.getStringArray(R.array.move_options_values)[0]
            }

            // Preferences without a branch in the change listener, such as the mode option, still
            // get it, so their changes are stored with no callback. This list must match the one
            // in onDestroy.
            val allPrefs: Array<Preference?> = arrayOf(
                drawThreePreference,
                savePreference,
                soundPreference,
                checkOptionPreference,
                movePrompt,
                discardPreview,
                modeOptionPreference,
                moveOptionsPreference,
                moveUpPreference,
                gameModePreference,
            )
            for (pref: Preference? in allPrefs) {
                pref?.setOnPreferenceChangeListener(changeListener)
            }
        }
    }

    /**
     * Detaches the shared listener, which captures this fragment and its preferences, so that it
     * no longer runs once the fragment is gone. It is set in onCreatePreferences, which runs only
     * in onCreate, so a view made again keeps it.
     */
    override fun onDestroy() {
        super.onDestroy()

        val prefManager: PreferenceManager = preferenceManager

        val drawThreePreference: CheckBoxPreference? =
            prefManager.findPreference(getString(R.string.consent_preference_key))
        val savePreference: CheckBoxPreference? =
            prefManager.findPreference(getString(R.string.analytics_consent_key))
        val soundPreference: CheckBoxPreference? =
            prefManager.findPreference(getString(R.string.sound_key))
        val checkOptionPreference: CheckBoxPreference? =
            prefManager.findPreference(getString(R.string.check_option_key))
        val discardPreview: Preference? =
            prefManager.findPreference(getString(R.string.discard_preview_key))
        val gameModePreference: Preference? = prefManager.findPreference(getString(R.string.game_mode_key))
        val moveOptionsPreference: Preference? = prefManager.findPreference(getString(R.string.move_options_key))
        val moveUpPreference: Preference? = prefManager.findPreference(getString(R.string.move_up_key))
        val movePrompt: Preference? = prefManager.findPreference(getString(R.string.show_move_prompt_key))
        val modeOptionPreference: Preference? = prefManager.findPreference(getString(R.string.mode_option_key))

        val targets: Array<Preference?> = arrayOf(
            drawThreePreference,
            savePreference,
            soundPreference,
            checkOptionPreference,
            movePrompt,
            discardPreview,
            modeOptionPreference,
            moveOptionsPreference,
            moveUpPreference,
            gameModePreference,
        )
        for (p: Preference? in targets) {
            p?.setOnPreferenceChangeListener(null)
        }

        settingsUpdateListener = null
    }

    override fun onDetach() {
        super.onDetach()
        settingsUpdateListener = null
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // This makes sure that the container activity has implemented the callback interface.
        // If not, it throws an exception.
        settingsUpdateListener = context as SettingsUpdateListener
    }

    companion object {
        /**
         * Takes no arguments; everything is read from the default shared preferences.
         */
        fun newInstance(): SettingsFragment = SettingsFragment()
    }
}
