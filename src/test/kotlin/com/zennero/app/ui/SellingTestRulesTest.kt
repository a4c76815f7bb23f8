/*
 * Robolectric tests that drive the selling dashboard through Compose semantics and the shared view
 * model, checking the rules a sale must keep: payment rights, a manager's approval for returns,
 * the licence gate and the cash and card amounts. Each test opens the shop with
 * SellingKit.openShop. It then acts by tapping nodes or by calling view-model methods on the UI
 * thread, and reads uiState.value afterwards. Tests for a staff member save that member, lock the
 * terminal and sign in with their PIN, so later taps run under that member's rights. Snack
 * messages are recorded before the taps that raise them and awaited by substring.
 */
package com.zennero.app.ui

import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performTextReplacement
import com.google.firebase.database.FirebaseDatabase
import com.zennero.app.MainActivity
import com.zennero.app.data.Perm
import com.zennero.app.data.StaffMember
import com.zennero.app.data.StaffRole
import com.zennero.app.model.PaymentMode
import com.zennero.app.ui.AppHarness.idle
import com.zennero.app.ui.AppHarness.viewModel
import com.zennero.app.ui.SellingKit.cake
import com.zennero.app.ui.SellingKit.tap
import com.zennero.app.ui.SellingKit.tapItem
import com.zennero.app.ui.SellingKit.tea
import java.util.Locale
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The rules the selling jobs rest on, met from the dashboard. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1280dp-h800dp-xlarge-land")
class SellingTestRulesTest {
    /**
     * Launches MainActivity for each test; viewModel(rule) and rule.activity both come from it.
     */
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    /**
     * Locale.ENGLISH keeps the point as the decimal separator whatever the default locale, so 1.2
     * becomes "OMR 1.200", the form the screen shows.
     */
    private fun omr(v: Double) = "OMR " + String.format(Locale.ENGLISH, "%.3f", v)

    /** Staff without "Take payment" get a refusal from every quick pay button, and no Check Bill. */
    @Test
    fun quickPayNeedsTheTakePaymentPermission() {
        SellingKit.openShop(rule)
        // The member keeps every right except the take-payment key.
        val member = StaffMember("s1", "Omar", "96890000001", StaffRole.CASHIER, "4321", perms = Perm.all - Perm.TAKE_PAYMENT.key)
        rule.runOnUiThread { assertNull(viewModel(rule).saveStaff(member)) }
        // The terminal is locked only after the save, so the PIN typed next signs in the new
        // member.
        rule.runOnUiThread { viewModel(rule).lockTerminal() }
        idle(rule)
        AppHarness.typePin(rule, "4321")
        tapItem(rule, tea)
        // Recording starts before the taps, so a refusal raised by any of the three buttons is
        // caught.
        val snacks = SellingKit.recordSnacks(rule)
        for (button in listOf("Cash Pay", "Card Pay", "Online Pay")) tap(rule, button)
        SellingKit.awaitSnack(rule, snacks, "You don't have permission")
        assertTrue(rule.onAllNodesWithText("Check Bill").fetchSemanticsNodes().isEmpty())
        val s = viewModel(rule).uiState.value
        assertTrue(s.ordersList.isEmpty())
        // The one tea is still in the cart, so no refused tap cleared it.
        assertEquals(1, s.activeCart.size)
    }

    /** A waiter's return of a sent item waits for a manager's PIN; a wrong PIN is refused and changes nothing. */
    @Test
    fun waitersCancelWaitsForAManagersPin() {
        SellingKit.openShop(rule)
        rule.runOnUiThread { assertNull(viewModel(rule).saveStaff(StaffMember("w1", "Ali", "96890000002", StaffRole.WAITER, "5678"))) }
        rule.runOnUiThread { viewModel(rule).lockTerminal() }
        idle(rule)
        AppHarness.typePin(rule, "5678")
        tap(rule, "Table 3")
        tapItem(rule, tea)
        tap(rule, "Save KOT")
        tap(rule, "Table 3")
        tap(rule, "RETURN")
        tap(rule, "Return")
        val pin = rule.onNode(hasSetTextAction() and hasText("Manager PIN"))
        // The field is replaced, not appended to, so the correct PIN below is not added after
        // "0000".
        pin.performTextReplacement("0000")
        tap(rule, "Approve")
        rule.onNodeWithText("Wrong PIN").assertExists()
        // After the wrong PIN the cart still holds the single sent line at quantity 1.
        assertEquals(listOf(1), viewModel(rule).uiState.value.activeCart.map { it.quantity })
        // The harness PIN is used here as the manager's PIN.
        pin.performTextReplacement(AppHarness.PIN)
        tap(rule, "Approve")
        val s = viewModel(rule).uiState.value
        assertFalse(s.cancelPending)
        // The approved return adds a second line of -1 rather than lowering the sent line, so the
        // sent tea stays on the bill.
        assertEquals(listOf(1, -1), s.activeCart.map { it.quantity })
    }

