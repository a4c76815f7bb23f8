/*
 * Orders punch events by timeMs in ascending order, so sorting with it puts the earliest punch
 * first.
 */
package com.zennero.app.viewmodel

import com.zennero.app.data.PunchEvent

internal object PunchTimeComparator : Comparator<PunchEvent> {
    override fun compare(a: PunchEvent, b: PunchEvent): Int =
        compareValues(a.timeMs, b.timeMs)
}
