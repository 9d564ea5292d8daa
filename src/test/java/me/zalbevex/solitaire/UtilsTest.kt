/*
 * Checks that Utils.formatGameCode and parseGameCode round-trip any 64-bit game number, negatives
 * and both extremes included, and that codes with characters outside the code alphabet, or values
 * too large for 64 bits, throw NumberFormatException.
 */
package me.zalbevex.solitaire

import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test

class UtilsTest {

    @Test
    fun everyGameNumberReadsBackAsTheSameGame() {
        // The engines' seeds are any 64-bit value, about half of them negative.
        for (number in listOf(0L, 1L, 30L, 31L, -1L, -42L, Long.MIN_VALUE, Long.MAX_VALUE, -5854737808538058083L)) {
            assertEquals(number, Utils.parseGameCode(Utils.formatGameCode(number)))
        }
        assertEquals("3-2222", Utils.formatGameCode(923521L))
    }

    @Test
    fun codesOutsideTheAlphabetOrAbove64BitsAreRefused() {
        for (code in listOf("10", "O", "ZZZZ-ZZZZ-ZZZZ-Z", "2222-2222-2222-22")) {
            assertThrows(NumberFormatException::class.java) { Utils.parseGameCode(code) }
        }
    }
}
