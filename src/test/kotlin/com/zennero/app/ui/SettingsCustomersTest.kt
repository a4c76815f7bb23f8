/*
 * Tests Settings' plan subscription and data deletion, and the customer ledger panel opened from
 * the bill's customer dialog, by driving MainActivity under Robolectric. Tests set up state either
 * through the UI or by calling the view model on the UI thread, then check uiState, the local
 * config, the Firebase database or the intents the app starts. The tap helper checks on each call
 * whether a dialog is open and, if so, searches only inside dialogs, so the same labels on the
 * dashboard behind are ignored. Plan data is written into the Firebase database before sign-in so
 * the subscription screen has packages to list.
 */
package com.zennero.app.ui

import android.content.Intent
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import com.google.firebase.database.FirebaseDatabase
import com.zennero.app.MainActivity
import com.zennero.app.data.LocalStore
import com.zennero.app.model.NavTab
import com.zennero.app.model.PaymentMode
import java.io.File
import java.net.URLDecoder
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog

/**
 * Jobs G31-G33 through MainActivity: Subscription & Plans and Delete Data in Settings, and the
 * customers panel opened from the bill's customer dialog.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1280dp-h800dp-xlarge-land")
class SettingsCustomersTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    /**
     * A getter, so each use fetches the view model from the activity that is running rather than
     * one captured when the test object was built.
     */
    private val vm get() = AppHarness.viewModel(rule)

    /** Taps [text]; while the customers panel is open, only inside the dialogs (the dashboard stays behind). */
    private fun tap(text: String, substring: Boolean = false) {
        // Checked on every call, because dialogs open and close between taps.
        val inDialog = rule.onAllNodes(isDialog()).fetchSemanticsNodes().isNotEmpty()
        // With no dialog open, the third matcher repeats hasClickAction and so adds no filter;
        // onFirst takes the first match when a label appears more than once.
        val node = rule.onAllNodes(hasText(text, substring) and hasClickAction() and (if (inDialog) hasAnyAncestor(isDialog()) else hasClickAction())).onFirst()
        // Scrolling fails for a node with no scrollable parent, so that error is ignored and the
        // click is still attempted.
        runCatching { node.performScrollTo() }
        node.performClick()
        AppHarness.idle(rule)
    }

    /**
     * The first editable node whose text includes the label; unlike the cash tests, the search is
     * not limited to dialogs.
     */
    private fun field(label: String) = rule.onAllNodes(hasSetTextAction() and hasText(label)).onFirst()

    /** Dashboard → "Add customer" (the bill's customer dialog) → "Customers & accounts". */
    private fun openCustomers() {
        tap("Add customer")
        tap("Customers & accounts")
        rule.onNodeWithText("Customers & Contacts").assertExists()
    }

    /** Settings tab, then the section chip [name] (scrolled into the chip row first). */
    private fun openSection(name: String) {
        rule.onAllNodesWithText("Settings").onFirst().performClick()
        AppHarness.idle(rule)
        // The chip row is the first horizontally scrollable list that can scroll to an index; the
        // test scrolls to the chip first because a chip off screen may not be composed, and tap
        // could not find it.
        rule.onAllNodes(hasScrollToIndexAction() and SemanticsMatcher.keyIsDefined(SemanticsProperties.HorizontalScrollAxisRange)).onFirst().performScrollToNode(hasText(name))
        tap(name)
    }

    /** The edit icon of the ledger row showing [amount] (the icon has no label: found by its row's height). */
    private fun editIconOf(amount: String) {
        // The bounds of the amount text give the vertical band in which to look for the icon.
        val row = rule.onAllNodes(hasText(amount)).onFirst().fetchSemanticsNode().boundsInRoot
        // The icon is the first clickable dialog node without text whose centre lies in that band;
        // if none matches, first throws and the test fails here.
        val icon = rule.onAllNodes(hasClickAction() and hasAnyAncestor(isDialog())).fetchSemanticsNodes()
            .first { it.config.getOrNull(SemanticsProperties.Text) == null && it.boundsInRoot.center.y in row.top..row.bottom }
        // The click targets the node by its semantics id, since the icon has no text or
        // description to match on.
        rule.onNode(SemanticsMatcher("node ${icon.id}") { it.id == icon.id }).performClick()
        AppHarness.idle(rule)
    }

    /**
     * single fails the test if no customer, or more than one, has the phone.
     */
    private fun customer(phone: String) = vm.uiState.value.customers.single { it.phone == phone }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun g31_subscriptionListsThePlansAndWritesThePayRequest() {
        // Writes two packages and one payment method under platform: the monthly package has
        // features split by a newline, shown as bullets, and the yearly one is marked popular,
        // shown with a star.
        FirebaseDatabase.getInstance().reference.child("platform").updateChildren(mapOf(
            "packages" to mapOf(
                "p_month" to mapOf("name" to "Monthly", "price" to 12.5, "currency" to "OMR", "length" to 1, "unit" to "months", "order" to 1,
                    "features" to "All tills\nCloud backup"),
                "p_year" to mapOf("name" to "Yearly", "price" to 120, "currency" to "OMR", "length" to 12, "unit" to "months", "order" to 2, "popular" to true)
            ),
            "paymentMethods" to mapOf("m_bank" to mapOf("name" to "Bank Muscat", "type" to "bank", "iban" to "OM12BMUS000123", "order" to 1))
        ))
        AppHarness.signedIn(rule)
        openSection("Subscription & Plans")
        // Waits until both written packages have loaded into the UI state before checking the
        // screen.
        SettingsUi.await(rule) { vm.uiState.value.planPackages.size == 2 }
        rule.onNodeWithText("Current plan: trial", substring = true).assertExists()
        // The price 12.5 is shown with three decimals.
        rule.onNodeWithText("📦 Monthly · 12.500 OMR", substring = true).assertExists()
        rule.onNodeWithText("• Cloud backup").assertExists()
        rule.onNodeWithText("★ Yearly", substring = true).assertExists()
        AppHarness.screenshot(rule, "settings-subscription.png")

        tap("Choose a plan and pay")
        rule.onNodeWithText("Yearly  ★ Popular").performClick()
        rule.onNodeWithText("Bank Muscat").performClick()
        field("Payment reference").performTextInput("TX-2024")
        tap("Send Payment Request")
        SettingsUi.await(rule) { vm.uiState.value.payRequestMessage != null }

        val email = vm.uiState.value.savedEmail
        @Suppress("UNCHECKED_CAST")
        val sent = FirebaseDatabase.getInstance().reference.child("payRequests/${email.replace(".", "_")}").get().result.value as Map<String, Map<String, Any>>
        val request = sent.values.single()
        assertEquals("Yearly", request["packageName"])
        assertEquals("Bank Muscat", request["methodName"])
        assertEquals("TX-2024", request["reference"])
        assertEquals("pending", request["status"])
        // The licence stays as it was: a request extends nothing by itself.
        assertEquals("trial", vm.uiState.value.licensePlan)
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun g32_deleteDataRefusesAWrongMasterPin() {
        AppHarness.signedIn(rule)
        // Adds one customer so there is data that the refused delete must leave in place.
        rule.runOnUiThread { vm.addCustomer("Salim", "96891234567", false) }
        openSection("Delete Data")
        // The third tick box: Customers.
        rule.onAllNodes(isToggleable())[2].performClick()
        AppHarness.idle(rule)
        // The app rejects this PIN as the master PIN, so the flow reaches the refusal message.
        field("Master PIN").performTextInput("1234")
        tap("Delete selected (1)")
        rule.onNodeWithText("Delete the chosen data?").assertExists()
        tap("Delete")

        rule.onNodeWithText("❌ Wrong master PIN.").assertExists()
        AppHarness.screenshot(rule, "settings-delete-data.png")
        // The customer list is unchanged, and the dataResetSeen entry is never written to the
        // config.
        assertEquals(listOf("Salim"), vm.uiState.value.customers.map { it.name })
        assertNull(LocalStore.loadConfig()["dataResetSeen"])
    }

    @Test
    fun g33_customersAreAddedFoundEditedImportedAndDeleted() {
        AppHarness.signedIn(rule)
        openCustomers()
        tap("New customer")
        field("Name").performTextInput("Salim")
        field("Phone").performTextInput("96891234567")
        tap("Save customer")
        // A second customer is added directly, so the search below has one name to leave out.
        rule.runOnUiThread { vm.addCustomer("Aisha", "96899887766", false) }
        AppHarness.idle(rule)

        // Searching on the start of the first name hides the other customer.
        field("Search name or phone").performTextInput("Sal")
        AppHarness.idle(rule)
        rule.onNodeWithText("Aisha").assertDoesNotExist()
        tap("Salim")
        // The edit action is an icon, found by its content description.
        rule.onNode(hasContentDescription("Edit") and hasClickAction()).performClick()
        AppHarness.idle(rule)
        // Replacement rather than input, because the field already holds the current name.
        field("Name").performTextReplacement("Salim Al Harthy")
        field("Note (optional)").performTextInput("Pays on Thursdays")
        tap("Save details")
        assertEquals("Salim Al Harthy", customer("96891234567").name)
        assertEquals("Pays on Thursdays", customer("96891234567").note)

        // Import: one new contact, one rename by matching phone, one without a valid number.
        val csv = File.createTempFile("contacts", ".csv").apply {
            // Three rows: one new number, one whose digits match an existing customer's number so
            // that customer is renamed, and one number too short to be valid.
            writeText("Name,Mobile\nHamed,96870001122\nAisha Said,+968 9988 7766\nNo Number,12\n")
        }
        tap("Import CSV")
        SettingsUi.pick(rule, csv)
        // The summary counts the three rows: added 1, updated 1, skipped 1.
        rule.onNodeWithText("Added 1 • Updated 1 • Skipped 1").assertExists()
        assertEquals("Aisha Said", customer("96899887766").name)
        assertEquals("Hamed", customer("96870001122").name)

        rule.onNode(hasContentDescription("Delete customer")).performClick()
        AppHarness.idle(rule)
        rule.onNodeWithText("Delete Salim Al Harthy?").assertExists()
        tap("Delete")
        assertEquals(setOf("Aisha Said", "Hamed"), vm.uiState.value.customers.map { it.name }.toSet())
        // The deletion is also saved: the stored customers entry no longer contains the name.
        assertFalse(LocalStore.loadConfig().getValue("customers").contains("Salim"))
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun g33_ledgerTakesDuesAndPaymentsAndGoesToWhatsApp() {
        AppHarness.signedIn(rule)
        rule.runOnUiThread { vm.addCustomer("Salim", "96891234567", false) }
        openCustomers()
        tap("Salim")

        tap("Due")
        field("Amount (OMR)").performTextInput("10")
        field("Note (optional)").performTextInput("Catering")
        // A due raises the balance, so 10.000 is now owed.
        tap("Add to account")
        tap("Pay")
        // The payment dialog starts on the full balance.
        field("Amount (OMR)").assertExists().performTextReplacement("4")
        tap(PaymentMode.CASH.label)
        tap("Save payment")
        val c = customer("96891234567")
        // Entries keep the order in which they were added; 10.000 due minus 4.000 paid leaves
        // 6.000.
        assertEquals(listOf("due" to 10.0, "paid" to 4.0), c.entries.map { it.kind to it.amount })
        assertEquals(6.0, c.balance, 1e-9)
        assertEquals("Cash", c.entries.last().method)
        rule.onNodeWithText("Catering").assertExists()
        rule.onNodeWithText("− OMR 4.000").assertExists()
        rule.onNodeWithText("Still to pay").assertExists()

        // The due is corrected through its edit icon: the balance follows.
        editIconOf("+ OMR 10.000")
        rule.onNodeWithText("Edit due").assertExists()
        field("Amount (OMR)").performTextReplacement("8")
        tap("Save")
        // 8.000 due minus 4.000 paid leaves 4.000.
        assertEquals(4.0, customer("96891234567").balance, 1e-9)
        rule.onNodeWithText("Balance now OMR 4.000").assertExists()
        // The screenshot is taken from the window of the last dialog still showing, because the
        // ledger panel is a dialog over the activity.
        AppHarness.screenshot(rule, "customers-ledger.png", ShadowDialog.getShownDialogs().last { it.isShowing }.window!!)

        tap("Statement")
        // The statement goes out as a VIEW intent on a wa.me link carrying the number and the
        // URL-encoded text.
        val wa = AppHarness.nextStarted(rule)!!
        assertEquals(Intent.ACTION_VIEW, wa.action)
        assertTrue(wa.dataString!!.startsWith("https://wa.me/96891234567?text="))
        // The text is decoded before it is checked; it lists the corrected 8.000 due, not the
        // first 10.000.
        val text = URLDecoder.decode(wa.dataString!!.substringAfter("text="), "UTF-8")
        assertTrue(text, text.contains("Account of Salim"))
        assertTrue(text, text.contains("Catering  +OMR 8.000"))
        assertTrue(text, text.contains("Paid (Cash)  -OMR 4.000"))
        assertTrue(text, text.contains("*Still to pay: OMR 4.000*"))
    }

    @Test
    fun g33_customerIsCalledAndTakenToANewOrder() {
        AppHarness.signedIn(rule)
        // The phone is stored with spaces and a plus sign; the dial URI below has the spaces
        // removed.
        rule.runOnUiThread { vm.addCustomer("Salim", "+968 9123 4567", false) }
        openCustomers()
        tap("Salim")
        tap("Call")
        assertEquals("tel:+96891234567", AppHarness.nextStarted(rule)!!.dataString)

        tap("Use for bill")
        // Choosing the customer for the bill closes the panel and returns to the dashboard with
        // that customer selected.
        rule.onNodeWithText("Customers & Contacts").assertDoesNotExist()
        val s = vm.uiState.value
        assertEquals(customer("+968 9123 4567").id, s.selectedCustomerId)
        assertEquals(NavTab.DASHBOARD, s.activeTab)
        rule.onNodeWithText("Salim").assertExists()       // on the bill's customer bar
    }

    /** Ledger rules behind the panel: what is refused, how corrections and imports count. */
    @Test
    fun ledgerRules_refusalsCorrectionsCashAndImportCounts() {
        AppHarness.signedIn(rule)
        // Read before the ledger calls, so the difference counts only the payments made below.
        val cashBefore = vm.uiState.value.totalCashCollected
        rule.runOnUiThread {
            vm.addCustomer("Salim", "96891234567", false)
            val id = customer("96891234567").id
            // A zero due and a negative payment are refused and add no entry; a due with a blank
            // note is saved with the note "Old due".
            vm.addCustomerDue(id, 0.0, "nothing")
            vm.receiveCustomerPayment(id, -1.0, PaymentMode.CASH.label, "")
            vm.addCustomerDue(id, 5.0, "  ")
            // Balance: 5.000 due − 7.000 card − 1.000 cash = −3.000, in the customer's favour.
            vm.receiveCustomerPayment(id, 7.0, PaymentMode.CARD.label, "advance")
            vm.receiveCustomerPayment(id, 1.0, PaymentMode.CASH.label, "")
        }
        var c = customer("96891234567")
        assertEquals(listOf("due" to "Old due", "paid" to "advance", "paid" to ""), c.entries.map { it.kind to it.note })
        assertEquals(-3.0, c.balance, 1e-9)
        // Only the cash payment goes into the drawer.
        assertEquals(cashBefore + 1.0, vm.uiState.value.totalCashCollected, 1e-9)

        val card = c.entries[1]
        rule.runOnUiThread {
            // The zero amount is refused, so that edit changes nothing; the second edit sets 3.000
            // and trims the note, giving 5 − 3 − 1 = 1.
            vm.editCustomerEntry(c.id, card.id, 0.0, "ignored")
            vm.editCustomerEntry(c.id, card.id, 3.0, " corrected ")
        }
        c = customer("96891234567")
        // copy keeps every other field, so the edit must leave the entry's id, kind and method as
        // they were.
        assertEquals(card.copy(amount = 3.0, note = "corrected"), c.entries[1])
        assertEquals(1.0, c.balance, 1e-9)
        // Removing the 1.000 cash payment at index 2 raises the balance to 5 − 3 = 2.
        rule.runOnUiThread { vm.deleteCustomerEntry(c.id, c.entries[2].id) }
        assertEquals(2.0, customer("96891234567").balance, 1e-9)
        // A number too short to be valid returns this error message instead of null.
        assertEquals("Please enter a valid WhatsApp number.", vm.updateCustomer(c.id, "Salim", "+968 12"))

        // A short number is skipped; a number repeated in the same file renames the one just added.
        var counts: Triple<Int, Int, Int>? = null
        rule.runOnUiThread {
            // The first pair is skipped for its short number and the second is added; the third
            // has the same digits, so it renames the one just added; the pair with a blank name is
            // skipped even though its number exists.
            counts = vm.importCustomers(listOf("Short" to "12345", "Badr" to "96811112222", "Badr Said" to "+968 1111 2222", "" to "96891234567"))
        }
        // The triple reads added, updated, skipped, giving 1, 1 and 2.
        assertEquals(Triple(1, 1, 2), counts)
        assertEquals("Badr Said", customer("96811112222").name)
    }
}
