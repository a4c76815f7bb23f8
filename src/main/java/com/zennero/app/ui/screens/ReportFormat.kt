/*
 * Text helpers of the reports screen: money in OMR with three decimals, a share as a whole
 * percent, and the dates typed into the custom-range fields (dd/MM/yyyy, start of that day).
 */
package com.zennero.app.ui.screens

import java.text.SimpleDateFormat
import java.util.Locale

internal fun formatOmr(amount: Double): String = "OMR " + String.format(Locale.ENGLISH, "%.3f", amount)

internal fun formatPercent(share: Double): String = String.format(Locale.ENGLISH, "%.0f%%", share)

/** The typed date as the start of that day in millis, or null when it is not a real dd/MM/yyyy date. */
internal fun parseInputDate(text: String): Long? = try {
    SimpleDateFormat("dd/MM/yyyy", Locale.ENGLISH).apply { isLenient = false }.parse(text.trim())?.time
} catch (e: Exception) {
    null
}
