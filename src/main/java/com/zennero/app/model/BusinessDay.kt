/*
 * Maps timestamps, ledger order ids and cash timestamps onto business days that start at a
 * minute-of-day boundary, and reports the shop's open or closed state. configure computes the
 * boundary through boundaryFor and stores it in boundaryMin. startOfDay, dayKey, idDay and
 * cashDayLabel all read that shared value, so until configure runs they work on plain calendar
 * days. The shop clock and clock formatters take the schedule as arguments and do not use the
 * boundary.
 */
package com.zennero.app.model

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

/**
 * The shop's business day.
 *
 * A late-night order belongs to the shift it was taken in. The day cuts at
 * the half-way point of the closed gap from closing to the next opening:
 *
 *   - opens 09:00, closes 22:00  →  boundary 03:30
 *   - opens 18:00, closes 02:00  →  boundary 10:00
 *   - opens 02:00, closes 18:00  →  boundary 22:00
 *
 * With the switch off there is no boundary: the day is the plain calendar day.
 *
 * [boundaryMin] is the one process-wide value, set through [configure].
 */
object BusinessDay {

    const val MINUTES_PER_DAY = 1440

    /**
     * Volatile, so a value written by configure on one thread is seen by readers on others; the
     * private setter leaves configure as the only writer.
     */
    @Volatile var boundaryMin: Int = 0
        private set

    /** Minute-of-day the current business day starts at. 0 = calendar day. */
    fun boundaryFor(on: Boolean, openMin: Int, closeMin: Int): Int =
        if (!on) 0 else {
            // Double modulo keeps the closed gap in 0..1439 when open is earlier than close: open
            // 540, close 1320 gives idle 660, and 1320 + 330 wraps to 210, which is 03:30.
            val idle = ((openMin - closeMin) % MINUTES_PER_DAY + MINUTES_PER_DAY) % MINUTES_PER_DAY
            ((closeMin + idle / 2) % MINUTES_PER_DAY)
        }

    fun configure(on: Boolean, openMin: Int, closeMin: Int) {
        boundaryMin = boundaryFor(on, openMin, closeMin)
    }

    private fun at(millis: Long, minutes: Int): Calendar =
        Calendar.getInstance().apply {
            // Keeps the date of millis in the default time zone and replaces only the time of day.
            timeInMillis = millis
            set(Calendar.HOUR_OF_DAY, minutes / 60)
            set(Calendar.MINUTE, minutes % 60)
            set(Calendar.SECOND, 0)
            set(Calendar.MILLISECOND, 0)
        }

    /** Start of the business day containing [millis] (calendar midnight when off). */
    fun startOfDay(millis: Long): Long {
        val c = at(millis, boundaryMin)
        // A boundary later than the instant means the instant belongs to the previous day: 01:00
        // on the 5th with boundary 03:30 gives 03:30 on the 4th.
        if (c.timeInMillis > millis) c.add(Calendar.DAY_OF_MONTH, -1)
        return c.timeInMillis
    }

    fun startOfToday(now: Long = System.currentTimeMillis()): Long = startOfDay(now)

    /** Business-day start of a calendar date. */
    fun startOfDate(dateMillis: Long): Long = at(dateMillis, boundaryMin).timeInMillis

    /**
     * Adds one calendar day rather than a fixed 24 hours, so the day start keeps its wall-clock
     * time.
     */
    fun nextDayStart(dayStart: Long): Long =
        Calendar.getInstance().apply {
            timeInMillis = dayStart
            add(Calendar.DAY_OF_MONTH, 1)
        }.timeInMillis

    /** Stable day identity, YYMMDD of the day's start. */
    fun dayKey(millis: Long): String = keyOf(Calendar.getInstance().apply { timeInMillis = startOfDay(millis) })

    /**
     * Calendar months are zero-based, hence the +1; the year keeps two digits, so 2025-03-04
     * becomes "250304".
     */
    private fun keyOf(c: Calendar): String =
        String.format(Locale.ENGLISH, "%02d%02d%02d",
            c.get(Calendar.YEAR) % 100, c.get(Calendar.MONTH) + 1, c.get(Calendar.DAY_OF_MONTH))

