/*
 * Lists the game modes in an expandable list and starts GameActivity once the choice is saved in
 * the default shared preferences. The first two groups launch a game as soon as they are tapped;
 * the next two expand into one child per suit entry, and tapping a child saves the game type and a
 * count before launching. The options menu opens the store page, the privacy and credits pages
 * and, while ads are on, the ad-free purchase. onDestroy() detaches the adapter and both click
 * listeners.
 */
package me.zalbevex.solitaire

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.widget.ExpandableListAdapter
import android.widget.ExpandableListView
import android.widget.SimpleExpandableListAdapter
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.preference.PreferenceManager
import java.util.ArrayList
import java.util.HashMap
import java.util.Locale

class GameSelectionActivity : ComponentActivity() {
    override fun onCreate(savedState: Bundle?) {
        super.onCreate(savedState)
        setContentView(R.layout.activity_game_selection)

        val preferences = PreferenceManager.getDefaultSharedPreferences(this)

        val expListView = findViewById<ExpandableListView>(R.id.game_selection_list)

        val menuItems = resources.getStringArray(R.array.mode_entries)
        val cardSuits = resources.getStringArray(R.array.mode_suits_entries)
        val groupData = ArrayList<MutableMap<String, String>>()
        val childData = ArrayList<ArrayList<MutableMap<String, String>>>()
        // Each row layout fills a single view from the map entry under "key".
        val groupViewIds = listOf(R.id.ic_card_games_group).toIntArray()
        val childViewIds = listOf(R.id.ic_card_games_group2).toIntArray()
        // Groups 0 and 1 have no children; groups 2 and 3 (from oddEvenStartIndex up to, not
        // including, oddEvenEndIndex) hold the suit choices.
        val singleChildIndex = 0
        val oddEvenStartIndex = 2
        val oddEvenEndIndex = oddEvenStartIndex + 2

        // Builds one child list for each of groups 0 to 3, left empty for the first two.
        for (i in singleChildIndex until oddEvenEndIndex) {
            childData.add(ArrayList<MutableMap<String, String>>())
            val childDataGroup = childData[i]
            if (i in oddEvenStartIndex until oddEvenEndIndex) {
                for (key in cardSuits.indices) {
                    childDataGroup.add(HashMap<String, String>())
                    val currentMap = childDataGroup[key]
                    currentMap["key"] = cardSuits[key]
                }
            }
        }

        // One group per mode entry; the child lists line up with these groups by index.
        for (key in menuItems.indices) {
            groupData.add(HashMap<String, String>())
            val currentMap = groupData[key]
            currentMap["key"] = menuItems[key]
        }



        expListView.setAdapter(SimpleExpandableListAdapter(
                this,
                groupData,
                R.layout.list_item_expandable,
                arrayOf("key"),
                groupViewIds,
                childData,
                R.layout.list_item_expandable_child,
                arrayOf("key"),
                childViewIds))

        // Returning true consumes the tap, so groups 0 and 1 launch without expanding; false lets
        // groups 2 and 3 expand to show their children.
        expListView.setOnGroupClickListener { _,
                                              _,
                                              groupPosition,
                                              _ ->
            if (groupPosition < oddEvenStartIndex) {
                // Group 1 stores the FreeCell mode name, group 0 the Klondike one.
                val gameName = getString(if (groupPosition == 1) R.string.freecell_mode else R.string.game_klondike)
                preferences.edit()
                        .putString(getString(R.string.pref_key_game_type), gameName)
                        .apply()
                val intent = Intent(Intent.ACTION_RUN)
                intent.setClass(applicationContext, GameActivity::class.java)
                startActivity(intent)
                return@setOnGroupClickListener true
            }
            false
        }

        // Only groups 2 and 3 have children: group 2 stores the Spider mode, group 3 the
        // Spiderette mode, each with its own suits key.
        expListView.setOnChildClickListener { _,
                                              _,
                                              groupPosition,
                                              childPosition,
                                              _ ->
            if (groupPosition >= oddEvenStartIndex) {
                val gameTypeKey: Int
                val oddEvenPreferenceName: Int
                if (groupPosition == oddEvenStartIndex) {
                    gameTypeKey = R.string.spider_mode
                    oddEvenPreferenceName = R.string.preference_suits_spider_key
                } else {
                    gameTypeKey = R.string.spiderette_mode
                    oddEvenPreferenceName = R.string.preference_suits_spiderette_key
                }
                // Child 0 stores "1", child 1 "2", child 2 "4" and any other index "1"; the value
                // is a string under that mode's suits key.
                val decks = when (childPosition) {// zero-based
                    1 -> "2"
                    2 -> "4"
                    else /* one deck */ -> "1"
                }
                preferences.edit()
                        .putString(getString(R.string.pref_key_game_type),
                                getString(gameTypeKey))
                        .putString(getString(oddEvenPreferenceName), decks)
                        .apply()
                val intent = Intent(Intent.ACTION_RUN)
                intent.setClass(applicationContext, GameActivity::class.java)
                startActivity(intent)
                return@setOnChildClickListener true
            }
            false
        }
    }

