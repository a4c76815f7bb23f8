/*
 * Describes a shopping-list entry whose amount is given either as fridge, box and kilo counts or
 * as a plain quantity and unit.
 */
package com.zennero.app.model

data class PurchaseItem(
    val id: String,
    val name: String,
    val quantity: String,
    val unit: String,
    val notes: String,
    val isSelected: Boolean = false,
    val fridge: String = "",
    val kilo: String = "",
    val box: String = "",
) {
    /**
     * Example: fridge "2" and kilo "1" give "2 Fridge • 1 Kilo". With all three blank it falls
     * back to quantity and unit, such as "3 pcs".
     */
    val amountText: String
        get() = listOfNotNull(
            fridge.trim().takeIf { it.isNotEmpty() }?.let { "$it Fridge" },
            box.trim().takeIf { it.isNotEmpty() }?.let { "$it Box" },
            kilo.trim().takeIf { it.isNotEmpty() }?.let { "$it Kilo" },
        ).joinToString(" • ").ifEmpty { "$quantity $unit".trim() }
}
