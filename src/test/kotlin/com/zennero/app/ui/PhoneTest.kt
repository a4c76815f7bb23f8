package com.zennero.app.ui

import android.content.Intent
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasAnyDescendant
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.swipeUp
import com.zennero.app.MainActivity
import com.zennero.app.data.StaffMember
import com.zennero.app.data.StaffRole
import com.zennero.app.model.Category
import com.zennero.app.model.MenuItem
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** The phone layout on a phone-sized screen: a takeaway bill taken, sent to the kitchen and paid. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h740dp")
class PhoneTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    /** Taps the first node showing [text] (scrolled into view), once any snackbar (which covers the sheet's bottom row) is gone. */
    private fun tap(text: String) {
        rule.mainClock.advanceTimeBy(5_000)
        runCatching { rule.onAllNodesWithText(text).onFirst().performScrollTo() }
        rule.onAllNodesWithText(text).onFirst().performClick()
        AppHarness.idle(rule)
    }

    @Test
    fun takesAndPaysABillOnAPhone() {
        AppHarness.signedIn(rule)
        // A fresh store has no menu: one item, added as the inventory adds it.
        rule.runOnUiThread {
            val vm = AppHarness.viewModel(rule)
            vm.addNewCategory(Category("c_hot", "Hot", "coffee", 0xFF8B1E3FL))
            vm.addNewMenuItem(MenuItem("i_tea", "Tea", "c_hot", 1.5))
        }
        AppHarness.idle(rule)
        rule.onNodeWithContentDescription("Printers").assertExists()

        // Menu tile → cart button → cart sheet → Save KOT: the order is saved, unpaid.
        tap("Tea")
        AppHarness.screenshot(rule, "phone-menu.png")
        tap("View Cart (1)")
        AppHarness.screenshot(rule, "phone-cart.png")
        tap("Save KOT")
        val vm = AppHarness.viewModel(rule)
        val sent = vm.uiState.value.ordersList.single()
        assertFalse(sent.isPaid)
        assertEquals("Tea x1", sent.itemsSummary)
        rule.onNodeWithText("Save KOT").assertDoesNotExist()

        // Open it again from the pending bills, then pay it in cash in the cart sheet.
        rule.onNodeWithContentDescription("Notifications").performClick()
        AppHarness.idle(rule)
        tap("Open")
        tap("View Cart (1)")
        tap("Cash Pay")
        val paid = vm.uiState.value.ordersList.single()
        assertEquals(sent.id, paid.id)
        assertTrue(paid.isPaid)
        assertEquals("Cash", paid.paymentMode)
        assertTrue(vm.uiState.value.activeCart.isEmpty())
        rule.onNodeWithText("Cash Pay").assertDoesNotExist()
        AppHarness.screenshot(rule, "phone-paid.png")
    }

    /** On the phone, Check Bill in the cart sheet prints the unpaid bill and leaves it open. */
    @Test
    fun checkBillPrintsOnAPhone() {
        SellingKit.openShop(rule)
        SellingKit.addPrinter(rule, mainCash = true)
        tap("Tea")
        tap("View Cart (1)")
        val before = SellingKit.printerJobs()
        tap("Check Bill")
        assertTrue(SellingKit.newJobs(before, 1).single().isNotEmpty())
        assertEquals(1, AppHarness.viewModel(rule).uiState.value.activeCart.size)
    }

    /** H5: from the cart sheet a table is picked, a customer attached and the order moved to another table, then paid. */
    @Test
    fun cartSheetPicksTableCustomerAndTransfer() {
        SellingKit.openShop(rule)
        val vm = AppHarness.viewModel(rule)
        rule.runOnUiThread { vm.addCustomer("Salim", "96891234567", false) }
        tap("Tea")
        tap("View Cart (1)")
        tap("Dine-In")
        tap("3")
        tap("Add customer")
        tap("Salim")
        tap("Use for bill")
        tap("Transfer")
        tap("5")
        var s = vm.uiState.value
        assertEquals(5, s.selectedTable?.number)
        assertEquals("Salim", s.customers.single { it.id == s.selectedCustomerId }.name)
        tap("Cash Pay")
        s = vm.uiState.value
        val paid = s.ordersList.single()
        assertTrue(paid.isPaid)
        assertTrue(paid.source.contains("5"))
        assertEquals("Salim", paid.customerName)
    }

    /** On the phone, a due sale with no customer on the bill opens the customer dialog and saves nothing. */
    @Test
    fun dueWithNoCustomerAsksForOne() {
        SellingKit.openShop(rule)
        tap("Tea")
        tap("View Cart (1)")
        tap("Due")
        rule.onNodeWithText("Search name or phone").assertExists()
        assertTrue(AppHarness.viewModel(rule).uiState.value.ordersList.isEmpty())
    }

    /** The header's Printers icon opens the printer settings. */
    @Test
    fun printersIconOpensThePrinterSettings() {
        SellingKit.openShop(rule)
        SellingKit.addPrinter(rule, mainCash = true)
        rule.onNodeWithContentDescription("Printers").performClick()
        AppHarness.idle(rule)
        rule.onNodeWithText("💵 Prints Cash Bill").assertExists()
        rule.onNodeWithText("Restaurant Profile").assertDoesNotExist()
    }

    /** G13 on the phone: with "Tables full page" the tables fill the dashboard until one is picked. */
    @Test
    fun tablesFullPageOnAPhone() {
        SellingKit.openShop(rule)
        rule.onNodeWithContentDescription("Settings").performClick()
        SettingsUi.click(rule, "Tables full page")
        rule.onNodeWithContentDescription("Dashboard").performClick()
        AppHarness.idle(rule)
        rule.onNodeWithText("Tea").assertDoesNotExist()
        tap("Table 3")
        tap("Tea")
        assertEquals(3, AppHarness.viewModel(rule).uiState.value.selectedTable?.number)
    }

    /** Payment, discount and the kitchen note on the phone: the cart sheet's dialogs take typed input and settle. */
    @Test
    fun billDialogsTakeTypedInputOnAPhone() {
        SellingKit.openShop(rule)
        val vm = AppHarness.viewModel(rule)
        tap("Tea")
        tap("View Cart (1)")
        tap("Pay")
        rule.onNode(hasSetTextAction() and hasText("Cash Tendered (OMR)")).performTextInput("10")
        AppHarness.idle(rule)
        tap("Confirm Printing")
        assertEquals(listOf(true to "Cash"), vm.uiState.value.ordersList.map { it.isPaid to it.paymentMode })

        // With the payment entry switched on: a typed kitchen note and discount, then cash + card.
        rule.onNodeWithContentDescription("Settings").performClick()
        SettingsUi.click(rule, "Payment entry (cash + card)")
        rule.onNodeWithContentDescription("Dashboard").performClick()
        tap("Cake")
        tap("View Cart (1)")
        rule.onNodeWithContentDescription("Add Kitchen Note").performClick()
        AppHarness.idle(rule)
        rule.onNodeWithText("Kitchen Note").performTextInput("no nuts")
        tap("SAVE")
        tap("Discount")
        rule.onNode(hasSetTextAction() and hasText("Enter Discount Percentage")).performTextInput("10")
        SellingKit.tap(rule, "Apply Discount")
        tap("Cash Pay")
        val boxes = rule.onAllNodes(hasSetTextAction())
        boxes[boxes.fetchSemanticsNodes().size - 1].performTextReplacement("2")      // CARD
        boxes[boxes.fetchSemanticsNodes().size - 2].performTextReplacement("2")      // CASH received
        AppHarness.idle(rule)
        tap("Cash + Card")
        val mixed = vm.uiState.value.ordersList.first()
        assertEquals(listOf("Cash + Card", "OMR 3.780", "no nuts"), listOf(mixed.paymentMode, mixed.totalAmount, mixed.itemsList.single().notes))
        assertEquals(2.0, mixed.mixedCardAmount, 1e-9)
    }

    /** On the phone, Reports › Staff shows a cashier's cash, and Receive cash takes it. */
    @Test
    fun reportsStaffReceivesCashOnAPhone() {
        SellingKit.openShop(rule)
        val vm = AppHarness.viewModel(rule)
        rule.runOnUiThread { vm.saveStaff(StaffMember("s_omar", "Omar", "96890000001", StaffRole.CASHIER, "4321")); vm.lockTerminal() }
        AppHarness.idle(rule)
        AppHarness.typePin(rule, "4321")
        rule.runOnUiThread { vm.addToCart(SellingKit.tea); vm.quickCashPayment(); vm.lockTerminal() }
        AppHarness.idle(rule)
        AppHarness.typePin(rule)
        rule.onNodeWithContentDescription("Reports").performClick()
        AppHarness.idle(rule)
        tap("Staff")
        tap("Receive cash")
        SellingKit.tap(rule, "Receive")
        assertEquals(listOf(1.575), vm.uiState.value.handovers.map { it.amount })
    }

    /** G17 on the phone: Stock Purchase Order's rows, preview, edit, remove and WhatsApp all fit a phone. */
    @Test
    fun purchaseOrderOnAPhone() {
        AppHarness.signedIn(rule)
        rule.onNodeWithContentDescription("Settings").performClick()
        rule.onAllNodes(hasScrollToNodeAction())[0].performScrollToNode(hasText("Stock Purchase Order"))
        SettingsUi.click(rule, "Stock Purchase Order")
        SettingsUi.field(rule, "Boss WhatsApp").performTextInput("91234567")
        for ((name, qty) in listOf("Flour" to "5", "Labneh" to "2")) {
            SettingsUi.click(rule, "➕ Pick ingredients")
            SettingsUi.field(rule, "PO Name").performTextInput(name)
            SettingsUi.field(rule, "Qty").performTextInput(qty)
            inDialog("Add").performClick()
            AppHarness.idle(rule)
        }
        // A row's edit and delete icons: its clickable nodes with no text.
        val icons = { name: String -> rule.onAllNodes(hasClickAction() and !hasSetTextAction() and !hasText("Add", substring = true) and hasAnySibling(hasText(name))) }
        rule.onAllNodes(hasSetTextAction() and hasText("Box"))[0].performTextInput("3")
        SettingsUi.click(rule, "Add")
        // The page scrolls as a whole: the preview under the list shows the marked item.
        rule.onNode(hasScrollAction() and hasAnyDescendant(hasText("Boss WhatsApp"))).performTouchInput { swipeUp() }
        rule.onNodeWithText("Items to order: 1").assertIsDisplayed()
        assertEquals(2, rule.onAllNodesWithText("Flour").fetchSemanticsNodes().size)
        AppHarness.screenshot(rule, "phone-purchase-order.png")

        icons("Flour")[0].performScrollTo().performClick()
        AppHarness.idle(rule)
        SettingsUi.field(rule, "PO Name").performTextReplacement("White flour")
        inDialog("Save").performClick()
        AppHarness.idle(rule)
        icons("Labneh")[1].performScrollTo().performClick()
        AppHarness.idle(rule)
        SettingsUi.await(rule) { AppHarness.viewModel(rule).uiState.value.purchaseItems.size == 1 }
        assertEquals(listOf("White flour" to "3"), AppHarness.viewModel(rule).uiState.value.purchaseItems.map { it.name to it.box })

        SettingsUi.click(rule, "📷 Open in WhatsApp")
        val send = SellingKit.until(rule) { AppHarness.nextStarted(rule) }.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals("application/pdf", send.type)
    }

    private fun inDialog(text: String) = rule.onNode(hasText(text) and hasAnyAncestor(isDialog()))
}
