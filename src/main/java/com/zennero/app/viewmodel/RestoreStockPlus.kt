/*
 * The same Int addition function value, and sums past Int.MAX_VALUE wrap negative.
 */
package com.zennero.app.viewmodel

private val RestoreStockPlus: (Int, Int) -> Int = Int::plus
