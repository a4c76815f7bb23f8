/*
 * A credit customer whose dues and payments are summed from its entries; entries of any other kind
 * are not counted.
 */
package com.zennero.app.data

/** A credit customer in the book. */
data class Customer(
    val id: String,
    val name: String,
    val phone: String,
    val entries: List<com.zennero.app.data.CustomerEntry> = emptyList(),
    val address: String = "",
    val note: String = "",
) {
    val totalDue: Double get() = entries.filter { it.kind == "due" }.sumOf { it.amount }
    val totalPaid: Double get() = entries.filter { it.kind == "paid" }.sumOf { it.amount }
    /**
     * Rounds to three decimals. For example, due 12.5 and paid 2.0004 give 10.4996, times 1000 is
     * 10499.6, which rounds to 10500, so the balance is 10.5.
     */
    val balance: Double get() = Math.round((totalDue - totalPaid) * 1000.0) / 1000.0
}