    /** An expired licence refuses the other ways to take the bill's money. */
    @Test
    fun expiredLicenceRefusesEveryPaymentButton() {
        val email = SellingKit.openShop(rule)
        // With payment entry on, Pay and the quick buttons would open the entry form, so the test
        // also checks that paymentEntry stays null.
        rule.runOnUiThread { viewModel(rule).setPaymentEntryEnabled(true) }
        tapItem(rule, tea)
        // Dots in the email are replaced with underscores because Firebase keys may not contain
        // '.'; expiresAt lies one minute in the past.
        FirebaseDatabase.getInstance().reference.child("licenses/${email.replace(".", "_")}").setValue(
            mapOf("email" to email, "restaurantName" to "Zen Cafe", "active" to true, "plan" to "monthly",
                "expiresAt" to System.currentTimeMillis() - 60_000L)
        )
        idle(rule)
        assertTrue(viewModel(rule).uiState.value.isLicenseBlocked())
        val snacks = SellingKit.recordSnacks(rule)
        // All five taps come before a single await; one matching snack is enough to pass.
        for (button in listOf("Card Pay", "Online Pay", "Cash, No Bill", "Due", "Pay")) tap(rule, button)
        SellingKit.awaitSnack(rule, snacks, "Subscription expired")
        val s = viewModel(rule).uiState.value
        assertFalse(s.isPaymentDialogOpen)
        assertNull(s.paymentEntry)
        assertTrue(s.ordersList.isEmpty())
        assertEquals(1, s.activeCart.size)
    }

    /** Card/cash split: the card may not pass the bill; "Rest on card" takes what the cash leaves. */
    @Test
    fun splitEntryKeepsTheCardWithinTheBill() {
        SellingKit.openShop(rule)
        rule.runOnUiThread { viewModel(rule).setPaymentEntryEnabled(true) }
        tapItem(rule, cake)                                     // 4.200
        tap(rule, "Card Pay")                                   // the card box holds the whole bill
        val boxes = rule.onAllNodes(hasSetTextAction())
        val n = boxes.fetchSemanticsNodes().size
        // The last text box is the card amount and the one before it is the cash; 5 is more than
        // the 4.200 bill.
        boxes[n - 1].performTextReplacement("5")
        idle(rule)
        rule.onNodeWithText("Card is more than the bill").assertExists()
        rule.onNode(hasText("Card") and hasClickAction()).assertIsNotEnabled()
        // Cash 1.5 leaves 4.200 - 1.500 = 2.700, which "Rest on card" puts on the card, as checked
        // at the end.
        boxes[n - 2].performTextReplacement("1.5")
        idle(rule)
        tap(rule, "Rest on card")
        rule.onNodeWithText("Paid in full").assertExists()
        tap(rule, "Cash + Card")
        val order = viewModel(rule).uiState.value.ordersList.single()
        assertEquals(PaymentMode.MIXED.label, order.paymentMode)
        assertEquals(2.7, order.mixedCardAmount, 1e-9)
    }

    /** Cash short of the bill cannot be taken; cash over it is taken with the change to give. */
    @Test
    fun cashEntryNeedsTheBillAndGivesChange() {
        SellingKit.openShop(rule)
        rule.runOnUiThread { viewModel(rule).setPaymentEntryEnabled(true) }
        tapItem(rule, cake)                                     // 4.200
        tap(rule, "Cash Pay")
        val cash = rule.onAllNodes(hasSetTextAction()).let { it[it.fetchSemanticsNodes().size - 2] }
        cash.performTextReplacement("3")
        idle(rule)
        rule.onNodeWithText("Still to pay").assertExists()
        // 4.200 - 3.000 leaves OMR 1.200 still to pay, so the Cash button stays disabled.
        rule.onNodeWithText(omr(1.2)).assertExists()
        rule.onNode(hasText("Cash") and hasClickAction()).assertIsNotEnabled()
        val snacks = SellingKit.recordSnacks(rule)
        cash.performTextReplacement("10")
        idle(rule)
        // 10.000 - 4.200 gives OMR 5.800 of change.
        rule.onNodeWithText(omr(5.8)).assertExists()
        tap(rule, "Cash")
        assertEquals("\uD83D\uDCB5 Cash OMR 4.200 paid \u00B7 Give change OMR 5.800", SellingKit.awaitSnack(rule, snacks, "Give change"))
        val s = viewModel(rule).uiState.value
        assertEquals(PaymentMode.CASH.label, s.ordersList.single().paymentMode)
        // Cash collected counts the bill, 4.2, not the 10 handed over.
        assertEquals(4.2, s.totalCashCollected, 1e-9)
    }

    /** Returning one of three sent teas leaves the bill at the two kept; the paid order holds the return. */
    @Test
    fun partialReturnIsTakenOffThePaidBill() {
        SellingKit.openShop(rule)
        tap(rule, "Table 2")
        repeat(3) { tapItem(rule, tea) }
        tap(rule, "Save KOT")
        tap(rule, "Table 2")
        // A line's Return gives back no more than that line was sent with.
        rule.runOnUiThread { viewModel(rule).let { it.returnItem(it.uiState.value.activeCart.first(), 5) } }
        idle(rule)
        var s = viewModel(rule).uiState.value
        // The three teas sit on three lines; the return is capped at 1 and added as a -1 line
        // after the first.
        assertEquals(listOf(1, -1, 1, 1), s.activeCart.map { it.quantity })
        // Two teas are kept, each 1.575 with tax, so 2 × 1.575 = 3.15.
        assertEquals(3.15, s.grandTotal, 1e-9)
        tap(rule, "Cash Pay")
        s = viewModel(rule).uiState.value
        val order = s.ordersList.single()
        assertTrue(order.isPaid)
        assertEquals("OMR 3.150", order.totalAmount)
        // The quantities 1 - 1 + 1 + 1 sum to the 2 teas paid for.
        assertEquals(2, order.itemsList.sumOf { it.quantity })
    }
}
