/*
 * Rebuilds the full order list from every child of the orders node, including each order's nested
 * `itemsList` and `returnedItems`. It also reads a `_reset` marker stored alongside the orders.
 * Both results go out through one runnable posted to `FirebaseManager.mainHandler`, so `onReset`
 * always runs before `onOrdersUpdated` within the same change. Children without a non-blank `id`
 * are skipped. Unlike the catalog listener, an empty list is still delivered.
 */
package com.zennero.app.data

import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.ValueEventListener
import com.zennero.app.model.OrderItemRecord
import com.zennero.app.model.OrderRecord

/**
 * Firebase [ValueEventListener] for the orders collection.
 *
 * Every child with a non-blank `id` is parsed into an [OrderRecord].
 *
 * The listener also reads the child node `_reset`; when `_reset/resetAt` is positive,
 * [onReset] is called before the order list is delivered.
 *
 * [onReset] receives (resetAt: Long, what: String).
 * [onOrdersUpdated] receives the order list in reverse snapshot order.
 */
class OrdersValueListener(
    private val onReset: (resetAt: Long, what: String) -> Unit,
    private val onOrdersUpdated: (orders: List<OrderRecord>) -> Unit,
) : ValueEventListener {

    /**
     * Cancellation is swallowed: neither callback fires, so the last delivered list stays in
     * place.
     */
    override fun onCancelled(error: DatabaseError) {
        // No-op.
    }

    override fun onDataChange(snapshot: DataSnapshot) {
        // The list is built fresh on each change, so every delivery replaces the previous one
        // rather than merging with it.
        val freshOrders = mutableListOf<OrderRecord>()
        for (child in snapshot.children) {
            val id = child.child("id").getValue(String::class.java) ?: ""
            // The `_reset` child is skipped here as well unless it happens to carry a non-blank
            // `id` field.
            if (id.isBlank()) continue
            val itemsList = mutableListOf<OrderItemRecord>()
            // Each line item whose `quantity` is missing counts as 1, and one whose `unitPrice` is
            // missing counts as 0.0.
            for (item in child.child("itemsList").children) {
                itemsList += OrderItemRecord(
                    name = item.child("name").getValue(String::class.java) ?: "",
                    quantity = item.child("quantity").getValue(Int::class.java) ?: 1,
                    unitPrice = item.child("unitPrice").getValue(Double::class.java) ?: 0.0,
                    notes = item.child("notes").getValue(String::class.java) ?: "",
                )
            }
            // Absent fields take neutral values: "" for text, 0 or 0.0 for numbers, and false for
            // `isPaid`.
            freshOrders += OrderRecord(
                id = id,
                source = child.child("source").getValue(String::class.java) ?: "",
                itemsSummary = child.child("itemsSummary").getValue(String::class.java) ?: "",
                itemsList = itemsList,
                totalAmount = child.child("totalAmount").getValue(String::class.java) ?: "",
                paymentMode = child.child("paymentMode").getValue(String::class.java) ?: "",
                isPaid = child.child("isPaid").getValue(Boolean::class.java) ?: false,
                statusText = child.child("statusText").getValue(String::class.java) ?: "",
                timeAgo = child.child("timeAgo").getValue(String::class.java) ?: "",
                createdAt = child.child("createdAt").getValue(Long::class.java) ?: 0L,
                taxAmount = child.child("taxAmount").getValue(Double::class.java) ?: 0.0,
                branchId = child.child("branchId").getValue(String::class.java) ?: "",
                branchName = child.child("branchName").getValue(String::class.java) ?: "",
                servedBy = child.child("servedBy").getValue(String::class.java) ?: "",
                returnedItems = buildList {
                    // Returned entries are built without `notes`, unlike the entries in
                    // `itemsList`.
                    for (item in child.child("returnedItems").children) {
                        add(
                            OrderItemRecord(
                                name = item.child("name").getValue(String::class.java) ?: "",
                                quantity = item.child("quantity").getValue(Int::class.java) ?: 1,
                                unitPrice = item.child("unitPrice").getValue(Double::class.java) ?: 0.0,
                            ),
                        )
                    }
                },
                refundAmount = child.child("refundAmount").getValue(Double::class.java) ?: 0.0,
                returnNote = child.child("returnNote").getValue(String::class.java) ?: "",
                kotPrintedBy = child.child("kotPrintedBy").getValue(String::class.java) ?: "",
                orderNo = child.child("orderNo").getValue(String::class.java) ?: "",
                customerName = child.child("customerName").getValue(String::class.java) ?: "",
                customerPhone = child.child("customerPhone").getValue(String::class.java) ?: "",
                mixedCardAmount = child.child("mixedCardAmount").getValue(Double::class.java) ?: 0.0,
                collector = child.child("collector").getValue(String::class.java) ?: "",
                paidBy = child.child("paidBy").getValue(String::class.java) ?: "",
                dayTime = child.child("dayTime").getValue(Long::class.java) ?: 0L,
            )
        }

        // Reset marker, if any.
        val resetAt = snapshot.child("_reset").child("resetAt").getValue(Long::class.java) ?: 0L
        // `what` and `resetAt` are read from the marker independently, so a marker with a
        // `resetAt` but no `what` still triggers a reset with an empty `what`.
        val what = snapshot.child("_reset").child("what").getValue(String::class.java) ?: ""

        // Both values are captured before the post, so the runnable works only with this change's
        // data.
        FirebaseManager.mainHandler.post {
            // A missing, zero or negative `resetAt` suppresses `onReset`; for example, a `resetAt`
            // of 0 only delivers the orders.
            if (resetAt > 0L) {
                onReset(resetAt, what)
            }
            // The child iterated last in the snapshot comes first in the delivered list, and the
            // first comes last.
            onOrdersUpdated(freshOrders.reversed()) // reverse snapshot order
        }
    }
}
