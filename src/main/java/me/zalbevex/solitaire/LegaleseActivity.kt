/*
 * Maps the last path segment of the intent's data to a title and text resource pair, then fills
 * the legal layout; a missing or unknown segment ends the activity before any layout is set.
 */
package me.zalbevex.solitaire

import android.os.Bundle
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity

/**
 * Shows a legal page named by the intent's data, view://<host>/legal/<page>: "privacy" or
 * "credits". Only the page matters; any other address closes the activity.
 */
class LegaleseActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val (title, text) = when (intent.data?.lastPathSegment) {
            "privacy" -> Pair(R.string.legal_privacy_title, R.string.legal_privacy_text)
            "credits" -> Pair(R.string.legal_credits_title, R.string.legal_credits_text)
            else -> {
                finish()
                // The return is needed because finish() does not stop onCreate, and the else
                // branch must give the when no pair.
                return
            }
        }
        setContentView(R.layout.activity_legalese)
        setTitle(title)
        findViewById<TextView>(R.id.legal_text).setText(text)
    }
}
