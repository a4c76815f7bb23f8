package com.zennero.app.ui

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import com.zennero.app.MainActivity
import com.zennero.app.data.ServerBackup
import com.zennero.app.data.StaffMember
import com.zennero.app.data.StaffRole
import com.zennero.app.data.StandIns
import com.zennero.app.model.TableStatus
import com.zennero.app.model.dailyOrderNo
import com.zennero.app.ui.AppHarness.idle
import com.zennero.app.ui.AppHarness.viewModel
import com.zennero.app.ui.SellingKit.cake
import com.zennero.app.ui.SellingKit.tap
import com.zennero.app.ui.SellingKit.tapItem
import com.zennero.app.ui.SellingKit.tea
import com.zennero.app.ui.SellingKit.until
import android.os.Looper
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** Dashboard jobs around the kitchen order: KOT, table transfer, car delivery, notes, ready alerts. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1280dp-h800dp-xlarge-land")
class SellingTestKitchenTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    /** Save KOT on a table's bill: the open order is saved and the kitchen printer gets the ticket. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun saveKotPrintsTheTicketAndSavesTheOrder() {
        SellingKit.openShop(rule)
        SellingKit.addPrinter(rule, mainCash = false)
        tap(rule, "Table 2")
        tapItem(rule, tea)
        tapItem(rule, tea)
        AppHarness.screenshot(rule, "selling-kot.png")
        val before = SellingKit.printerJobs()
        tap(rule, "Save KOT")

        val s = viewModel(rule).uiState.value
        val order = s.ordersList.single()
        assertTrue(order.isOpen)
        assertEquals("Pending", order.paymentMode)
        assertEquals("1", dailyOrderNo(order.id, listOf(order.id)))
        assertTrue(order.source, order.source.startsWith("Table 2"))
        assertEquals(2, order.itemsList.filter { it.name == "Tea" }.sumOf { it.quantity })
        assertEquals(TableStatus.OCCUPIED, s.tables.first { it.number == 2 }.status)
        // The kitchen printer gets one picture ticket: 24-dot bands of the 58 mm printer's 384 dots, 3 bytes a column and a line feed.
        val ticket = SellingKit.newJobs(before, 1).single()
        assertTrue(ticket.isNotEmpty() && ticket.size % (384 * 3 + 1) == 0)
    }

    /** The table's order moves to a vacant table picked in the transfer dialog. */
    @Test
    fun transferMovesTheOrderToAVacantTable() {
        SellingKit.openShop(rule)
        tap(rule, "Table 2")
        tapItem(rule, tea)
        tap(rule, "Save KOT")
        tap(rule, "Table 2")
        tap(rule, "Transfer")
        tap(rule, "5")                      // the picker's tile for table 5

        val s = viewModel(rule).uiState.value
        val order = s.ordersList.single()
        val t5 = s.tables.first { it.number == 5 }
        assertTrue(order.source, order.source.startsWith("Table 5"))
        assertEquals(order.id, s.tableOrderIds[t5.id])
        assertEquals(TableStatus.OCCUPIED, t5.status)
        assertEquals(TableStatus.AVAILABLE, s.tables.first { it.number == 2 }.status)
        assertEquals(t5.id, s.selectedTable?.id)
    }

    /** A cake on a car-delivery bill for car AB 123, mobile 91234567. */
    private fun carDeliveryBill() {
        SellingKit.openShop(rule)
        tapItem(rule, cake)
        tap(rule, "Car Delivery")
        rule.onNode(hasSetTextAction() and hasText("Car Number")).performTextInput("AB 123")
        rule.onNode(hasSetTextAction() and hasText("Mobile")).performTextInput("91234567")
        idle(rule)
    }

    /** A car-delivery bill carries the car number and mobile into the saved order. */
    @Test
    fun carDeliveryDetailsGoOnTheOrder() {
        carDeliveryBill()
        tap(rule, "Cash Pay")

        val order = viewModel(rule).uiState.value.ordersList.single()
        assertEquals("Car Delivery (AB 123) \u00b7 91234567", order.source)
        assertTrue(order.isPaid)
    }

    /** A car-delivery bill sent to the kitchen and opened again from the pending bills shows its mobile and sends it again. */
    @Test
    fun reopenedCarDeliveryKeepsItsMobile() {
        carDeliveryBill()
        tap(rule, "Save KOT")
        rule.onNodeWithContentDescription("Notifications").performClick()
        idle(rule)
        tap(rule, "Open")
        rule.onNode(hasSetTextAction() and hasText("91234567")).assertExists()
        tap(rule, "Save KOT")
        assertEquals("Car Delivery (AB 123) \u00b7 91234567", viewModel(rule).uiState.value.ordersList.single().source)
    }

    /** A quick note typed once is kept in the list, and a tap puts it on the line sent to the kitchen. */
    @Test
    fun quickKitchenNoteIsSavedAndUsed() {
        SellingKit.openShop(rule)
        tap(rule, "Table 2")
        tapItem(rule, tea)
        rule.onNodeWithContentDescription("Add Kitchen Note").performClick()
        idle(rule)
        rule.onAllNodes(hasSetTextAction()).onLast().performTextInput("No sugar")
        tap(rule, "Save")
        assertEquals("No sugar", viewModel(rule).uiState.value.quickNotes.last())
        tap(rule, "No sugar")
        tap(rule, "SAVE")
        tap(rule, "Save KOT")

        val order = viewModel(rule).uiState.value.ordersList.single()
        assertEquals("No sugar", order.itemsList.single().notes)
        assertTrue(com.zennero.app.data.LocalStore.loadConfig()["quickNotes"]!!.contains("No sugar"))
    }

    /** A Kitchen user lands on the kitchen orders with no bill rights, marks an order ready (sent to the store's server, whence the cashier's banner) and undoes it. */
    @Test
    fun kitchenMarksAnOrderReady() {
        val email = SellingKit.openShop(rule)
        rule.runOnUiThread { viewModel(rule).saveStaff(StaffMember("k1", "Chef", "96890000003", StaffRole.KITCHEN, "2468")) }
        tapItem(rule, tea)
        tap(rule, "Save KOT")
        val order = until(rule) { viewModel(rule).uiState.value.ordersList.singleOrNull() }
        rule.runOnUiThread { viewModel(rule).lockTerminal() }
        idle(rule)
        AppHarness.typePin(rule, "2468")
        rule.onNodeWithText("Kitchen Orders").assertExists()
        rule.onNodeWithText("Cash Pay").assertDoesNotExist()
        assertFalse(viewModel(rule).uiState.value.perms.quickPay)
        rule.onNodeWithText("1 × Tea").assertExists()
        tap(rule, "Ready")
        assertEquals("Kitchen Ready", viewModel(rule).uiState.value.ordersList.single().statusText)
        until(rule) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
            StandIns.await<ServerBackup.OrderChanges?> { ServerBackup.fetchOrders(email, "test", 0L, it) }
                ?.orders?.firstOrNull { it.id == order.id && it.statusText == "Kitchen Ready" }
        }
        tap(rule, "Undo Ready")
        assertEquals("Preparing KOT", viewModel(rule).uiState.value.ordersList.single().statusText)
    }

    /** When the kitchen marks the order ready on its device, the ready banner shows and is cleared. */
    @Test
    fun kitchenReadyOrderRaisesTheBanner() {
        val email = SellingKit.openShop(rule)
        tapItem(rule, tea)
        tap(rule, "Save KOT")
        val order = until(rule) { viewModel(rule).uiState.value.ordersList.singleOrNull() }
        // The till sends its order to the store's server a moment later, and reads it back there.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        until(rule) {
            StandIns.await<ServerBackup.OrderChanges?> { ServerBackup.fetchOrders(email, "test", 0L, it) }
                ?.orders?.firstOrNull { it.id == order.id }
        }
        repeat(60) { idle(rule); Thread.sleep(50) }
        // The kitchen tablet sends its copy of the order, marked ready, to the store's server.
        assertTrue(StandIns.await<Boolean> { done ->
            ServerBackup.sendOrdersNow(email, "kitchen-token", "Kitchen", listOf(order.copy(statusText = "Kitchen Ready")), done)
        })
        until(rule) { viewModel(rule).uiState.value.readyAlerts.takeIf { it.isNotEmpty() } }
        tap(rule, "READY", substring = true)
        tap(rule, "\u2713 GIVEN TO CUSTOMER")
        assertTrue(viewModel(rule).uiState.value.readyAlerts.isEmpty())
    }
}
