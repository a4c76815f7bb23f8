package com.zennero.app.ui

import android.content.Intent
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import com.zennero.app.MainActivity
import com.zennero.app.model.PaymentMode
import com.zennero.app.model.dailyOrderNo
import com.zennero.app.ui.AppHarness.idle
import com.zennero.app.ui.AppHarness.viewModel
import com.zennero.app.ui.SellingKit.cake
import com.zennero.app.ui.SellingKit.tap
import com.zennero.app.ui.SellingKit.tapItem
import com.zennero.app.ui.SellingKit.tea
import com.zennero.app.ui.SellingKit.until
import java.util.Locale
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** Dashboard jobs that take the bill's money or change what it comes to. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1280dp-h800dp-xlarge-land")
class SellingTestPaymentsTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    private fun omr(v: Double) = "OMR " + String.format(Locale.ENGLISH, "%.3f", v)

    /** A saved customer is picked in the customer dialog; the due sale goes on their account. */
    @Test
    fun customerPickedForTheBillCarriesTheDue() {
        SellingKit.openShop(rule)
        // Saved earlier in the customers list.
        rule.runOnUiThread { viewModel(rule).addCustomer("Salim", "96891234567", false) }
        tapItem(rule, cake)
        tap(rule, "Add customer")
        rule.onNode(hasSetTextAction() and hasText("Search name or phone")).performTextInput("Sal")
        idle(rule)
        tap(rule, "Salim")
        tap(rule, "Use for bill")
        rule.onNodeWithText("Salim").assertExists()          // on the customer bar
        tap(rule, "Due")

        val s = viewModel(rule).uiState.value
        val order = s.ordersList.single()
        assertEquals(PaymentMode.DUE.label, order.paymentMode)
        assertEquals("Salim", order.customerName)
        assertEquals(4.2, s.customers.single().balance, 1e-9)
    }

    /** The quick buttons save a paid order each, numbered for the day, with their payment mode. */
    @Test
    fun quickPayButtonsSaveNumberedOrders() {
        SellingKit.openShop(rule)
        for (button in listOf("Cash Pay", "Card Pay", "Online Pay", "Cash, No Bill")) {
            tapItem(rule, tea)
            tap(rule, button)
        }
        val s = viewModel(rule).uiState.value
        val oldestFirst = s.ordersList.reversed()
        assertEquals(listOf(PaymentMode.CASH, PaymentMode.CARD, PaymentMode.ONLINE, PaymentMode.CASH).map { it.label },
            oldestFirst.map { it.paymentMode })
        assertTrue(oldestFirst.all { it.isPaid && it.totalAmount == "OMR 1.575" })
        assertEquals(listOf("1", "2", "3", "4"), oldestFirst.map { dailyOrderNo(it.id, oldestFirst.map { o -> o.id }) })
        assertEquals(2 * 1.575, s.totalCashCollected, 1e-9)
        assertTrue(s.activeCart.isEmpty())
    }

    /** The payment dialog shows the change for the cash handed over and saves the cash sale. */
    @Test
    fun paymentDialogShowsChangeAndSavesTheSale() {
        SellingKit.openShop(rule)
        tapItem(rule, tea)
        tapItem(rule, cake)
        tap(rule, "Pay")
        rule.onNode(hasSetTextAction() and hasText("Cash Tendered (OMR)")).performTextInput("10")
        idle(rule)
        rule.onNodeWithText(omr(10 - 5.775)).assertExists()
        tap(rule, "Confirm Printing")

        val order = viewModel(rule).uiState.value.ordersList.single()
        assertEquals(PaymentMode.CASH.label, order.paymentMode)
        assertEquals("OMR 5.775", order.totalAmount)
        assertTrue(order.isPaid)
    }

    /** With the payment entry on, cash and card are entered apart; the sale is saved as mixed. */
    @Test
    fun cashAndCardSplitEntrySavesAMixedSale() {
        SellingKit.openShop(rule)
        // Switched on in Settings › Bill Screen.
        for (place in listOf("Settings", "Payment entry (cash + card)", "Dashboard")) SettingsUi.click(rule, place)
        tapItem(rule, tea)
        tapItem(rule, cake)
        tap(rule, "Cash Pay")
        rule.onNodeWithText("Take Payment").assertExists()
        val boxes = rule.onAllNodes(hasSetTextAction())
        boxes[boxes.fetchSemanticsNodes().size - 1].performTextReplacement("2")      // CARD
        boxes[boxes.fetchSemanticsNodes().size - 2].performTextReplacement("5")      // CASH received
        idle(rule)
        rule.onNodeWithText("Give change").assertExists()
        rule.onNodeWithText(omr(5 - 3.775)).assertExists()
        tap(rule, "Cash + Card")

        val s = viewModel(rule).uiState.value
        val order = s.ordersList.single()
        assertEquals(PaymentMode.MIXED.label, order.paymentMode)
        assertEquals(2.0, order.mixedCardAmount, 1e-9)
        assertEquals(3.775, s.totalCashCollected, 1e-9)
    }

    /** A 10 % bill discount lowers the total before tax, and the sale is saved at that total; a negative one is none. */
    @Test
    fun billDiscountIsInTheTotal() {
        SellingKit.openShop(rule)
        tapItem(rule, cake)
        // A negative number typed in gives no discount.
        tap(rule, "Discount")
        rule.onNode(hasSetTextAction() and hasText("Enter Discount Percentage")).performTextInput("-10")
        tap(rule, "Apply Discount")
        assertEquals(0.0, viewModel(rule).uiState.value.discountAmount, 1e-9)
        tap(rule, "Discount")
        tap(rule, "10%")
        tap(rule, "Apply Discount")
        rule.onNodeWithText("OMR 3.780").assertExists()       // (4.000 - 10 %) + 5 % tax
        tap(rule, "Cash Pay")
        assertEquals("OMR 3.780", viewModel(rule).uiState.value.ordersList.single().totalAmount)
    }

    /** The split-bill calculator shows each guest's share. */
    @Test
    fun splitBillShowsTheShareOfEachGuest() {
        SellingKit.openShop(rule)
        tapItem(rule, cake)
        tap(rule, "Split Bill")
        tap(rule, "3 Way")
        rule.onNodeWithText("OMR 1.400").assertExists()
        rule.onNodeWithText("for each of 3 people").assertExists()
    }

    /** With the WhatsApp bill on, paying hands the bill PDF to WhatsApp for the customer. */
    @Test
    fun whatsappBillGoesToTheCustomerOnPayment() {
        SellingKit.openShop(rule)
        rule.runOnUiThread { viewModel(rule).addCustomer("Salim", "96891234567") }     // picked for the bill
        idle(rule)
        rule.onNode(isToggleable()).apply { runCatching { performScrollTo() } }.performClick()
        idle(rule)
        assertTrue(viewModel(rule).uiState.value.whatsappBillEnabled)
        tapItem(rule, tea)
        tap(rule, "Cash Pay")

        val order = viewModel(rule).uiState.value.ordersList.single()
        // The first activity started is the notification permission request made at start.
        val chooser = until(rule) {
            generateSequence { shadowOf(rule.activity).nextStartedActivity }.firstOrNull { it.action == Intent.ACTION_CHOOSER }
        }
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        @Suppress("DEPRECATION")
        val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        assertEquals("Zen Cafe - Bill ${order.id}", send.getStringExtra(Intent.EXTRA_TEXT))
        @Suppress("DEPRECATION")
        val pdf = send.getParcelableExtra<android.net.Uri>(Intent.EXTRA_STREAM)!!
        rule.activity.contentResolver.openInputStream(pdf)!!.use { assertEquals("%PDF", String(it.readNBytes(4))) }
    }
}
