/*
 * Drives the app's Reports tab end to end under Robolectric on a large landscape screen, checking
 * the totals, sections, PDF export, online-order handling and report-mail setup. Each test signs
 * in through AppHarness, creates sales with the same view-model calls the screens use, then opens
 * Reports and asserts on the texts the screen shows. The helper app runs a view-model block on the
 * UI thread and then idles the rule. The helper sell builds on app: it first puts the needed items
 * on the menu, then rings up and pays each bill. Prices carry 5 % VAT, so a 1.5 item becomes a
 * 1.575 sale.
 */
package com.zennero.app.ui

import android.content.Intent
import android.os.Looper
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToIndex
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import com.google.firebase.database.FirebaseDatabase
import com.zennero.app.MainActivity
import com.zennero.app.data.Branch
import com.zennero.app.data.CameraSettingsStore
import com.zennero.app.data.Offer
import com.zennero.app.data.OnlineOrderStore
import com.zennero.app.data.StaffMember
import com.zennero.app.data.StaffRole
import com.zennero.app.data.StandIns
import com.zennero.app.model.MenuItem
import com.zennero.app.viewmodel.PosViewModel
import java.io.ByteArrayOutputStream
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.zip.Inflater
import kotlin.random.Random
import org.json.JSONObject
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

/**
 * The Reports tab (jobs D1-D9) on sales the test makes through the app: menu items added with the
 * inventory's call, bills paid with the dashboard's quick-pay calls (5 % VAT on each bill).
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1280dp-h800dp-xlarge-land")
class ReportsTest {
    /**
     * Launches MainActivity for each test; every view-model call and node lookup below goes
     * through this rule.
     */
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    private val tea = MenuItem("i_tea", "Tea", "c_hot", 1.5)
    private val cake = MenuItem("i_cake", "Cake", "c_sweet", 4.0)
    private val wrap = MenuItem("i_wrap", "Wrap", "c_food", 3.0)
    private val juice = MenuItem("i_juice", "Juice", "c_cold", 2.0)
    /**
     * Payment steps as receiver lambdas, so a bill can be written as a pair of item list to
     * payment step and run inside app.
     */
    private val cash: PosViewModel.() -> Unit = { quickCashPayment() }
    private val card: PosViewModel.() -> Unit = { quickCardPayment() }
    private val online: PosViewModel.() -> Unit = { quickOnlinePayment() }

    /**
     * Reads the view model afresh on each call, so state read after a lock, a PIN or a screen
     * change is the current one.
     */
    private fun vm() = AppHarness.viewModel(rule)

    /** View-model calls the screens make, on the main thread. */
    private fun app(block: PosViewModel.() -> Unit) {
        // The block must run on the UI thread. The idle that follows lets recomposition and posted
        // work finish before the test reads any node.
        rule.runOnUiThread { vm().block() }
        AppHarness.idle(rule)
    }

    /** Adds the items to the menu, then rings each bill up and takes its payment. */
    private fun sell(vararg bills: Pair<List<MenuItem>, PosViewModel.() -> Unit>) {
        app {
            // Each item id is added only once, and only if the menu lacks it. For example, tea
            // sold in two bills is still added once.
            bills.flatMap { it.first }.distinctBy { it.id }
                .filter { item -> uiState.value.allMenuItems.none { it.id == item.id } }.forEach { addNewMenuItem(it) }
        }
        // Each bill gets its own app call, so its cart is paid and cleared before the next bill's
        // items go in.
        for ((items, pay) in bills) app { items.forEach { addToCart(it) }; pay() }
    }

    private fun openReports() = click("Reports")

    private fun click(text: String) {
        // Takes the first match because a text such as a tab name can show up on more than one
        // node.
        rule.onAllNodesWithText(text).onFirst().performClick()
        AppHarness.idle(rule)
    }

    /**
     * Returns 0 rather than failing when nothing matches, which is why the tests can assert counts
     * of zero.
     */
    private fun count(text: String) = rule.onAllNodesWithText(text).fetchSemanticsNodes().size

    private fun shows(vararg texts: String) = texts.forEach { assertTrue("\"$it\" not shown", count(it) > 0) }

    private fun scrollOverviewTo(index: Int) {
        // Assumes a single node with a scroll-to-index action on the screen: the overview's list.
        rule.onNode(hasScrollToIndexAction()).performScrollToIndex(index)
        AppHarness.idle(rule)
    }

    /** Lets background work (mail, Telegram) finish while the main looper runs. */
    private fun waitFor(what: String, done: () -> Boolean) {
        // Up to 400 rounds of 50 ms plus a looper idle each, so roughly 20 s before the timeout
        // error.
        repeat(400) {
            if (done()) return
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(50)
        }
        throw AssertionError("timed out waiting for $what")
    }

    /**
     * Date for today plus offset whole days, in 86,400,000 ms steps. day(-1) is yesterday in the
     * dd/MM/yyyy form the range fields take.
     */
    private fun day(offset: Int) = SimpleDateFormat("dd/MM/yyyy", Locale.ENGLISH).format(Date(System.currentTimeMillis() + offset * 86_400_000L))

    @Test
    fun overviewShowsTheSalesOfTheChosenPeriod() {
        AppHarness.signedIn(rule)
        // Gross 10.500 is 5.775 + 1.575 + 3.150. Net is 10.000 and VAT is 0.500. The 3.500 shown
        // equals 10.500 split over the three orders.
        sell(listOf(tea, cake) to cash, listOf(tea) to card, listOf(wrap) to online)   // 5.775 + 1.575 + 3.150
        openReports()
        shows("OMR 10.500", "3 paid orders • 0 pending", "OMR 3.500", "OMR 0.500", "Net sales OMR 10.000")
        // Tea is the top seller, with two sold across the cash and card bills.
        assertEquals(1, count("Top Seller Item"))
        shows("Tea", "2 sold")

        // Nothing was sold yesterday. Month and Year both contain today, so they show the same
        // totals as Today.
        click("Yesterday")
        shows("OMR 0.000", "0 paid orders • 0 pending", "No sales yet")
        for (period in listOf("Month", "Year")) {
            click(period)
            shows("OMR 10.500", "3 paid orders • 0 pending")
        }
        // The calendar chip opens the custom range, today to today at first.
        click("📅 Calendar")
        shows("📅 ${day(0)} – ${day(0)}", "OMR 10.500")
        // With From still today and To set to yesterday, the range runs backwards. The screen must
        // show the error and disable the PDF button.
        rule.onNodeWithText("To date").performTextReplacement(day(-1))
        AppHarness.idle(rule)
        shows("Enter valid dates (From must be before To)")
        rule.onNodeWithText("Download PDF Report").assertIsNotEnabled()
        // From set to yesterday as well gives a valid one-day range with no sales.
        rule.onNodeWithText("From date").performTextReplacement(day(-1))
        AppHarness.idle(rule)
        shows("OMR 0.000")
    }

    @Test
    fun paymentModesSplitTheGross() {
        AppHarness.signedIn(rule)
        sell(listOf(tea, cake) to cash, listOf(wrap) to card, listOf(juice) to online,
            listOf(cake) to { addCustomer("Sam", "96891234567"); check(quickDuePayment()) })
        openReports()
        // Gross 15.225: 5.775 cash, 3.150 card, 2.100 online, 4.200 on the customer's account.
        shows("OMR 15.225", "Payment Method Summary (${SimpleDateFormat("dd MMM yyyy", Locale.ENGLISH).format(Date())})")
        // Shares of 15.225: cash 5.775 gives 37.9 % (shown as 38 %), card 21 %, online 14 %, due
        // 28 %. The rounded parts add up to 101 %.
        shows("Cash Payments", "OMR 5.775", "38%", "Card Transactions", "OMR 3.150", "21%",
            "Online Payments", "OMR 2.100", "14%", "Customer Due (Credit)", "OMR 4.200", "28%")
    }

    @Test
    fun insightsRankBestAndSlowSellers() {
        AppHarness.signedIn(rule)
        val menu = listOf("Karak", "Tea", "Cake", "Wrap", "Juice", "Samosa", "Falafel")
            .mapIndexed { i, name -> MenuItem("i$i", name, "c_all", 1.0) }
        val sold = listOf(6, 5, 4, 3, 2, 1, 1)
        // One cash bill with each item repeated by its count, 22 items in all.
        sell(menu.zip(sold).flatMap { (item, n) -> List(n) { item } } to cash)
        openReports()
        assertEquals(1, count("🐢  Selling slowly"))
        // Best sellers: the six best; slow: the four least sold (Falafel only there).
        assertEquals(2, count("6 sold"))     // top seller card + first bar
        // Quantities 6,5,4,3,2,1,1: the best six end at Samosa (1) and the slowest four are Wrap,
        // Juice, Samosa and Falafel.
        assertEquals(3, count("1 sold"))     // Samosa among the best, Samosa and Falafel among the slow
        assertEquals(2, count("3 sold"))     // Wrap in both cards
        assertEquals(1, count("Falafel"))
        // Where the money came from: all cash.
        shows("Cash", "100%")
    }

    @Test
    fun itemsSoldListCanBeSearched() {
        AppHarness.signedIn(rule)
        sell(listOf(tea, tea, cake) to cash, listOf(tea, wrap) to card)
        openReports()
        scrollOverviewTo(3)
        // Items are listed at menu price without VAT: Tea ×3 gives 4.500, Cake 4.000, Wrap 3.000.
        // The five items across both bills give "5 sold".
        shows("🧾 Items sold", "5 sold", "1. Tea", "×3", "OMR 4.500", "2. Cake", "OMR 4.000", "3. Wrap")
        // Lowercase "ca" still finds Cake, so the search ignores case. The list is renumbered,
        // with Cake as the first row.
        rule.onNodeWithText("Search").performTextInput("ca")
        AppHarness.idle(rule)
        shows("1. Cake")
        assertEquals(0, count("1. Tea") + count("3. Wrap"))
    }

    @Test
    fun salesReportPdfIsSavedAndOpened() {
        AppHarness.signedIn(rule)
        sell(listOf(tea, cake) to cash, listOf(wrap) to card)
        openReports()
        click("Download PDF Report")
        // Reads the full snackbar text, because the saved file's path follows the ": " in that
        // message.
        val msg = rule.onNode(hasText("📄 PDF report saved and opened: ", substring = true)).fetchSemanticsNode()
            .config[SemanticsProperties.Text].joinToString("") { it.text }
        val pdf = File(msg.substringAfter(": "))
        assertTrue(pdf.name, pdf.name.startsWith("RPOS_Sales_Report_"))
        // A PDF starts with the bytes "%PDF".
        assertEquals("%PDF", String(pdf.readBytes().copyOf(4)))
        val text = pdfText(pdf)
        // 8.925 is the cash bill's 5.775 plus the card bill's 3.150.
        for (figure in listOf("OMR 8.925", "OMR 5.775", "OMR 3.150", "Tea", "Cake", "Wrap"))
            assertTrue("$figure not in the PDF", text.contains(figure))
        // After saving, the app starts a view intent for the PDF.
        val opened = AppHarness.nextStarted(rule)!!
        assertEquals(Intent.ACTION_VIEW, opened.action)
        assertEquals("application/pdf", opened.type)
    }

    @Test
    fun branchAndStaffSectionsSumTheirOrders() {
        AppHarness.signedIn(rule)
        app {
            // The test takes a null return from saveBranch and saveStaff as success.
            assertEquals(null, saveBranch(Branch("b_ruwi", "Ruwi", "ruwi01", "secret1", "5678")))
            assertEquals(null, saveStaff(StaffMember("s_aisha", "Aisha", "96890000002", StaffRole.CASHIER, "4321")))
        }
        // Read before the lock, while the owner is still the active staff member, to match the
        // owner's staff row later.
        val owner = vm().uiState.value.activeStaff.name
        sell(listOf(tea, cake) to cash)
        app { lockTerminal() }
        // Typing the cashier's PIN makes the cashier the active staff member, so the next two
        // bills are hers.
        AppHarness.typePin(rule, "4321")
        assertEquals("Aisha", vm().uiState.value.activeStaff.name)
        sell(listOf(wrap) to card, listOf(tea) to online)
        app { lockTerminal() }
        AppHarness.typePin(rule)
        openReports()

        click("Branches")
        // All three bills belong to the Main branch: cash 5.775 from the owner, card 3.150 and
        // online 1.575 from the cashier.
        shows("🏬 Main", "OMR 10.500", "3 paid orders • 0 pending", "Cash OMR 5.775 • Card OMR 3.150 • Online OMR 1.575")
        click("Staff")
        // The cashier's 4.725 is 3.150 + 1.575.
        shows("👤 $owner", "Main • 1 orders • received OMR 5.775", "👤 Aisha", "Main • 2 orders • received OMR 4.725")
    }

    /** A cashier's cash is received in Reports › Staff; the cashier ends the shift handing the rest to the owner's PIN. */
    @Test
    fun staffCashIsReceivedAndTheShiftEnded() {
        AppHarness.signedIn(rule)
        app { assertEquals(null, saveStaff(StaffMember("s_omar", "Omar", "96890000001", StaffRole.CASHIER, "4321"))) }
        app { lockTerminal() }
        AppHarness.typePin(rule, "4321")
        // The cashier takes 1.575 + 4.200 = 5.775 in cash.
        sell(listOf(tea) to cash, listOf(cake) to cash)
        app { lockTerminal() }
        AppHarness.typePin(rule)
        openReports()
        click("Staff")
        shows("Cash to hand over: OMR 5.775")
        click("Receive cash")
        // Receiving 2 leaves 5.775 − 2 = 3.775 still to hand over.
        rule.onNode(hasSetTextAction() and hasText("Amount (OMR)")).performTextReplacement("2")
        click("Receive")
        shows("Cash to hand over: OMR 3.775")

        app { lockTerminal() }
        AppHarness.typePin(rule, "4321")
        rule.onNodeWithContentDescription("Staff Avatar").performClick()     // the header's staff chip
        click("My Account")
        shows("Cash to hand over: OMR 3.775")
        val pin = rule.onNode(hasSetTextAction() and hasText("Receiver PIN"))
        // A wrong receiver PIN must keep the shift open and show the error.
        pin.performTextInput("0000")
        click("End shift")
        assertTrue(count("Wrong PIN, or this person may not receive cash. The owner or a manager types their PIN.") > 0)
        pin.performTextReplacement(AppHarness.PIN)
        click("End shift")
        val s = vm().uiState.value
        // Two handovers are recorded: the 3.775 from ending the shift first, then the 2 received
        // earlier. After that the terminal is signed out.
        assertEquals(listOf(3.775, 2.0), s.handovers.map { it.amount })
        assertFalse(s.showMyAccount || s.isAuthenticated)
    }

    @Test
    fun cancelledOrdersAndHistoryOpenTheOrdersView() {
        AppHarness.signedIn(rule)
        sell(listOf(tea, cake) to cash, listOf(wrap) to card)
        // The cash bill holds tea and cake at line indexes 0 and 1. Returning one of each returns
        // the whole bill.
        val bill = vm().uiState.value.ordersList.first { it.paymentMode == "Cash" }
        // The whole cash bill is returned (the orders screen's return dialog).
        app { assertEquals(null, returnOrderItems(bill.id, mapOf(0 to 1, 1 to 1), "Wrong order", AppHarness.PIN)) }
        openReports()
        // The returned bill is no sale: the card bill is the only one.
        shows("OMR 3.150", "1 paid orders • 0 pending")
        // Matches the Cancelled tile whose merged text also holds its count of 1. The tile is
        // absent for yesterday.
        rule.onNode(hasText("Cancelled") and hasText("1")).assertExists()
        click("Yesterday")
        rule.onNode(hasText("Cancelled") and hasText("1")).assertDoesNotExist()
        click("Today")
        for (section in listOf("Cancelled", "Orders history")) {
            click(section)
            // The Cancelled and history views replace the overview, so "Gross Sales" disappears
            // until Overview is chosen again.
            assertEquals(0, count("Gross Sales"))
        }
        click("Overview")
        shows("Gross Sales")
    }

    @Test
    fun onlineOrdersGoOutAreDeliveredResetAndDeleted() {
        AppHarness.signedIn(rule)
        app {
            addNewMenuItem(tea)
            saveOffer(Offer("of_box", "Family Box", price = 5.0))
            addDeliveryMan("Rashid", "96890000001")
        }
        val qrId = vm().uiState.value.qrId
        // A customer orders two boxes from the offer's QR page; the order reaches the app through Firebase.
        FirebaseDatabase.getInstance().reference.child("qr").child(qrId).child("requests").child("main").child("r1")
            .setValue(mapOf("type" to "order", "items" to listOf(mapOf("id" to "offer:of_box", "qty" to 2)),
                "note" to "OFFER|Sam|96891234567|Al Khuwair, Villa 7|No onions",
                "createdAt" to System.currentTimeMillis(), "status" to "new"))
        AppHarness.idle(rule)
        openReports()
        rule.onNode(hasText("Online Orders") and hasText("1")).performClick()
        AppHarness.idle(rule)
        // Two boxes at 5.0 each give a total of 10.000.
        rule.onNode(hasText("Customer: Sam", substring = true) and hasText("Total: OMR 10.000", substring = true)).assertExists()

        click("Give to delivery man")
        click("Rashid")
        shows("🛵 Out with Rashid")
        val man = vm().uiState.value.deliveryMen.single()
        // The delivery job's id joins the request id and the delivery man's id.
        assertEquals(listOf("r1_${man.id}" to false), vm().uiState.value.deliveryJobs.map { it.id to it.delivered })
        click("Delivered")
        shows("✅ Delivered by Rashid")
        assertEquals(listOf(true), vm().uiState.value.deliveryJobs.map { it.delivered })
        click("Reset")
        shows("⏳ Not sent yet")
        // Reset clears the courier to an empty id and marks the order as not sent.
        assertEquals("", vm().onlineOrders.value.single().courierId)
        click("Delete")
        shows("No online orders in this period")
        assertTrue(vm().onlineOrders.value.isEmpty())
        // The in-memory list is emptied right away, but the file on disk is rewritten off the main
        // thread, so the test polls it.
        waitFor("the online orders file") { OnlineOrderStore.load().isEmpty() }
    }

    @Test
    fun reportMailRecipientsTestsAndSendLog() {
        AppHarness.signedIn(rule)
        openReports()
        scrollOverviewTo(4)
        rule.onNodeWithText("name@example.com").performTextInput("boss@shop.om")
        click("+ Add")
        click("💾 Save")
        // Save writes the recipients to the settings store, and the view model takes the first one
        // as its main report address.
        assertEquals(listOf("boss@shop.om"), CameraSettingsStore.load().mail.recipients)
        assertEquals("boss@shop.om", vm().uiState.value.mainReportMail)

        // No Telegram yet: the test goes by e-mail through the mail relay.
        val outbox = File(StandIns.dir, "outbox")
        // Snapshot of the outbox before sending, so the single new entry afterwards is the test
        // mail. A missing folder counts as empty.
        val before = outbox.list()?.toSet() ?: emptySet()
        click("Send test e-mail")
        waitFor("the test e-mail") { count("✅ Test e-mail sent to boss@shop.om. Check the inbox (and the spam folder).") > 0 }
        val sent = outbox.listFiles()!!.single { it.name !in before }
        assertTrue(File(sent, "message.eml").readText().contains("To: boss@shop.om"))
        assertTrue(File(sent, "test.txt").readText().contains("Zen Cafe"))

        // Telegram connected in Settings: the test goes there instead.
        val token = StandIns.cli("tg-bot", "Report Bot")
        // A random nine-digit chat id; the upper bound is exclusive.
        val chat = Random.nextLong(100_000_000, 999_999_999).toString()
        StandIns.cli("tg-message", token, chat, "Boss", "/start")
        val cfg = CameraSettingsStore.load()
        // Adding a bot token and chat id to the saved settings makes the test message go through
        // Telegram instead of e-mail.
        CameraSettingsStore.save(cfg.copy(mail = cfg.mail.copy(botToken = token, chatId = chat)))
        // Leaving and reopening Reports makes the screen read the settings again.
        click("Dashboard")
        openReports()
        scrollOverviewTo(4)
        click("Send test via Telegram")
        waitFor("the Telegram test") { count("✅ Test message sent to Telegram (ID $chat).") > 0 }
        // The bot's record file is named by the part of the token before ':'. The last entry in
        // "sent" is the newest message.
        val bot = JSONObject(File(StandIns.dir, "telegram/${token.substringBefore(':')}.json").readText()).getJSONArray("sent")
        assertEquals("✅ Test from your POS (Zen Cafe). Reports will arrive here.", bot.getJSONObject(bot.length() - 1).getString("text"))

        scrollOverviewTo(5)
        // Moves the Compose clock ahead 3,500 ms before the send log is read. The log must count
        // both tests as sent and arrived.
        rule.mainClock.advanceTimeBy(3_500)
        AppHarness.idle(rule)
        shows("2 sent out", "2 arrived", "Test message", "Test e-mail")
    }

    /** The text drawn on the PDF's pages (their content streams are deflated). */
    private fun pdfText(pdf: File): String {
        val bytes = pdf.readBytes()
        // ISO-8859-1 maps each byte to exactly one char, so an index into raw is also a byte
        // offset into bytes for the Inflater.
        val raw = String(bytes, Charsets.ISO_8859_1)
        val text = StringBuilder()
        // Each content stream sits between ">>\nstream\n" and "\nendstream". The loop moves on
        // from the end of each stream until no marker is left.
        var at = raw.indexOf(">>\nstream\n")
        while (at >= 0) {
            val start = at + ">>\nstream\n".length
            val end = raw.indexOf("\nendstream", start)
            val inflater = Inflater().apply { setInput(bytes, start, end - start) }
            val out = ByteArrayOutputStream()
            val buf = ByteArray(8192)
            // Inflates until the stream ends or its input runs out. A stream that is not
            // compressed yields nothing.
            while (!inflater.finished() && !inflater.needsInput()) out.write(buf, 0, inflater.inflate(buf))
            text.append(String(out.toByteArray(), Charsets.ISO_8859_1))
            at = raw.indexOf(">>\nstream\n", end)
        }
        return text.toString()
    }
}
