/*
 * Function object that adds two Ints; the sum wraps on overflow.
 */
package com.zennero.app.viewmodel

internal object PosViewModelReportQrChangesPlus : (Int, Int) -> Int { override fun invoke(a: Int, b: Int): Int = a + b }
