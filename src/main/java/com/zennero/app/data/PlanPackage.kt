/*
 * Describes a purchasable plan and derives display text for its price and duration.
 */
package com.zennero.app.data

import java.util.Locale

data class PlanPackage(
    val id: String,
    val name: String,
    val price: Double,
    val currency: String,
    val length: Int,
    val unit: String,
    val maxBranches: Int,
    val maxDevices: Int,
    val features: List<String>,
    val popular: Boolean,
    val order: Int
) {
    /**
     * Locale.US keeps a dot decimal separator, so 12.5 with USD gives "12.500 USD".
     */
    val priceText: String get() = String.format(Locale.US, "%.3f %s", price, currency)
    /**
     * Any unit other than "days" counts as months, and multiples of 12 become years: 24 gives "2
     * years" and 0 gives "0 years".
     */
    val lengthText: String get() = if (unit == "days")
        "$length day" + if (length == 1) "" else "s"
    else if (length % 12 == 0) (length / 12).let { "$it year" + if (it == 1) "" else "s" }
    else "$length month" + if (length == 1) "" else "s"
}
