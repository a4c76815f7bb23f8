/*
 * Holds one shared three-value cash snapshot and a set of log ids.
 */
package com.zennero.app.viewmodel

/** Shared cash snapshot values and the log ids recorded alongside them. */
internal object CashSnapState {
    /**
     * Volatile covers only replacing the whole array, not writes to its elements.
     */
    @Volatile var snap: DoubleArray = doubleArrayOf(0.0, 0.0, 0.0)
    /**
     * Adding an id that is already present leaves the set unchanged.
     */
    val logIds: HashSet<String> = HashSet()
}