    private val idRegex = Regex("""^#ORD-(\d{2})(\d{2})(\d{2})-(\d{2})?(\d{2})?""")

    /**
     * Stable day identity for a ledger line, from its #ORD-YYMMDD-HHMM id.
     * Ids carry the calendar date, so a time before the boundary belongs to
     * the previous business day.
     */
    fun idDay(orderId: String): String? {
        val m = idRegex.find(orderId) ?: return null
        val (y, mo, d, hh, mm) = m.destructured
        // Without both time groups, or with the boundary off, the id's own calendar date is the
        // key.
        if (boundaryMin == 0 || hh.isEmpty() || mm.isEmpty()) return y + mo + d
        return if (hh.toInt() * 60 + mm.toInt() >= boundaryMin) y + mo + d
        else Calendar.getInstance().apply {
            // clear() drops the current time so only the id's date is set, and add() rolls back
            // across month and year ends: "#ORD-250301-0120" with boundary 03:30 gives "250228".
            clear()
            set(2000 + y.toInt(), mo.toInt() - 1, d.toInt())
            add(Calendar.DAY_OF_MONTH, -1)
        }.let { keyOf(it) }
    }

    /** The date part of a "MMM dd, yyyy - hh:mm a" timestamp, shifted to its business day. */
    fun cashDayLabel(timestamp: String): String {
        // With the boundary off, or when the timestamp does not parse, the original date text is
        // returned unchanged.
        val raw = timestamp.substringBefore(" - ").trim()
        if (boundaryMin == 0) return raw
        return try {
            val d = SimpleDateFormat("MMM dd, yyyy - hh:mm a", Locale.ENGLISH)
                .parse(timestamp.trim())
            if (d == null) raw else SimpleDateFormat("MMM dd, yyyy", Locale.ENGLISH)
                .format(Date(startOfDay(d.time)))
        } catch (_: Exception) { raw }
    }

    /** Whether the shop should read as OPEN at [now], plus ms to its next change. */
    fun shopClock(openMin: Int, dutyMin: Int, now: Long = System.currentTimeMillis()): Pair<Boolean, Long> {
        val todayStart = at(now, openMin)
        // If today's opening is still ahead, the current shift began at yesterday's opening: open
        // 09:00 at 08:00 measures from 09:00 the day before.
        if (todayStart.timeInMillis > now) todayStart.add(Calendar.DAY_OF_MONTH, -1) // before first open
        val openMs = dutyMin * 60_000L
        val elapsed = now - todayStart.timeInMillis
        // Open 09:00 with 780 duty minutes at 23:00 gives elapsed 840 minutes, so the shop reads
        // closed with 10 hours until the next opening.
        return if (elapsed < openMs) true to (openMs - elapsed)
        else false to (todayStart.apply { add(Calendar.DAY_OF_MONTH, 1) }.timeInMillis - now)
    }

    /** Duty window length in minutes; a 24-hour schedule (open == close) spans the day. */
    fun dutyMinutes(openMin: Int, closeMin: Int): Int {
        // Wraps overnight schedules: open 18:00, close 02:00 gives 480 minutes.
        val delta = ((closeMin - openMin) % MINUTES_PER_DAY + MINUTES_PER_DAY) % MINUTES_PER_DAY
        return if (delta == 0) MINUTES_PER_DAY else delta
    }

    /**
     * Hours wrap at 24, so 1440 prints as "00:00".
     */
    fun clock(min: Int): String = String.format(Locale.ENGLISH, "%02d:%02d", min / 60 % 24, min % 60)

    fun clock12(min: Int): String {
        val h = min / 60 % 24
        // Hour 0 and hour 12 both print as 12, so 0 gives "12:00 AM" and 780 gives "1:00 PM".
        val h12 = (h % 12).let { if (it == 0) 12 else it }
        return String.format(Locale.ENGLISH, "%d:%02d %s", h12, min % 60, if (h < 12) "AM" else "PM")
    }
}
