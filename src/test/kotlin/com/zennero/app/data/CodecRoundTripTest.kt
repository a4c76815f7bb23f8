/*
 * Encodes model objects through LocalPosStorage's order and catalog JSON, BranchMenuCodec and
 * CustomerCodec, then decodes them again. Results are compared with data-class equality, so every
 * field has to survive.
 */
package com.zennero.app.data

import com.zennero.app.model.Category
import com.zennero.app.model.MenuItem
import com.zennero.app.model.OrderItemRecord
import com.zennero.app.model.OrderRecord
import com.zennero.app.model.RestaurantTable
import com.zennero.app.model.TableStatus
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** What the app writes to its files and to other terminals reads back the same. */
@RunWith(RobolectricTestRunner::class)
class CodecRoundTripTest {
    /**
     * These are shared fixtures. The catalog test clears the category's subCategories and the
     * item's subCategory before encoding, while the branch menu test uses them as they are.
     */
    private val cat = Category("c1", "Drinks", "LocalCafe", 0xFF3366L, "مشروبات", subCategories = listOf("Hot", "Cold"))
    private val item = MenuItem("m1", "Karak", "c1", 0.3, nameAr = "كرك", priceLarge = 0.5,
        trackStock = true, stock = 9, subCategory = "Hot")

    @Test
    fun orderWithReturnRoundTrips() {
        val order = OrderRecord(id = "#ORD-261216-1015", source = "Table 4", itemsSummary = "2x Karak",
            itemsList = listOf(OrderItemRecord("Karak", 2, 0.3)), totalAmount = "OMR 0.600", paymentMode = "Cash",
            isPaid = true, statusText = "Paid", timeAgo = "10:15", createdAt = 1_700_000L, taxAmount = 0.03,
            branchId = "b1", branchName = "Main", servedBy = "Ali", returnedItems = listOf(OrderItemRecord("Karak", 1, 0.3)),
            refundAmount = 0.3, returnNote = "cold", kotPrintedBy = "Ali")
        // Equality covers every field, including the returned items, refund amount, return note
        // and kotPrintedBy.
        assertEquals(order, LocalPosStorage.orderFromJson(LocalPosStorage.orderToJson(order)))
    }

    @Test
    fun catalogAndBranchMenusRoundTrip() {
        val table = RestaurantTable("t4", 4, "Table 4", 6, TableStatus.OCCUPIED)
        val (cats, items, tables) = LocalPosStorage.catalogFromJson(
            LocalPosStorage.catalogToJson(listOf(cat.copy(subCategories = emptyList())), listOf(item.copy(subCategory = "")), listOf(table)))
        assertEquals(listOf(cat.copy(subCategories = emptyList())), cats)
        assertEquals(listOf(item.copy(subCategory = "")), items)
        // The table goes in OCCUPIED and must come back AVAILABLE. Only number, capacity and
        // status are compared, so the table's other fields are not checked here.
        assertEquals(listOf(Triple(4, 6, TableStatus.AVAILABLE)), tables.map { Triple(it.number, it.capacity, it.status) })  // status is live, not stored

        val menus = mapOf("b1" to BranchMenu(listOf(item), listOf(cat.copy(branchId = "b1")), hiddenItems = setOf("m9"),
            catNames = mapOf("c1" to ("Tea" to "شاي")), catSubs = mapOf("c1" to listOf("Hot"))), "b2" to BranchMenu())
        // "b2" holds an empty BranchMenu and is expected to be absent after decoding, so the
        // result must equal the map without "b2".
        assertEquals(menus - "b2", BranchMenuCodec.decode(BranchMenuCodec.encode(menus)))
    }

    @Test
    fun customerLedgerRoundTrips() {
        val c = Customer("k1", "Sara", "+96890000000", listOf(
            CustomerEntry("e1", CustomerEntry.KIND_DUE, 5.0, 10L, orderId = "#ORD-1"),
            CustomerEntry("e2", CustomerEntry.KIND_PAID, 2.0, 20L, method = "Cash", by = "Ali")))
        // single() fails the test unless decoding yields exactly one customer.
        val back = CustomerCodec.decode(CustomerCodec.encode(listOf(c))).single()
        assertEquals(c, back)
        // The expected balance is the 5.0 due less the 2.0 paid, giving 3.0, compared within 1e-9.
        assertEquals(3.0, back.balance, 1e-9)
    }
}
