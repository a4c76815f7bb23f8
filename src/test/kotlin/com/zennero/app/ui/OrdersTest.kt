package com.zennero.app.ui

import android.content.Intent
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import com.zennero.app.MainActivity
import com.zennero.app.data.AppPaths
import com.zennero.app.data.Branch
import com.zennero.app.data.LocalPosStorage
import com.zennero.app.data.StaffMember
import com.zennero.app.data.StaffRole
import com.zennero.app.data.StandIns
import com.zennero.app.model.MenuItem
import com.zennero.app.model.NavTab
import com.zennero.app.model.OrderRecord
import com.zennero.app.model.PaymentMode
import com.zennero.app.model.PrinterConfig
import java.io.File
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import java.util.zip.Inflater
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The Orders & KOT tab (jobs C1–C7) from MainActivity, on orders the test makes with the calls the
 * dashboard's KOT and Cash/Card buttons make; then the rules the jobs rest on.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1280dp-h800dp-xlarge-land")
class OrdersTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()
    /**
     * Three items in three categories; their prices (1.5, 4.0 and 2.0) make the totals in the
     * tests below.
     */
    private val tea = MenuItem("i_tea", "Tea", "c_hot", 1.5)
    private val cake = MenuItem("i_cake", "Cake", "c_sweet", 4.0)
    private val juice = MenuItem("i_juice", "Juice", "c_cold", 2.0)
    private val printerJobs = File(StandIns.dir, "printer/127.0.0.1/jobs")

    private fun vm() = AppHarness.viewModel(rule)
    private fun idle() = AppHarness.idle(rule)
    private fun click(text: String) { rule.onNodeWithText(text).performClick(); idle() }
    /**
     * Matches only nodes with the Button role, because the same text ("All", "Cancel") also
     * appears on chips or other non-button nodes.
     */
    private fun clickButton(text: String) {
        rule.onNode(hasText(text) and SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.Button)).performClick()
        idle()
    }

    /** A day on the open date picker, e.g. "Tuesday, December 1, 2026". */
    private fun pickDay(day: Calendar) {
        // The date picker labels each day with its full US-format date, so a substring match
        // reaches the wanted cell.
        rule.onNode(hasText(SimpleDateFormat("EEEE, MMMM d, yyyy", Locale.US).format(day.time), substring = true)).performClick()
        idle()
    }

    /** Midnight of the day [days] from today (negative: before). */
    private fun dayFromToday(days: Int) = Calendar.getInstance().apply {
        // `add` on DAY_OF_YEAR rolls into the next or previous month and year as needed; the time
        // fields are then set to midnight.
        add(Calendar.DAY_OF_YEAR, days)
        set(Calendar.HOUR_OF_DAY, 0); set(Calendar.MINUTE, 0); set(Calendar.SECOND, 0); set(Calendar.MILLISECOND, 0)
    }
    /**
     * Always reads the latest state, so after an action it returns the updated record, not the
     * copy a test kept.
     */
    private fun order(id: String) = vm().uiState.value.ordersList.first { it.id == id }

    /** The Cash button on [items]: the paid bill. */
    private fun cashSale(vararg items: MenuItem): OrderRecord {
        // Adding to the cart and paying run on the UI thread in one step, just as the button
        // would; the new bill then sits first in the list.
        rule.runOnUiThread { items.forEach { vm().addToCart(it) }; vm().quickCashPayment() }
        idle()
        return vm().uiState.value.ordersList.first()
    }

    /** The KOT button on [items]: the open order. */
    private fun kot(vararg items: MenuItem): OrderRecord {
        // Like `cashSale`, but it leaves the order open and unpaid.
        rule.runOnUiThread { items.forEach { vm().addToCart(it) }; vm().createActiveKotOrder() }
        idle()
        return vm().uiState.value.ordersList.first()
    }

    private fun openOrders() = click("Orders & KOT")

    /** The bill printer on the stand-in, as Settings adds it. */
    private fun addPrinter() {
        // Marked as the main cash printer, so bills and reports go to it.
        rule.runOnUiThread { vm().addPrinter(PrinterConfig("p1", "Cash", "LAN", "127.0.0.1", "Cashier", isMainCashPrinter = true)) }
        idle()
    }

    /**
     * Entries whose names start with "." are left out; a folder that does not exist yet counts as
     * no jobs.
     */
    private fun jobNames() = printerJobs.list()?.filterNot { it.startsWith(".") }?.toSet() ?: emptySet()

    private fun newJob(before: Set<String>): ByteArray =
        StandIns.eventually { printerJobs.listFiles()?.firstOrNull { it.name !in before && !it.name.startsWith(".") } }.readBytes()

    private fun shows(text: String) = rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()

    /** A staff member signs in on the PIN pad. */
    private fun signInAs(role: StaffRole, pin: String) {
        rule.runOnUiThread {
            // `saveStaff` returns null when it accepts the member, so a non-null reply fails the
            // test at this point.
            assertNull(vm().saveStaff(StaffMember("s_$pin", "Sara", "91234567", role, pin)))
            // Locking brings up the PIN pad, where the new member then signs in.
            vm().lockTerminal()
        }
        idle()
        AppHarness.typePin(rule, pin)
        // Confirms that the session now runs under the new role.
        assertEquals(role.label, vm().uiState.value.activeStaff.role)
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun c1_listsOrdersByFilterAndSearch() {
        AppHarness.signedIn(rule)
        // Two paid bills and one open KOT, so each status filter has something to show and
        // something to hide.
        cashSale(tea); kot(cake); cashSale(juice)
        openOrders()
        click("Pending / Active KOT")
        assertTrue(shows("Cake x1") && !shows("Tea x1") && !shows("Juice x1"))
        click("Paid & Completed")
        assertTrue(!shows("Cake x1") && shows("Tea x1") && shows("Juice x1"))
        // The search box is the only text field on the tab, which is why matching on the set-text
        // action finds it.
        rule.onNode(hasSetTextAction()).performTextInput("juice")
        idle()
        assertTrue(!shows("Tea x1") && shows("Juice x1"))
        AppHarness.screenshot(rule, "orders-filtered.png")
    }

    @Test
    fun c2_exportsTheListAsPdfAndPrintsIt() {
        AppHarness.signedIn(rule)
        cashSale(tea); kot(cake)
        addPrinter()
        openOrders()
        click("Today")
        click("Export PDF")
        // The report is named with the "RPOS_Orders_Report_" prefix, and exactly one must exist.
        val pdf = AppPaths.reportsDir().listFiles { f -> f.name.startsWith("RPOS_Orders_Report_") }!!.single()
        val bytes = pdf.readBytes()
        // Reads `/Count` from the page-tree object; a Latin-1 string keeps every byte as one
        // character, so the raw PDF can be searched as text.
        val pages = Regex("/Type /Pages /Kids \\[[^\\]]*\\] /Count (\\d+)").find(String(bytes, Charsets.ISO_8859_1))!!
        // Two orders fit on a single page.
        assertEquals("1", pages.groupValues[1])
        val text = pdfText(bytes)
        assertTrue(text, text.contains("All Orders | Today") && text.contains("Tea x1") && text.contains("Cake x1"))
        val opened = AppHarness.nextStarted(rule)!!
        assertEquals(Intent.ACTION_VIEW, opened.action)
        assertEquals("application/pdf", opened.type)
        // The status message gives the full path of the saved file.
        assertTrue(shows("📄 Orders PDF saved and opened: ${pdf.absolutePath}"))

        // Job names are taken before printing, so only the file the print creates counts.
        val before = jobNames()
        click("Print Orders Report")
        assertTrue(newJob(before).isNotEmpty())
    }

    @Test
    fun c3_reprintsAPaidBillWithItsCode() {
        AppHarness.signedIn(rule)
        val bill = cashSale(tea)
        addPrinter()
        openOrders()
        click("Tea x1")
        click("Reprint Receipts")
        // "000" is assumed not to be the bill's code, so the wrong-code message must appear.
        rule.onNodeWithText("Bill verification code").performTextInput("000")
        click("Reprint")
        assertTrue(shows("Wrong code. Use the last 3 digits of the bill number."))
        val before = jobNames()
        rule.onNodeWithText("Bill verification code").performTextClearance()
        // The correct code comes from the view model for this bill; the error message itself says
        // it is the last 3 digits of the bill number.
        rule.onNodeWithText("Bill verification code").performTextInput(vm().reprintCodeFor(bill.id))
        click("Reprint")
        assertTrue(newJob(before).isNotEmpty())
        // After a successful reprint the code dialog closes.
        assertTrue(!shows("Bill verification code"))
    }

    @Test
    fun c4_editsAnOpenOrderInThePos() {
        AppHarness.signedIn(rule)
        val open = kot(cake, juice)
        openOrders()
        click("Cake x1, Juice x1")
        click("Edit Order")
        val s = vm().uiState.value
        // Editing moves to the dashboard, marks this order as the one being edited and loads its
        // items into the cart.
        assertEquals(NavTab.DASHBOARD, s.activeTab)
        assertEquals(open.id, s.activeEditingOrderId)
        assertEquals(listOf("Cake", "Juice"), s.activeCart.map { it.menuItem.name })
    }

    @Test
    fun c5_returnsABillWithReasonAndRefund() {
        val email = AppHarness.signedIn(rule)
        // (1.5 + 4.0) × 1.05 = 5.775, the figure checked below.
        val bill = cashSale(tea, cake)                     // 5.5 + 5 % tax
        assertEquals(5.775, vm().uiState.value.totalCashCollected, 1e-9)
        openOrders()
        click("Tea x1, Cake x1")
        click("Return / Cancel")
        // Picks the "All" button (not the chip), so the whole bill is returned and the dialog says
        // it will be cancelled.
        clickButton("All")
        assertTrue(shows("OMR 5.775") && shows("Bill will be cancelled"))
        rule.onNodeWithText("Reason (optional)").performTextInput("Cold")
        click("Confirm Return")
        val back = order(bill.id)
        assertEquals("Returned / Cancelled", back.statusText)
        assertEquals(5.775, back.refundAmount, 1e-9)
        assertEquals(listOf("Tea" to 1, "Cake" to 1), back.returnedItems.map { it.name to it.quantity })
        // The note starts with the reason and goes on with who did the return.
        assertTrue(back.returnNote.startsWith("Cold · by "))
        // The refund takes the whole bill out of the cash total, bringing it back to zero.
        assertEquals(0.0, vm().uiState.value.totalCashCollected, 1e-9)
        // The refund is saved as well, not only kept in memory.
        assertEquals(5.775, LocalPosStorage.loadOrders(email)!!.first { it.id == bill.id }.refundAmount, 1e-9)
    }

    @Test
    fun c6_changesThePaymentMethodOfABill() {
        val email = AppHarness.signedIn(rule)
        val bill = cashSale(tea)
        openOrders()
        click("Tea x1")
        click("Change Payment")
        click(PaymentMode.CARD.label)
        click("Save")
        assertEquals(PaymentMode.CARD.label, order(bill.id).paymentMode)
        // Once the bill is card, it leaves the cash total.
        assertEquals(0.0, vm().uiState.value.totalCashCollected, 1e-9)
        assertEquals(PaymentMode.CARD.label, LocalPosStorage.loadOrders(email)!!.first { it.id == bill.id }.paymentMode)
    }

    @Test
    fun c7_setsTheBillDate() {
        AppHarness.signedIn(rule)
        openOrders()
        click("Bill date: Today")
        // The first of the current month, so the picker shows it without paging.
        val first = dayFromToday(0).apply { set(Calendar.DAY_OF_MONTH, 1) }
        pickDay(first)
        click("OK")
        // The override is the picked day at local midnight.
        assertEquals(first.timeInMillis, vm().uiState.value.billDateOverride)
        assertTrue(shows("Bill date: " + SimpleDateFormat("dd MMM yyyy", Locale.ENGLISH).format(first.time)))
        val bill = cashSale(tea)
        val day = SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH)
        // A sale made while the override is set is dated on the picked day.
        assertEquals(day.format(first.time), day.format(bill.createdAt))
    }

    /** Date chips: All, Today, and a range from the calendar. */
    @Test
    fun dateChipsNarrowTheList() {
        AppHarness.signedIn(rule)
        // A week before or after today, in this month (the calendar opens on it).
        val other = dayFromToday(-7).takeIf { it.get(Calendar.MONTH) == dayFromToday(0).get(Calendar.MONTH) } ?: dayFromToday(7)
        // Only the juice sale gets the other day's date; clearing the override dates the tea sale
        // today.
        rule.runOnUiThread { vm().setBillDate(other.timeInMillis) }
        cashSale(juice)
        rule.runOnUiThread { vm().setBillDate(null) }
        cashSale(tea)
        openOrders()
        assertTrue(shows("Tea x1") && shows("Juice x1"))
        click("Today")
        assertTrue(shows("Tea x1") && !shows("Juice x1"))
        click("Calendar")
        // The first tap starts the range and the second ends it, so the range is just that one
        // day.
        pickDay(other); pickDay(other)
        click("OK")
        assertTrue(!shows("Tea x1") && shows("Juice x1"))
        val d = SimpleDateFormat("dd MMM", Locale.ENGLISH).format(other.time)
        // The chip shows the range as "dd MMM – dd MMM", with the same day twice.
        assertTrue(shows("$d – $d"))
        click("All")
        assertTrue(shows("Tea x1") && shows("Juice x1"))
    }

    /** Branch chips: all branches, the main till, another branch. */
    @Test
    fun branchChipsNarrowTheList() {
        AppHarness.signedIn(rule)
        // `saveBranch` returns null when it accepts the branch.
        rule.runOnUiThread { assertNull(vm().saveBranch(Branch("b_souq", "Souq", "souq1", "pass1", "4321"))) }
        cashSale(tea)
        openOrders()
        click("Souq")
        // The sale was made on the main till, so the Souq filter lists nothing.
        assertTrue(!shows("Tea x1") && shows("No orders"))
        click("Main: Main")
        assertTrue(shows("Tea x1"))
        click("All Branches")
        assertTrue(shows("Tea x1"))
    }

    /** A waiter sees the open orders only, and a tap opens one in the POS. */
    @Test
    fun waiterSeesOpenOrders() {
        AppHarness.signedIn(rule)
        cashSale(tea)
        val open = kot(cake)
        // A waiter signs in after both orders exist.
        signInAs(StaffRole.WAITER, "5678")
        openOrders()
        // The waiter's list shows only open orders under "Pending Orders"; the paid tea bill is
        // hidden.
        assertTrue(shows("Pending Orders") && shows("Cake x1") && !shows("Tea x1"))
        click("Cake x1")
        // A tap opens the order straight in the POS for editing.
        assertEquals(open.id, vm().uiState.value.activeEditingOrderId)
    }

    /** A cashier needs the owner's PIN to return items or change the payment; a wrong one changes nothing. */
    @Test
    fun wrongManagerPinIsRefused() {
        AppHarness.signedIn(rule)
        signInAs(StaffRole.CASHIER, "5678")
        val bill = cashSale(tea)
        openOrders()
        click("Tea x1")
        click("Return / Cancel")
        clickButton("All")
        // "9999" is assumed not to be the owner's PIN.
        rule.onNodeWithText("Supervisor PIN").performTextInput("9999")
        click("Confirm Return")
        assertTrue(shows("Wrong admin PIN."))
        // The refused return leaves the record equal to the original in every field.
        assertEquals(bill, order(bill.id))
        // The role matcher picks the dialog's Cancel button rather than other text that reads
        // "Cancel".
        clickButton("Cancel")

        click("Change Payment")
        click(PaymentMode.CARD.label)
        rule.onNodeWithText("Owner or manager PIN").performTextInput("9999")
        click("Save")
        assertTrue(shows("Wrong PIN. Type the owner's or a manager's PIN."))
        assertEquals(PaymentMode.CASH.label, order(bill.id).paymentMode)
        rule.onNodeWithText("Owner or manager PIN").performTextClearance()
        // The owner's PIN from the harness is accepted, and the change to card goes through.
        rule.onNodeWithText("Owner or manager PIN").performTextInput(AppHarness.PIN)
        click("Save")
        assertEquals(PaymentMode.CARD.label, order(bill.id).paymentMode)
    }

    /** The text drawn on a PDF's pages (its content streams, inflated). */
    private fun pdfText(pdf: ByteArray): String {
        // Latin-1 maps each byte to one character, so character positions in `raw` are the same as
        // byte offsets in `pdf`.
        val raw = String(pdf, Charsets.ISO_8859_1)
        val out = StringBuilder()
        var at = 0
        while (true) {
            // Search resumes after the last "endstream", so the "stream\n" inside "endstream\n" is
            // never taken as a new stream start.
            val s = raw.indexOf("stream\n", at).takeIf { it >= 0 } ?: break
            val e = raw.indexOf("endstream", s)
            val inflater = Inflater()
            // Offset 7 skips "stream\n" itself; the stream's bytes run up to "endstream".
            inflater.setInput(pdf.copyOfRange(s + 7, e))
            val buf = ByteArray(1 shl 20)
            // Streams that are not deflated make inflate fail; they add nothing instead of ending
            // the loop, and output is capped at 1 MiB per stream.
            val n = runCatching { inflater.inflate(buf) }.getOrDefault(0)
            out.append(String(buf, 0, n, Charsets.ISO_8859_1))
            // Offset 9 skips the word "endstream".
            at = e + 9
        }
        // Keeps only the strings drawn by "(…) Tj" operators, one per line.
        return Regex("\\((.*?)\\) Tj").findAll(out).joinToString("\n") { it.groupValues[1] }
    }
}
