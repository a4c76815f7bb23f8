/*
 * Adds two Ints. A sum above Int.MAX_VALUE wraps around to a negative number.
 */
package com.zennero.app.viewmodel

internal object StockAdder : (Int, Int) -> Int {
    override fun invoke(p1: Int, p2: Int): Int = p1 + p2
}