    /**
     * The no-ads item is made visible here only while ads are shown; otherwise it keeps the
     * visibility the menu resource gives it.
     */
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_games_list, menu)
        if(AppConfig.showAds()) {
            menu.findItem(R.id.action_no_ads)?.isVisible = true
        }
        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val id = item.itemId

        when (id) {
            // Opens the store URL from resources; with no app to view it, a toast shows and the
            // item counts as unhandled.
            R.id.action_rate -> {
                val intent = Intent(Intent.ACTION_VIEW)
                intent.data = Uri.parse(getString(R.string.marketUrl))
                try {
                    startActivity(intent)
                    return true
                } catch (ignored: ActivityNotFoundException) {
                    Toast.makeText(this, R.string.msg_error_no_browser,
                            Toast.LENGTH_LONG).show()
                }

                return false
            }
            R.id.action_privacy_policy -> {
                // The URI's last segment names the page; the explicit class sends it to
                // LegaleseActivity whatever the scheme, with credits built the same way below.
                val finalLegalUrl = String.format(Locale.ENGLISH, "view://%s/legal/%s",
                        "me.zalbevex.solitaire", "privacy")
                val legalUri = Uri.parse(finalLegalUrl)
                val legalIntent = Intent(Intent.ACTION_VIEW, legalUri)
                legalIntent.setClass(applicationContext, LegaleseActivity::class.java)
                try {
                    startActivity(legalIntent)
                    return  true
                } catch (ignored: ActivityNotFoundException) {
                    Toast.makeText(this, R.string.msg_error_no_browser,
                            Toast.LENGTH_LONG).show()
                    return false
                }
            }
            R.id.action_credits -> {
                val finalLegalUrl = String.format(Locale.ENGLISH, "view://%s/legal/%s",
                        "me.zalbevex.solitaire", "credits")
                val legalUri = Uri.parse(finalLegalUrl)
                val legalIntent = Intent(Intent.ACTION_VIEW, legalUri)
                legalIntent.setClass(applicationContext, LegaleseActivity::class.java)
                try {
                    startActivity(legalIntent)
                    return  true
                } catch (ignored: ActivityNotFoundException) {
                    Toast.makeText(this, R.string.msg_error_no_browser,
                            Toast.LENGTH_LONG).show()
                    return false
                }
            }
            // Returns false while ads are off, leaving the item unhandled.
            R.id.action_no_ads -> {
                if (AppConfig.showAds()) {
                    (application as SolitaireApplication).openAdFreePurchase(null)
                    return true
                }
                return false
            }
            else -> return super.onOptionsItemSelected(item)
        }
    }

    /**
     * Drops the adapter and listeners so the list no longer holds this activity's data and
     * lambdas.
     */
    override fun onDestroy() {
        super.onDestroy()
        val expListView = findViewById<ExpandableListView>(R.id.game_selection_list)
        // The cast picks the setAdapter overload for ExpandableListAdapter; the ListAdapter one
        // throws on an ExpandableListView.
        expListView.setAdapter(null as? ExpandableListAdapter)
        expListView.setOnChildClickListener(null)
        expListView.setOnGroupClickListener(null)
    }
}
