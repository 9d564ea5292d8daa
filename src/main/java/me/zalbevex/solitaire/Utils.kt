/*
 * Holds helpers for converting game codes to and from base-31 text, looking up labels for
 * preference values, and choosing a game fragment for a mode string. formatGameCode and
 * parseGameCode use the same digit alphabet and both treat the Long as unsigned, so a formatted
 * code parses back to the same value.
 */
package me.zalbevex.solitaire

import android.content.Context
import android.view.View

import java.util.Locale

object Utils {

    // Game codes are base-31 numbers written with unambiguous characters
    fun parseGameCode(c: String): Long {
        try {
            // Separators are stripped first, so "ABCD-EFGH" and "ABCDEFGH" parse alike. A code of
            // only separators parses to 0.
            val gameCode = c
                    .replace("-", "")
                    .replace(" ", "")
                    .replace("_", "")
                    .toUpperCase(Locale.getDefault())
            // Thirteen base-31 digits can exceed 2^64, so the per-digit check below still rejects
            // some 13-digit codes.
            require(gameCode.length <= 13)
            val validChars = "23456789ABCDEFGHJKLMNPQRSTVWXYZ"
            var value = 0L
            for (element in gameCode) {
                val k = validChars.indexOf(element)
                require(k >= 0)
                // Read unsigned: a code above 2^64 - 1 is not a game number.
                require(value.toULong() <= (ULong.MAX_VALUE - k.toULong()) / 31u)
                value = value * 31 + k
            }
            return value
        } catch (e: IllegalArgumentException) {
            // Both a failed require and a bad character end here as NumberFormatException.
            throw NumberFormatException("Invalid game code: $c")
        }
    }

    /**
     * Returns the label at the index of the first matching value, and null when no value matches
     * or the labels array is too short for that index.
     */
    fun findLabelForValue(context: Context, labelResId: Int, valuesResId: Int, value: String): String? {
        val values = context.resources.getStringArray(valuesResId)
        val length = values.size
        try {
            for (i in 0 until length) {
                if (values[i] == value) {
                    val labels = context.resources.getStringArray(labelResId)
                    return labels[i]
                }
            }
        } catch (ignored: ArrayIndexOutOfBoundsException) {
        }
        return null
    }

    fun createGameFragment(context: Context, mode: String): GameFragment = when (mode) {
        context.getString(R.string.klondike_mode) -> KlondikeGameFragment.newInstance()
        context.getString(R.string.freecell_mode) -> FreeCellGameFragment.newInstance()
        // Spider and Spiderette share one fragment type. An unknown mode falls back to Klondike.
        context.getString(R.string.spider_mode), context.getString(R.string.spiderette_mode) -> SpiderSolitaireGameFragment.create()
        else -> KlondikeGameFragment.newInstance()
    }

    // Writes the code in base 31, grouping the digits in fours
    fun formatGameCode(gameCode: Long): String = buildString {
        if (gameCode == 0L) {
            append('2')
            return@buildString
        }
        var g = gameCode
        var i = 0
        while (g != 0L) {
            // Digits are produced least significant first, so after reverse() the dashes group
            // from the right. For example, 31 becomes "23", which reverses to "32".
            if (i % 4 == 0 && i > 0)
                append('-')
            // The code is read unsigned, so a negative one takes all 13 digits.
            append("23456789ABCDEFGHJKLMNPQRSTVWXYZ"[java.lang.Long.remainderUnsigned(g, 31).toInt()])
            g = java.lang.Long.divideUnsigned(g, 31)
            i++
        }
        reverse()
    }

    fun bringToFront(v: View) {
        v.bringToFront()
    }
}
