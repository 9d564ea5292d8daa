/*
 * Pins both time formats. formatFull drops leading zero units but keeps zeros after the first
 * non-zero one. formatShort folds hours into minutes and has a ceiling.
 */
package me.zalbevex.gameutils

import org.junit.Assert.assertEquals
import org.junit.Test

class GameTimeTest {
    @Test
    fun formatFullDropsLeadingZeroUnitsAndKeepsInnerOnes() {
        assertEquals("1h 1m 1s", GameTime.formatFull(3661))
        assertEquals("1d 0h 0m 0s", GameTime.formatFull(86400))
        assertEquals("5s", GameTime.formatFull(5))
    }

    @Test
    fun formatShortCountsMinutesAndCapsAt99m59s() {
        // 3725 s is 62 min 5 s. 7200 s would be 120 min, so it shows as the 99m 59s ceiling.
        assertEquals("62m 5s", GameTime.formatShort(3725))
        assertEquals("99m 59s", GameTime.formatShort(7200))
    }
}
