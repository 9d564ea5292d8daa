/*
 * Checks that the Card parsing constructor rejects malformed codes, and that suit and rank indices
 * give the names used for drawables, descriptions and colours.
 */
package me.zalbevex.gameutils

import java.text.ParseException
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test

class CardTest {
    @Test
    fun unknownCodesAreRefused() {
        for (bad in listOf("Xh", "Qx")) {
            try {
                // The second argument is the one-element IntArray that the parsing constructor
                // takes. Reaching fail means the code was accepted instead of throwing
                // ParseException.
                Card(bad, IntArray(1))
                fail(bad)
            } catch (e: ParseException) {
            }
        }
    }

    @Test
    fun faceNamesMatchTheDrawablesAndTheDescription() {
        // CardImageView drops the suit name's last letter: "heart_queen".
        assertEquals("hearts", Card.Suit.nameOf(0))
        assertEquals("queen", Card.Rank.nameOf(12))
        assertEquals("queen of hearts", Card(12, 0).toString())
        // Whatever the rank, suits 0 and 2 must share a colour, while suits 1 and 2 must differ.
        assertEquals(Card(1, 0).color, Card(5, 2).color)
        assertTrue(Card(1, 1).color != Card(1, 2).color)
    }
}
