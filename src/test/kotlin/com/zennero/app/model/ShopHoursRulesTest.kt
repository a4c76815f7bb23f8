/*
 * Checks BusinessDay's minute-of-day arithmetic: where the business day begins, how long the shop
 * is open, whether it is open and for how much longer, and 12-hour clock text. Minutes count from
 * midnight, so 660 is 11:00 and 240 is 04:00.
 */
package com.zennero.app.model

import java.util.Calendar
import org.junit.Assert.assertEquals
import org.junit.Test

/** Shop hours: the business-day boundary, the duty length and the live open/closed clock. */
class ShopHoursRulesTest {
    /**
     * A local time of day on one fixed date, with seconds and milliseconds zeroed.
     */
    private fun at(hour: Int, minute: Int = 0): Long = Calendar.getInstance().apply {
        set(2026, Calendar.MARCH, 10, hour, minute, 0); set(Calendar.MILLISECOND, 0)
    }.timeInMillis

    @Test
    fun dayBoundaryFallsInTheMiddleOfTheClosedHours() {
        // With the flag off, the day starts at midnight.
        assertEquals(0, BusinessDay.boundaryFor(false, 660, 240))
        assertEquals(450, BusinessDay.boundaryFor(true, 660, 240))      // open 11:00, close 04:00 → 07:30
        assertEquals(210, BusinessDay.boundaryFor(true, 540, 1320))     // open 09:00, close 22:00 → 03:30
        // Opening at 660 and closing at 240 the next day: 1440 - 660 + 240 = 1020 minutes.
        assertEquals(1020, BusinessDay.dutyMinutes(660, 240))
        // Equal open and close times count as a full 24 hours, not zero.
        assertEquals(1440, BusinessDay.dutyMinutes(600, 600))
    }

    @Test
    fun shopClockTellsOpenOrClosedAcrossMidnight() {
        // 1020 minutes, so the shop closes at 04:00.
        val duty = BusinessDay.dutyMinutes(660, 240)
        assertEquals(true to 60 * 60_000L, BusinessDay.shopClock(660, duty, at(3)))       // 03:00: closes in 1 h
        assertEquals(false to 6 * 60 * 60_000L, BusinessDay.shopClock(660, duty, at(5)))  // 05:00: opens in 6 h
        // At opening time, the time left is the whole duty.
        assertEquals(true to duty * 60_000L, BusinessDay.shopClock(660, duty, at(11)))    // just opened
        assertEquals("11:00 AM", BusinessDay.clock12(660))
        assertEquals("12:30 AM", BusinessDay.clock12(30))
    }
}
