/*
 * Drives the Cash Drawer, Store Expenses and Stock Purchase Order screens of MainActivity under
 * Robolectric and checks both what the screen shows and what was saved. Each test opens Settings
 * through SettingsUi, adds a printer through SellingKit where printing is checked, works through
 * the dialogs, then reads back the saved config, the view model's uiState and the printer job
 * list. Saved cash logs are decoded from the "cashWithdrawals" config entry, which holds cash-ins
 * as well as withdrawals. Print checks take a snapshot of the printer jobs before the action and
 * expect exactly one new job after it.
 */
package com.zennero.app.ui

import android.content.Intent
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.hasAnyAncestor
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
import androidx.compose.ui.test.performTextInput
import androidx.core.content.FileProvider
import com.zennero.app.MainActivity
import com.zennero.app.data.AppPaths
import com.zennero.app.data.SettingsCodec
import com.zennero.app.data.StoreExpense
import com.zennero.app.model.PurchaseItemCodec
import com.zennero.app.model.CashWithdrawalRecord
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** Cash Drawer: cash in with the counter, withdraw, the totals and the cash history. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1280dp-h800dp-xlarge-land")
class SettingsCashTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    /**
     * A function, not a stored value, so each assertion reads the view model of the activity that
     * is running at that moment.
     */
    private fun vm() = AppHarness.viewModel(rule)

    /** Robolectric gives each test new app folders, but FileProvider keeps the roots of the first test that shared a file. */
    @Before
    fun forgetFileProviderRoots() {
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as HashMap<*, *>).clear()
    }
    /**
     * Matches a node with the text only inside a dialog's subtree, so the same label on the
     * settings page behind the dialog is never hit; substring lets callers match messages that
     * have variable endings.
     */
    private fun inDialog(text: String, substring: Boolean = false) =
        rule.onNode(hasText(text, substring = substring) and hasAnyAncestor(isDialog()))
    /**
     * An editable field is found by its label, which the field exposes among its text; the dialog
     * filter keeps the match off fields with the same name on the page.
     */
    private fun dialogField(label: String) = rule.onNode(hasSetTextAction() and hasText(label) and hasAnyAncestor(isDialog()))
    /**
     * Idles after every tap so the next label is looked up in the recomposed dialog; the order
     * matters because each tap can change what the following one finds.
     */
    private fun tapInDialog(vararg texts: String) { texts.forEach { inDialog(it).performClick(); AppHarness.idle(rule) } }
    /**
     * Reads the saved config rather than in-memory state, so the checks prove the write happened.
     * The tests read the list newest first: after a cash-in and a withdrawal, first() is the
     * withdrawal.
     */
    private fun savedLogs(): List<CashWithdrawalRecord> = SettingsCodec.decodeWithdrawals(SettingsUi.config()["cashWithdrawals"])

    /** Signed in with the printer stand-in as the cash printer, on the Cash Drawer section. */
    private fun openCashDrawer() {
        SettingsUi.open(rule)
        // The printer is marked as the main cash printer, so the cash slips and reports in these
        // tests have a target whose jobs can be counted.
        SellingKit.addPrinter(rule, mainCash = true)
        SettingsUi.click(rule, "Cash Drawer")
    }

    /** Counts 3 × 20 and 2 × 0.500 on the counter and confirms the cash in. */
    private fun cashIn61() {
        SettingsUi.click(rule, "Cash In")
        // Each denomination label shows its current count (× 0) and is tapped before the digit
        // that sets it, so the total is 3 × 20.000 + 2 × 0.500 = 61.000; "Opening float" then
        // picks the reason.
        tapInDialog("20.000 × 0", "3", "0.500 × 0", "2", "OK", "Opening float")
        // The dialog's running total is checked before confirming, so a wrong count fails here
        // rather than later in the saved log.
        inDialog("Total to add: OMR 61.000").assertExists()
        inDialog("Confirm Cash In").performClick()
        AppHarness.idle(rule)
    }

    /**
     * Native graphics mode is set on the tests that take screenshots.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun cashInCountsNotesAndPrintsTheSlip() {
        openCashDrawer()
        // A snapshot of the jobs printed so far; newJobs compares against it so that only what
        // this cash-in printed is counted.
        val before = SellingKit.printerJobs()
        SettingsUi.click(rule, "Cash In")
        tapInDialog("20.000 × 0", "3", "0.500 × 0", "2", "OK", "Opening float")
        inDialog("Confirm Cash In").performClick()
        AppHarness.idle(rule)
        AppHarness.screenshot(rule, "settings-cash-in.png")

        // single() also proves that one confirmation writes exactly one log entry.
        val log = savedLogs().single()
        assertTrue(log.isCashIn)
        assertEquals(61.0, log.amount, 0.0005)
        // The reason joins the chosen preset and the counted breakdown with " · ", with counts
        // written as "x" and amounts to three decimals.
        assertEquals("Opening float · 3 x 20.000, 2 x 0.500", log.reason)
        // The running cash-in total is stored as a string in the config and must match the drawer
        // figure in the UI state.
        assertEquals(61.0, SettingsUi.config()["cashIn"]!!.toDouble(), 0.0005)
        assertEquals(61.0, vm().uiState.value.cashInDrawer, 0.0005)
        rule.onNodeWithText("💵 OMR 61.000 added to the Cash Drawer!").assertExists()
        assertEquals(1, SellingKit.newJobs(before, 1).size)
    }

    @Test
    fun withdrawTakesAmountReasonWhoPasswordAndBreakdown() {
        openCashDrawer()
        cashIn61()
        val before = SellingKit.printerJobs()
        SettingsUi.click(rule, "Withdraw")
        dialogField("Reason (e.g. Bank Deposit)").performTextInput("Bank deposit")
        dialogField("Withdrawn By (Name/ID)").performTextInput("Ali")
        // No amount is typed here: the 10.000 comes from the counted breakdown of one 10.000 note.
        tapInDialog("10.000 × 0", "1", "OK")
        dialogField("Admin Password").performTextInput("secret1")
        inDialog("Withdraw").performClick()
        AppHarness.idle(rule)

        val out = savedLogs().first()
        assertTrue(!out.isCashIn)
        assertEquals(10.0, out.amount, 0.0005)
        assertEquals("Bank deposit · 1 x 10.000", out.reason)
        assertEquals("Ali", out.withdrawnBy)
        assertEquals(10.0, SettingsUi.config()["cashWithdrawn"]!!.toDouble(), 0.0005)
        // 61.000 in minus 10.000 out leaves 51.000 in the drawer.
        assertEquals(51.0, vm().uiState.value.cashInDrawer, 0.0005)
        assertEquals(1, SellingKit.newJobs(before, 1).size)
    }

    @Test
    fun wrongWithdrawPasswordIsRefused() {
        openCashDrawer()
        cashIn61()
        SettingsUi.click(rule, "Withdraw")
        // The amount is typed directly here instead of counted, so the password check is reached
        // with a valid amount.
        dialogField("Withdraw Amount (OMR)").performTextInput("5")
        dialogField("Admin Password").performTextInput("nope")
        inDialog("Withdraw").performClick()
        AppHarness.idle(rule)

        inDialog("❌ Wrong admin password. Withdrawal not allowed.").assertExists()
        // The only log left is the earlier cash-in; the refused withdrawal writes nothing and
        // leaves the withdrawn total at zero.
        assertEquals(1, savedLogs().size)
        assertEquals(0.0, vm().uiState.value.totalCashWithdrawn, 0.0)
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun historyFiltersPrintsTheDayReprintsAndSharesTheReceipt() {
        openCashDrawer()
        cashIn61()
        SettingsUi.clearSnackbar(rule)
        rule.onNodeWithText("Reprint").performScrollTo()
        AppHarness.screenshot(rule, "settings-cash-history.png")

        // The cash-in was made today, so the Yesterday filter must show the empty state before the
        // test switches back.
        SettingsUi.click(rule, "Yesterday")
        rule.onNodeWithText("No records.").assertExists()
        SettingsUi.click(rule, "Today")

        var before = SellingKit.printerJobs()
        SettingsUi.click(rule, "🖨️ Print")
        assertEquals(1, SellingKit.newJobs(before, 1).size)

        before = SellingKit.printerJobs()
        SettingsUi.click(rule, "Reprint")
        assertEquals(1, SellingKit.newJobs(before, 1).size)

        SettingsUi.click(rule, "Receipt")
        inDialog("NOTES & COINS").assertExists()
        inDialog("📄 PDF").performClick()
        // Waits for either the success message or any message with an error mark, so a failed
        // export also ends the wait and its text is what gets asserted.
        val saved = SellingKit.until(rule) {
            rule.onAllNodes(hasText("📄 PDF saved:", substring = true) or hasText("❌", substring = true)).fetchSemanticsNodes().firstOrNull()
        }.config[SemanticsProperties.Text].joinToString("")
        // The saved path is the message text after its fixed prefix.
        val file = File(saved.substringAfter("📄 PDF saved: "))
        assertTrue(saved, file.name.startsWith("RPOS_CASH_IN_") && file.parentFile == AppPaths.reportsDir())
        // A PDF file starts with the ASCII header %PDF-.
        assertEquals("%PDF-", file.readBytes().copyOfRange(0, 5).toString(Charsets.US_ASCII))
        // Saving also opens the file: the next started intent is a VIEW whose URI ends in the
        // saved file's name.
        val opened = SellingKit.until(rule) { AppHarness.nextStarted(rule) }
        assertEquals(Intent.ACTION_VIEW, opened.action)
        assertEquals(file.name, opened.data!!.lastPathSegment)

        inDialog("📲 Attach").performClick()
        val shared = SellingKit.until(rule) { AppHarness.nextStarted(rule) }
        assertEquals(Intent.ACTION_CHOOSER, shared.action)
        // The chooser wraps the real SEND intent in EXTRA_INTENT, and that intent's text ends with
        // the cash-in line and its amount.
        val send = shared.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT)!!.endsWith("CASH IN OMR 61.000"))
    }

    /** The drawer: cash sales + cash in − withdrawals; a withdrawal above it is topped up first. */
    @Test
    fun cashTotalsCountSalesCashInAndWithdrawals() {
        SellingKit.openShop(rule)
        SellingKit.tapItem(rule, SellingKit.cake)
        SellingKit.tap(rule, "Cash, No Bill")
        val vm = vm()
        // One cake paid in cash brings 4.200 into the collected cash.
        assertEquals(4.2, vm.uiState.value.totalCashCollected, 0.0005)
        // Each call runs on the UI thread, and null is asserted as its result when the request
        // succeeds.
        rule.runOnUiThread { assertNull(vm.cashIn(10.0, "", "Float")) }
        assertEquals(14.2, vm.uiState.value.cashInDrawer, 0.0005)
        rule.runOnUiThread { assertNull(vm.withdrawCash(3.0, "Bank", "Ali", "secret1")) }
        assertEquals(11.2, vm.uiState.value.cashInDrawer, 0.0005)
        // 15.000 is more than the 11.200 in the drawer, so 3.800 is added first as a top-up: cash
        // in becomes 10.000 + 3.800 = 13.800, withdrawn 3.000 + 15.000 = 18.000, and the drawer
        // 4.200 + 13.800 − 18.000 = 0.
        rule.runOnUiThread { assertNull(vm.withdrawCash(15.0, "", "", "secret1")) }
        val s = vm.uiState.value
        assertEquals(0.0, s.cashInDrawer, 0.0005)
        assertEquals(18.0, s.totalCashWithdrawn, 0.0005)
        assertEquals(13.8, s.totalCashIn, 0.0005)
        // With logs newest first, index 1 is the top-up written just before the 15.000 withdrawal
        // at index 0.
        assertTrue(s.cashWithdrawalLogs[1].reason.startsWith("Auto top-up: drawer had OMR 11.200"))
    }

    /** G18: an expense is added (out of the drawer), printed in the report and deleted (back in). */
    @Test
    fun storeExpenseIsAddedPrintedAndDeleted() {
        SettingsUi.open(rule)
        SellingKit.addPrinter(rule, mainCash = true)
        SettingsUi.click(rule, "Store Expenses")
        SettingsUi.click(rule, "Add expense")
        dialogField("Expense Title").performTextInput("Vegetables")
        dialogField("Amount (OMR)").performTextInput("2.5")
        dialogField("Bill Reference").performTextInput("B-17")
        inDialog("Save").performClick()
        AppHarness.idle(rule)

        // Expenses are stored under their own key and are also logged as a cash withdrawal, so the
        // drawer's withdrawn total rises by the expense amount.
        val saved = StoreExpense.decodeList(SettingsUi.config()["storeExpensesV2"]).single()
        assertEquals("Vegetables", saved.title)
        assertEquals(2.5, saved.amount, 0.0)
        assertEquals("B-17", saved.billRef)
        assertEquals("Expense: Vegetables · Ref B-17", savedLogs().single().reason)
        assertEquals(2.5, SettingsUi.config()["cashWithdrawn"]!!.toDouble(), 0.0005)
        rule.onNodeWithText("OMR 2.500").assertExists()

        val before = SellingKit.printerJobs()
        SettingsUi.click(rule, "Generate expense report")
        assertEquals(1, SellingKit.newJobs(before, 1).size)

        rule.onNodeWithContentDescription("Delete expense").performClick()
        AppHarness.idle(rule)
        assertTrue(StoreExpense.decodeList(SettingsUi.config()["storeExpensesV2"]).isEmpty())
        // Deleting the expense does not lower the withdrawn total; the 2.500 comes back as a
        // cash-in instead.
        assertEquals(2.5, SettingsUi.config()["cashIn"]!!.toDouble(), 0.0005)
        rule.onNodeWithText("No expenses yet.").assertExists()
    }

    /** G17: ingredients are picked, counted by fridge/box/kilo, previewed and sent to the boss as a PDF. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun purchaseOrderIsCountedPreviewedAndSentToTheBoss() {
        SettingsUi.open(rule, "Stock Purchase Order")
        SettingsUi.field(rule, "Boss WhatsApp").performTextInput("91234567")
        for (name in listOf("Tomatoes", "Onions")) {
            SettingsUi.click(rule, "➕ Pick ingredients")
            dialogField("PO Name").performTextInput(name)
            inDialog("Add").performClick()
            AppHarness.idle(rule)
        }
        // Index 0 is the first row picked: fridge 2 and kilo 5, with box left empty.
        rule.onAllNodes(hasSetTextAction() and hasText("Fridge"))[0].performTextInput("2")
        rule.onAllNodes(hasSetTextAction() and hasText("Kilo"))[0].performTextInput("5")
        AppHarness.idle(rule)
        rule.onAllNodesWithText("Add")[1].performClick()  // Onions: nothing counted yet
        AppHarness.idle(rule)
        rule.onNodeWithText("⚠️ Type the Fridge, Box or Kilo for 'Onions' first.").assertExists()
        // With a count typed, the first row's Add succeeds, and only that item is selected.
        rule.onAllNodesWithText("Add")[0].performClick()
        AppHarness.idle(rule)
        rule.onNodeWithText("Items to order: 1").assertExists()
        AppHarness.screenshot(rule, "settings-purchase-order.png")

        // Waits until the selection has reached the view model before the saved config is decoded.
        SettingsUi.await(rule) { vm().uiState.value.purchaseItems.any { it.isSelected } }
        val saved = PurchaseItemCodec.decode(SettingsUi.config()["purchaseItems"])
        assertEquals(listOf("Tomatoes", "Onions"), saved.map { it.name })
        assertEquals(Triple("2", "", "5"), saved[0].let { Triple(it.fridge, it.box, it.kilo) })
        // Only the counted item is selected; the refused second row stays in the list but is not
        // selected.
        assertEquals(listOf(true, false), saved.map { it.isSelected })
        assertEquals("91234567", SettingsUi.config()["bossWhatsapp"])

        SettingsUi.click(rule, "📷 Open in WhatsApp")
        val shared = SellingKit.until(rule) { AppHarness.nextStarted(rule) }
        assertEquals(Intent.ACTION_CHOOSER, shared.action)
        val send = shared.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        // The share text is only a caption; the order itself goes out as the PDF named in the
        // status message below.
        assertEquals("Zen Cafe - Purchase Order", send.getStringExtra(Intent.EXTRA_TEXT))
        val note = SellingKit.until(rule) {
            rule.onAllNodesWithText("📲 Purchase order PDF sent to the boss: ", substring = true).fetchSemanticsNodes().firstOrNull()
        }.config[SemanticsProperties.Text].joinToString("")
        val pdf = File(note.substringAfter("sent to the boss: "))
        assertTrue(pdf.name.startsWith("RPOS_Purchase_Order_"))
        assertEquals("%PDF-", pdf.readBytes().copyOfRange(0, 5).toString(Charsets.US_ASCII))
    }
}
