/*
 * Int addition as a two-argument function value, and overflow wraps silently.
 */
package com.zennero.app.viewmodel

private val ReportQrChangesPlus: (Int, Int) -> Int = Int::plus
