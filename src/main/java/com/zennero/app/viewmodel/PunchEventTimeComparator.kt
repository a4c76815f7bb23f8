/*
 * Sorts punch events ascending by timeMs, smallest value first.
 */
package com.zennero.app.viewmodel

import com.zennero.app.data.PunchEvent

private class PunchEventTimeComparator : Comparator<PunchEvent> {
    override fun compare(a: PunchEvent, b: PunchEvent): Int = a.timeMs.compareTo(b.timeMs)
}
