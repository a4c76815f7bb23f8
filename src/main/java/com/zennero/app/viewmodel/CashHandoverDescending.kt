/*
 * Swaps the compareValues arguments, so a larger at comes first, e.g. 200 before 100.
 */
package com.zennero.app.viewmodel

import com.zennero.app.data.CashHandover

/** Cash handovers newest-first. */
internal class CashHandoverDescending : Comparator<CashHandover> {

    override fun compare(a: CashHandover, b: CashHandover): Int = compareValues(b.at, a.at)
}
