package com.zennero.app.ui

import android.os.Looper
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import com.google.firebase.database.FirebaseDatabase
import com.zennero.app.MainActivity
import com.zennero.app.data.ServerBackup
import com.zennero.app.data.StaffMember
import com.zennero.app.data.StaffRole
import com.zennero.app.data.StandIns
import com.zennero.app.model.OrderItemRecord
import com.zennero.app.model.OrderRecord
import com.zennero.app.ui.AppHarness.idle
import com.zennero.app.ui.AppHarness.viewModel
import com.zennero.app.ui.SellingKit.tap
import com.zennero.app.ui.SellingKit.until
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** What reaches the till from outside: customers' QR requests, waiter calls, late unpaid orders. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1280dp-h800dp-xlarge-land")
class SellingTestAlertsTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    /** A table's QR order is accepted onto its table; a waiter call from the table is dismissed. */
    @Test
    fun qrRequestsAreAcceptedAndDismissed() {
        SellingKit.openShop(rule)
        val vm = viewModel(rule)
        var qrId = ""
        rule.runOnUiThread { qrId = vm.ensureQrId() }              // the tables' QR codes are set up
        val table = vm.uiState.value.tables.first { it.number == 4 }
        // What the customer's QR page writes.
        val requests = FirebaseDatabase.getInstance().reference.child("qr/$qrId/requests/${vm.qrBranchKey()}")
        val now = System.currentTimeMillis()
        requests.child("r1").setValue(mapOf("type" to "order", "tableId" to table.id, "status" to "new", "createdAt" to now,
            "note" to "Less ice", "items" to listOf(mapOf("id" to "i_tea", "qty" to 2))))
        requests.child("r2").setValue(mapOf("type" to "call", "tableId" to table.id, "status" to "new", "createdAt" to now + 1))
        until(rule) { vm.uiState.value.tableRequests.takeIf { it.size == 2 } }
        rule.onNodeWithText("Table requests (2)").assertExists()

        tap(rule, "ACCEPT ORDER")
        var s = vm.uiState.value
        assertEquals(table.id, s.selectedTable?.id)
        assertEquals(listOf("Tea", "Tea"), s.activeCart.map { it.menuItem.name })
        assertEquals("Customer: Less ice", s.activeCart.first().notes)
        tap(rule, "DISMISS")
        s = vm.uiState.value
        assertTrue(s.tableRequests.isEmpty())
        idle(rule)
        assertEquals("accepted", requests.child("r1/status").get().result.value)
        assertEquals("done", requests.child("r2/status").get().result.value)
    }

    /** The counter's Call button calls a waiter; the call shows on her till and a tap clears it. */
    @Test
    fun waiterCallShowsOnTheWaitersTill() {
        val email = SellingKit.openShop(rule)
        val waiter = StaffMember("w1", "Wafa", "96891234567", StaffRole.WAITER, "5678")
        rule.runOnUiThread { assertNull(viewModel(rule).saveStaff(waiter)) }     // users settings
        idle(rule)
        tap(rule, "📣 Call")
        tap(rule, "1.  Wafa   📣")
        val calls = FirebaseDatabase.getInstance().reference.child("stores/${email.replace(".", "_")}/calls/main")
        val call = calls.get().result.children.single()
        assertEquals("w1", call.child("to").value)
        // Her till gets the call while she is signed in there: the record arrives again after her sign-in.
        calls.removeValue()
        rule.runOnUiThread { viewModel(rule).lockTerminal() }
        idle(rule)
        AppHarness.typePin(rule, "5678")
        assertEquals("Wafa", viewModel(rule).uiState.value.activeStaff.name)
        calls.child(call.key!!).setValue(call.value)
        until(rule) { viewModel(rule).uiState.value.callAlerts.takeIf { it.isNotEmpty() } }
        tap(rule, "is calling you", substring = true)
        assertTrue(viewModel(rule).uiState.value.callAlerts.isEmpty())
        assertNull(calls.get().result.value)
    }

    /** An order left unpaid since yesterday is recalled after the first five minutes. */
    @Test
    fun lateUnpaidOrderIsRecalled() {
        val email = SellingKit.openShop(rule)
        val yesterday = System.currentTimeMillis() - 26 * 3_600_000L
        val late = OrderRecord(id = "#ORD-LATE-1", source = "Table 7 (Table 7)", itemsSummary = "Tea x1",
            itemsList = listOf(OrderItemRecord("Tea", 1, 1.5)), totalAmount = "OMR 1.575", paymentMode = "Pending",
            isPaid = false, statusText = "Preparing KOT", timeAgo = "", createdAt = yesterday, orderNo = "9")
        // Another till of the store sent it to the server yesterday.
        assertTrue(StandIns.await<Boolean> { ServerBackup.sendOrdersNow(email, "till-2", "Till 2", listOf(late), it) })
        until(rule) { viewModel(rule).uiState.value.ordersList.firstOrNull { it.id == late.id } }
        val snacks = SellingKit.recordSnacks(rule)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(5).plusSeconds(1))
        val reminder = SellingKit.awaitSnack(rule, snacks, "unpaid order")
        assertEquals("\u23F0 1 unpaid order(s) waiting: #9 Table 7 (Table 7)", reminder)
    }
}
