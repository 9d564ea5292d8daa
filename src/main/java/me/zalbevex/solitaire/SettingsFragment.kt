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
         * Notifies the activity that the auto-move setting has changed.
         *
         * @param autoMoveEnabled The new auto-move value.
         */
        fun onAutoMoveChanged(autoMoveEnabled: Boolean)

        /**
         * Notifies the activity that the game mode has changed.
         *
         * @param gameMode The new game mode value.
         */
        fun onGameModeChanged(gameMode: String)

        /**
         * Notifies the activity that the personalised ads or the analytics consent has changed.
         *
         * @param personalized New boolean value for the personalised ads setting.
         * @param analyticsEnabled New boolean value for the analytics setting.
         */
        fun onConsentChanged(personalized: Boolean, analyticsEnabled: Boolean)

        /**
         * Notifies the activity that a suit count setting has changed.
         *
         * @param newValue new suit count.
         */
        fun onSuitCountChanged(newValue: Int)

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

        val adConsentPreference: CheckBoxPreference? =
            prefManager.findPreference(getString(R.string.consent_preference_key))
        val analyticsPreference: CheckBoxPreference? =
            prefManager.findPreference(getString(R.string.analytics_consent_key))
        val soundPreference: CheckBoxPreference? =
            prefManager.findPreference(getString(R.string.sound_key))
        val autoMovePreference: CheckBoxPreference? =
            prefManager.findPreference(getString(R.string.key_automove_option))
        val restockLimitPreference: Preference? =
            prefManager.findPreference(getString(R.string.restock_limit_key))
        val gameModePreference: Preference? = prefManager.findPreference(getString(R.string.game_mode_key))
        val drawThreePreference: Preference? = prefManager.findPreference(getString(R.string.draw_three_key))
        val revealPreference: Preference? = prefManager.findPreference(getString(R.string.preference_reveal_all_cards_key))
        val spiderSuitsPreference: Preference? = prefManager.findPreference(getString(R.string.preference_suits_spider_key))
        val spideretteSuitsPreference: Preference? = prefManager.findPreference(getString(R.string.preference_suits_spiderette_key))

        // Only shown where ads are shown.
        if (!AppConfig.showAds()) {
            adConsentPreference?.isVisible = false
        }

        // When there are no shared preferences, summaries keep their XML text and no change
        // listener is installed.
        val sharedPreferences: SharedPreferences? = prefManager.sharedPreferences
        if (sharedPreferences != null) {
            // Fallbacks when a key was never stored: "1" for both suit counts, "-1" for the
            // restock limit, and klondike for the game mode.
            val spiderSuits: String =
                sharedPreferences.getString(getString(R.string.preference_suits_spider_key), "1") ?: "1"
            val spideretteSuits: String =
                sharedPreferences.getString(getString(R.string.preference_suits_spiderette_key), "1") ?: "1"
            val restockLimit: String =
                sharedPreferences.getString(getString(R.string.restock_limit_key), "-1") ?: "-1"
            val gameMode: String =
                sharedPreferences.getString(getString(R.string.game_mode_key), getString(R.string.klondike_mode))
                ?: getString(R.string.klondike_mode)

            // Klondike shows restock limit, reveal and draw three. FreeCell hides all five. Spider
            // shows reveal and the Spider suits. Spiderette shows reveal and its suits. Any
            // other mode keeps the visibility declared in the XML. Visibility is only set here, so
            // a game mode change takes effect the next time preferences are created.
            if (gameMode == getString(R.string.klondike_mode)) {
                restockLimitPreference?.isVisible = true
                revealPreference?.isVisible = true
                drawThreePreference?.isVisible = true
                spiderSuitsPreference?.isVisible = false
                spideretteSuitsPreference?.isVisible = false
            } else {
                if (gameMode == getString(R.string.freecell_mode)) {
                    restockLimitPreference?.isVisible = false
                    revealPreference?.isVisible = false
                    drawThreePreference?.isVisible = false
                    spiderSuitsPreference?.isVisible = false
                    spideretteSuitsPreference?.isVisible = false
                } else {
                    if (gameMode == getString(R.string.spider_mode)) {
                        restockLimitPreference?.isVisible = false
                        revealPreference?.isVisible = true
                        drawThreePreference?.isVisible = false
                        spiderSuitsPreference?.isVisible = true
                        spideretteSuitsPreference?.isVisible = false
                    } else if (gameMode == getString(R.string.spiderette_mode)) {
                        restockLimitPreference?.isVisible = false
                        revealPreference?.isVisible = true
                        drawThreePreference?.isVisible = false
                        spiderSuitsPreference?.isVisible = false
                        spideretteSuitsPreference?.isVisible = true
                    }
                }
            }

            // One listener serves every preference, and the preference is matched by identity
            // (===). It always returns true, so every change is stored, even when no host listener
            // is attached or no branch matches.
            val changeListener: Preference.OnPreferenceChangeListener =
                Preference.OnPreferenceChangeListener { preference, newValue ->
                    if (settingsUpdateListener != null && preference != null) {
                        // Built on every change but shown only for auto-move, restock limit and
                        // draw three.
                        val settingsChangedToast: Toast = Toast.makeText(
                            this@SettingsFragment.context,
                            R.string.settings_changed,
                            Toast.LENGTH_SHORT,
                        )
                        // The first matching branch wins. Each branch of the ads / analytics
                        // pair needs the other checkbox to exist, so a change to one of them with
                        // the other missing reports nothing.
                        when {
                            // The change listener runs before the new value is stored, so the
                            // other checkbox's isChecked is its current value and the changed one
                            // comes from newValue. For example, turning analytics on while ads
                            // are checked reports (true, true).
                            adConsentPreference != null && preference === analyticsPreference -> {
                                settingsUpdateListener?.onConsentChanged(
                                    adConsentPreference.isChecked,
                                    newValue as Boolean,
                                )
                            }
                            analyticsPreference != null && preference === adConsentPreference -> {
                                settingsUpdateListener?.onConsentChanged(
                                    newValue as Boolean,
                                    analyticsPreference.isChecked,
                                )
                            }
                            preference === soundPreference -> {
                                settingsUpdateListener?.onSoundEnabledChanged(newValue as Boolean)
                            }
                            preference === autoMovePreference -> {
                                settingsUpdateListener?.onAutoMoveChanged(newValue as Boolean)
                                settingsChangedToast.show()
                            }
                            // The summary shows the label that matches the new value, or empty
                            // text when no label matches.
                            restockLimitPreference != null && preference === restockLimitPreference -> {
                                val targetLabel: String? = Utils.findLabelForValue(
                                    context,
                                    R.array.restock_limit_entries,
                                    R.array.restock_limit_values,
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
                            spiderSuitsPreference != null && preference === spiderSuitsPreference -> {
                                // Values must be integer strings, or toInt throws
                                // NumberFormatException. Both suit counts report through
                                // onSuitCountChanged.
                                val numValue: Int = (newValue as String).toInt()
                                settingsUpdateListener?.onSuitCountChanged(numValue)
                                // Falls back to the first item of the values array when no label
                                // matches.
                                preference.summary =
                                    Utils.findLabelForValue(
                                        context,
                                        R.array.spider_suits_entries,
                                        R.array.spider_suits_values,
                                        newValue,
                                    ) ?: resources.getStringArray(R.array.spider_suits_values)[0]
                            }
                            spideretteSuitsPreference != null && preference === spideretteSuitsPreference -> {
                                val value: Int = (newValue as String).toInt()
                                settingsUpdateListener?.onSuitCountChanged(value)
                                // For Spiderette, labels are looked up with number_entries as the
                                // values array, and the first of those is the fallback.
                                preference.summary =
                                    Utils.findLabelForValue(
                                        context,
                                        R.array.spiderette_suits_entries,
                                        R.array.number_entries,
                                        newValue,
                                    ) ?: resources.getStringArray(R.array.number_entries)[0]
                            }
                            preference === drawThreePreference -> {
                                settingsChangedToast.show()
                            }
                        }
                    }
                    true
                }

            // Initial summaries use the same lookups and fallbacks as the change listener, so the
            // text looks the same before and after an edit.
            if (restockLimitPreference != null) {
                val targetPreviewLabel: String? = Utils.findLabelForValue(
                    context,
                    R.array.restock_limit_entries,
                    R.array.restock_limit_values,
                    restockLimit,
                )
                restockLimitPreference.summary = targetPreviewLabel ?: ""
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

            if (spideretteSuitsPreference != null) {
                val targetMoveUpLabel: String? = Utils.findLabelForValue(
                    context,
                    R.array.spiderette_suits_entries,
                    R.array.number_entries,
                    spideretteSuits,
                )
                spideretteSuitsPreference.summary =
                    targetMoveUpLabel ?: resources.getStringArray(R.array.number_entries)[0]
            }

            if (spiderSuitsPreference != null) {
                val targetMoveLabel: String? = Utils.findLabelForValue(
                    context,
                    R.array.spider_suits_entries,
                    R.array.spider_suits_values,
                    spiderSuits,
                )
                spiderSuitsPreference.summary =
                    targetMoveLabel ?: resources.getStringArray(R.array.spider_suits_values)[0]
            }

            // Preferences without a branch in the change listener, such as reveal, still
            // get it, so their changes are stored with no callback. This list must match the one
            // in onDestroy.
            val allPrefs: Array<Preference?> = arrayOf(
                adConsentPreference,
                analyticsPreference,
                soundPreference,
                autoMovePreference,
                drawThreePreference,
                restockLimitPreference,
                revealPreference,
                spiderSuitsPreference,
                spideretteSuitsPreference,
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

        val adConsentPreference: CheckBoxPreference? =
            prefManager.findPreference(getString(R.string.consent_preference_key))
        val analyticsPreference: CheckBoxPreference? =
            prefManager.findPreference(getString(R.string.analytics_consent_key))
        val soundPreference: CheckBoxPreference? =
            prefManager.findPreference(getString(R.string.sound_key))
        val autoMovePreference: CheckBoxPreference? =
            prefManager.findPreference(getString(R.string.key_automove_option))
        val restockLimitPreference: Preference? =
            prefManager.findPreference(getString(R.string.restock_limit_key))
        val gameModePreference: Preference? = prefManager.findPreference(getString(R.string.game_mode_key))
        val spiderSuitsPreference: Preference? = prefManager.findPreference(getString(R.string.preference_suits_spider_key))
        val spideretteSuitsPreference: Preference? = prefManager.findPreference(getString(R.string.preference_suits_spiderette_key))
        val drawThreePreference: Preference? = prefManager.findPreference(getString(R.string.draw_three_key))
        val revealPreference: Preference? = prefManager.findPreference(getString(R.string.preference_reveal_all_cards_key))

        val targets: Array<Preference?> = arrayOf(
            adConsentPreference,
            analyticsPreference,
            soundPreference,
            autoMovePreference,
            drawThreePreference,
            restockLimitPreference,
            revealPreference,
            spiderSuitsPreference,
            spideretteSuitsPreference,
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
