/*
 * Exercises the store-level settings sections (invoice designs, branches, staff, drivers,
 * security, backup and notices) through MainActivity, and checks each change in the saved config
 * that SettingsUi.config returns. open signs in, opens Settings and scrolls the chip row to the
 * wanted section. Dialog fields are then reached through inDialog, so a label that also appears on
 * the page behind is ignored. Where a rule or a return value is being checked rather than a
 * screen, tests call the view model directly on the UI thread (saveStaff, saveBranch,
 * enterBranch). Values that travel over the network (a branch bill, a terminal user, the backup, a
 * notice) are read back from files under StandIns.dir or from Firebase.
 */
package com.zennero.app.ui

import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.assert
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.isOff
import androidx.compose.ui.test.isOn
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import com.google.firebase.database.FirebaseDatabase
import com.zennero.app.MainActivity
import com.zennero.app.data.Branch
import com.zennero.app.data.BranchCodec
import com.zennero.app.data.BranchLogos
import com.zennero.app.data.DeliveryManCodec
import com.zennero.app.data.ServerBackup
import com.zennero.app.data.PlatformHooks
import com.zennero.app.data.StaffCodec
import com.zennero.app.data.StaffMember
import com.zennero.app.data.StaffRole
import com.zennero.app.data.StandIns
import com.zennero.app.data.TerminalDevice
import com.zennero.app.data.TerminalSettingsStore
import com.zennero.app.model.InvoiceDesignCodec
import com.zennero.app.model.OrderRecord
import java.io.File
import kotlin.random.Random
import org.json.JSONObject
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

/** Settings sections of the store: invoice designs, branches, users, drivers, security, backup, notices. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1280dp-h800dp-xlarge-land")
class SettingsStoreTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    /** Signs in and opens the section whose chip is [chip] (scrolled into the chip row first). */
    private fun open(chip: String): String {
        // Returns the signed-in store's e-mail, so tests can build server paths from it.
        val email = AppHarness.signedIn(rule)
        rule.onAllNodesWithText("Settings").onFirst().performClick()
        AppHarness.idle(rule)
        // The first scrollable node is taken to be the chip row; scrolling to the chip composes it
        // even if it lay past the visible edge.
        rule.onAllNodes(hasScrollToIndexAction()).onFirst().performScrollToNode(hasText(chip))
        rule.onNodeWithText(chip).performClick()
        AppHarness.idle(rule)
        return email
    }

    /**
     * Matches only nodes inside a dialog, so the same label on the page behind is not picked; the
     * match must be unique, or the interaction fails.
     */
    private fun inDialog(label: String): SemanticsNodeInteraction = rule.onNode(hasText(label) and hasAnyAncestor(isDialog()))

    private fun type(label: String, value: String) {
        // Replaces the whole text, then idles so that the dialog's state holds the new value
        // before the next step.
        inDialog(label).performTextReplacement(value)
        AppHarness.idle(rule)
    }

    private fun tap(label: String) {
        inDialog(label).performClick()
        AppHarness.idle(rule)
    }

    /** Presses the button (not a label) showing [text], without waiting for the snackbar. */
    private fun press(text: String) {
        // hasClickAction leaves out non-clickable text showing the same words.
        rule.onNode(hasText(text) and hasClickAction()).performClick()
        AppHarness.idle(rule)
    }

    private fun config() = SettingsUi.config()

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun invoiceDesignsAreChosenCopiedEditedAndDeleted() {
        open("Invoice Design")
        SettingsUi.click(rule, "Modern")
        // Choosing a built-in design stores its id at once, without a save button.
        assertEquals("modern", config()["invoiceDesignId"])

        SettingsUi.click(rule, "Customize this design")
        type("Design name", "Our Modern")
        // Toggles the logo switch inside the editor, so the copy of Modern is saved with showLogo
        // false.
        rule.onNode(isToggleable() and hasText("Logo") and hasAnyAncestor(isDialog())).performClick()
        AppHarness.screenshot(rule, "settings-design-editor.png")
        tap("Save design")
        // single: customizing made exactly one custom design, which keeps Modern's "dashed" rule
        // and becomes the chosen design.
        val copy = InvoiceDesignCodec.decode(config()["invoiceDesigns"]).single()
        assertEquals(listOf<Any>("Our Modern", false, "dashed"), listOf(copy.name, copy.showLogo, copy.rule))
        assertEquals(copy.id, config()["invoiceDesignId"])

        SettingsUi.click(rule, "Edit design")
        type("Design name", "Our Look")
        tap("Save design")
        // Editing keeps the same id and changes only the name; there is still exactly one design.
        assertEquals(listOf(copy.id to "Our Look"), InvoiceDesignCodec.decode(config()["invoiceDesigns"]).map { it.id to it.name })

        SettingsUi.click(rule, "New design")
        tap("Save design")
        // A new design goes after the existing ones, so last is the new one, with the defaults "My
        // design", logo on and a "thick" rule.
        val fresh = InvoiceDesignCodec.decode(config()["invoiceDesigns"]).last()
        assertEquals(listOf<Any>("My design", true, "thick"), listOf(fresh.name, fresh.showLogo, fresh.rule))
        assertEquals(fresh.id, config()["invoiceDesignId"])
        AppHarness.screenshot(rule, "settings-designs.png")

        // Delete acts on the chosen design, which is the new one; once it is gone the choice falls
        // back to "classic", and "Our Look" is the only design left.
        SettingsUi.click(rule, "Delete")
        tap("Delete design")
        assertEquals(listOf("Our Look"), InvoiceDesignCodec.decode(config()["invoiceDesigns"]).map { it.name })
        assertEquals("classic", config()["invoiceDesignId"])
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun branchIsAddedWithItsLogoShownWithSalesEditedAndDeleted() {
        val email = open("Branches")
        SettingsUi.click(rule, "Add Branch")
        // Login ID is typed as "seeb 01" but saved as "seeb01", so the space is dropped.
        for ((label, value) in listOf("Branch name *" to "Seeb", "Arabic name (optional)" to "السيب",
                "Branch phone (optional)" to "+968 2444 5555", "Branch address (optional)" to "Seeb souq",
                "Login ID *" to "seeb 01", "Password *" to "pass99", "Owner PIN (4 digits) *" to "5678")) type(label, value)
        tap("Upload logo")
        // 150,001 bytes is one byte over the limit, so the dialog shows the too-large message
        // instead of taking the logo.
        SettingsUi.pick(rule, File.createTempFile("big", ".png").apply { writeBytes(ByteArray(150_001)) })
        inDialog("Logo is too large (max 150 KB).").assertExists()
        // Exactly 150,000 bytes is accepted; the repeating 0 to 250 pattern makes any lost, added
        // or shifted byte fail the comparison below.
        val logo = ByteArray(150_000) { (it % 251).toByte() }
        tap("Upload logo")
        SettingsUi.pick(rule, File.createTempFile("logo", ".png").apply { writeBytes(logo) })
        // The button label changes to "Change logo" once a logo is held.
        inDialog("Change logo").assertExists()
        tap("Save Branch")

        val saved = BranchCodec.decode(config()["branches"]).single()
        assertEquals(listOf("Seeb", "السيب", "+968 2444 5555", "Seeb souq", "seeb01", "pass99", "5678"),
            listOf(saved.name, saved.nameAr, saved.phone, saved.address, saved.loginId, saved.password, saved.pin))
        // The logo is kept as hex text, and hexToBytes must give back exactly the picked bytes.
        assertTrue(BranchLogos.hexToBytes(saved.logoHex).contentEquals(logo))

        // A paid bill of the branch reaches the server from the branch's device; the card counts it.
        val bill = OrderRecord(id = "#SEEB-1", source = "POS", itemsSummary = "1x Tea",
            totalAmount = "OMR 2.500", paymentMode = "Cash", isPaid = true, statusText = "Paid", timeAgo = "09:00",
            createdAt = System.currentTimeMillis(), branchId = saved.id, branchName = "Seeb")
        // StandIns.await turns the callback into a Boolean; true means the server took the bill.
        assertTrue(StandIns.await { done -> ServerBackup.sendOrdersNow(email, "token", "branch", listOf(bill)) { done(it) } })
        // The card must show 1 order and OMR 2.500, the bill's total, and 0 users because no staff
        // member is added here.
        SettingsUi.await(rule) { rule.onAllNodesWithText("0 users • 1 orders • OMR 2.500 sales").fetchSemanticsNodes().isNotEmpty() }
        AppHarness.screenshot(rule, "settings-branches.png")

        // The card's edit and delete buttons.
        val actions = rule.onAllNodes(hasClickAction() and hasAnySibling(hasText("Login ID: seeb01")))
        actions[0].performClick()
        AppHarness.idle(rule)
        type("Branch name *", "Seeb Mall")
        tap("Save Branch")
        val edited = BranchCodec.decode(config()["branches"]).single()
        assertEquals(listOf(saved.id, "Seeb Mall"), listOf(edited.id, edited.name))
        // Editing the name keeps both the branch id and the stored logo.
        assertEquals(saved.logoHex, edited.logoHex)

        // Lets the save snackbar time out so it does not cover the delete button.
        SettingsUi.clearSnackbar(rule)
        actions[1].performClick()
        AppHarness.idle(rule)
        // The delete takes effect without a confirmation step.
        assertEquals(emptyList<Branch>(), BranchCodec.decode(config()["branches"]))
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun userIsAddedAndPushedToTheTerminalThenEditedAndDeleted() {
        open("User Management")
        val hik = StandIns.config.getJSONObject("hikvision")
        // A Hikvision terminal with the credentials from StandIns.config is saved first, and
        // reloadHrTerminals makes the view model see it.
        TerminalSettingsStore.save(listOf(TerminalDevice("gate", "Gate", "127.0.0.1", 80, hik.getString("user"), hik.getString("password"), "")))
        AppHarness.viewModel(rule).reloadHrTerminals()
        // The test turns desktop mode on for the push, and the finally block puts it back so that
        // later code does not stay in desktop mode even when a step fails.
        PlatformHooks.isDesktop = true
        // Six digits, within the field's nine-digit limit, and random so that a user left in the
        // terminal file from an earlier run does not match.
        val no = Random.nextInt(100_000, 999_999).toString()
        try {
            SettingsUi.click(rule, "Add Staff")
            for ((label, value) in listOf("Name" to "Sara", "Phone" to "+968 9123 0000", "PIN (4 digits)" to "4455",
                    "Fingerprint / face terminal no. (optional, up to 9 digits)" to no)) type(label, value)
            tap("Cashier")
            tap("Send name and number to the fingerprint machine automatically (then take the finger / face on the machine)")
            AppHarness.screenshot(rule, "settings-user-dialog.png")
            tap("Save User")
            // Waits for the status line that names the person, the number and the terminal "Gate".
            SettingsUi.await(rule) { rule.onAllNodesWithText("Sara (No. $no) → Gate: done").fetchSemanticsNodes().isNotEmpty() }
        } finally {
            PlatformHooks.isDesktop = false
        }
        val sara = StaffCodec.decode(config()["staff"]).single()
        assertEquals(listOf<Any>("Sara", "+968 9123 0000", "4455", StaffRole.CASHIER, no),
            listOf(sara.name, sara.phone, sara.pin, sara.role, sara.terminalNo))
        // The terminal file keeps its users keyed by terminal number, with the name stored under
        // that key.
        val users = JSONObject(File(StandIns.dir, "terminals/hikvision.json").readText()).getJSONObject("users")
        assertEquals("Sara", users.getJSONObject(no).getString("name"))
        AppHarness.screenshot(rule, "settings-users.png")

        SettingsUi.clearSnackbar(rule)
        rule.onNodeWithContentDescription("Edit Sara").performClick()
        AppHarness.idle(rule)
        // Picking another role in the edit dialog and saving replaces the role of the one stored
        // member.
        tap("Manager")
        tap("Save User")
        assertEquals(StaffRole.MANAGER, StaffCodec.decode(config()["staff"]).single().role)

        SettingsUi.clearSnackbar(rule)
        rule.onNodeWithContentDescription("Delete Sara").performClick()
        AppHarness.idle(rule)
        assertEquals(emptyList<StaffMember>(), StaffCodec.decode(config()["staff"]))
    }

    @Test
    fun aBranchDeviceChoosesItsOwnInvoiceDesign() {
        val email = AppHarness.signedIn(rule)
        val vm = AppHarness.viewModel(rule)
        rule.runOnUiThread {
            // saveBranch returns null when the branch is accepted.
            assertNull(vm.saveBranch(Branch("b_seeb", "Seeb", "seeb01", "pass99", "5678")))
            // Switches the device to that branch, given the store e-mail, branch id, name and PIN,
            // and the login id.
            vm.enterBranch(mapOf("storeEmail" to email, "branchId" to "b_seeb", "branchName" to "Seeb", "pin" to "5678"), "seeb01")
        }
        AppHarness.idle(rule)
        rule.onAllNodesWithText("Settings").onFirst().performClick()
        AppHarness.idle(rule)
        rule.onAllNodes(hasScrollToIndexAction()).onFirst().performScrollToNode(hasText("Invoice Design"))
        rule.onNodeWithText("Invoice Design").performClick()
        AppHarness.idle(rule)
        SettingsUi.click(rule, "Elegant")
        // The store's own design stays as it was.
        assertEquals("elegant", BranchCodec.decode(config()["branches"]).single().invoiceDesignId)
        assertEquals("classic", vm.uiState.value.invoiceDesignId)
    }

    @Test
    fun staffPinMustBeFreeOfTheOwnerBranchesAndOtherUsers() {
        AppHarness.signedIn(rule)
        val vm = AppHarness.viewModel(rule)
        // Runs saveStaff on the UI thread and hands back its result: null when the member is
        // saved, otherwise the error text.
        fun save(m: StaffMember): String? { var r: String? = null; rule.runOnUiThread { r = vm.saveStaff(m) }; return r }
        val ali = StaffMember("s1", "Ali", "99112233", StaffRole.WAITER, AppHarness.PIN)
        // AppHarness.PIN is the owner's PIN, so it is refused.
        assertEquals("This PIN is used by the store owner. Choose another.", save(ali))
        assertNull(save(ali.copy(pin = "2222")))
        val badr = StaffMember("s2", "Badr", "99112244", StaffRole.CASHIER, "2222")
        // Badr's 2222 is the PIN that Ali saved on the line above.
        assertEquals("This PIN is already used by another user.", save(badr))
        // Saving a member again with his own PIN is no clash.
        assertNull(save(ali.copy(pin = "2222", name = "Ali Said")))
        // Starts as "unset", so assertNull fails if the block never wrote its result.
        var branchError: String? = "unset"
        rule.runOnUiThread { branchError = vm.saveBranch(Branch("b1", "Seeb", "seeb01", "pass99", "3333")) }
        assertNull(branchError)
        // A branch PIN is refused with the same owner message, so the text does not tell the two
        // cases apart.
        assertEquals("This PIN is used by the store owner. Choose another.", save(badr.copy(pin = "3333")))
        assertNull(save(badr.copy(pin = "4444")))
        // Members keep their save order, and Ali's second save replaced his record instead of
        // adding another.
        assertEquals(listOf("Ali Said" to "2222", "Badr" to "4444"), StaffCodec.decode(config()["staff"]).map { it.name to it.pin })
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun driverIsAddedGivenAnOrderPaidAndRemoved() {
        open("Driver Management")
        // The currency symbol is read from state, so the labels match whatever currency the store
        // uses.
        val cur = AppHarness.viewModel(rule).uiState.value.currencySymbol
        // The driver card's fee field (the add form's comes after it).
        fun feeField() = rule.onAllNodes(hasText("Fee per delivery ($cur)")).onFirst()
        SettingsUi.field(rule, "Full name").performTextReplacement("Hamed")
        SettingsUi.field(rule, "Phone (with country code)").performTextReplacement("+968 9555 1234")
        SettingsUi.field(rule, "Fee per delivery ($cur)").performTextReplacement("0.500")
        SettingsUi.click(rule, "Add")
        val man = DeliveryManCodec.decode(config()["deliveryMen"]).single()
        assertEquals(listOf<Any>("Hamed", "+968 9555 1234", 0.5), listOf(man.name, man.phone, man.fee))

        // A change to the card's fee field is saved at once, without a button.
        feeField().performTextReplacement("0.750")
        AppHarness.idle(rule)
        assertEquals(0.75, DeliveryManCodec.decode(config()["deliveryMen"]).single().fee, 0.0)
        // Typed a key at a time, each step that reads as a number is saved and the field keeps the text.
        feeField().performTextClearance()
        "1.25".forEach { feeField().performTextInput(it.toString()); AppHarness.idle(rule) }
        assertEquals(1.25, DeliveryManCodec.decode(config()["deliveryMen"]).single().fee, 0.0)
        // Set back to 0.750, so the pay button below reads "Pay <currency> 0.750".
        feeField().performTextReplacement("0.750")
        AppHarness.idle(rule)

        // The button shows the order count, which is 0 before any order exists.
        SettingsUi.click(rule, "Show orders (0)")
        SettingsUi.field(rule, "Order amount ($cur)").performTextReplacement("3.2")
        SettingsUi.field(rule, "Customer").performTextReplacement("Noor")
        SettingsUi.click(rule, "Add order")
        press("Delivered")
        // Pays the driver his 0.750 fee for the delivered order.
        press("Pay $cur 0.750")
        val job = DeliveryManCodec.decodeJobs(config()["deliveryJobs"]).single()
        // The job is tied to the driver's id and records the amount, the customer, delivery and
        // payment.
        assertEquals(listOf<Any>(man.id, "Noor", 3.2, true, true), listOf(job.manId, job.customerName, job.amount, job.delivered, job.paid))

        SettingsUi.click(rule, "Remove")
        assertTrue(DeliveryManCodec.decode(config()["deliveryMen"]).isEmpty())
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun securityOptionsAreSwitchedAndWhatsappBillSaved() {
        open("Security & System")
        // isOn first proves that the default is on.
        val discountPin = rule.onNode(isToggleable() and hasText("Manager PIN for discounts"))
        discountPin.assert(isOn())
        discountPin.performClick()
        discountPin.assert(isOff())
        val voidApproval = rule.onNode(isToggleable() and hasText("Manager approval to void"))
        // A single click leaves it off, so this option also starts on.
        voidApproval.performClick()
        voidApproval.assert(isOff())

        rule.onNode(isToggleable() and hasText("WhatsApp bill sharing")).performClick()
        AppHarness.idle(rule)
        // The WhatsApp switch writes to the config at once.
        assertEquals("true", config()["whatsappBill"])
        SettingsUi.field(rule, "Default number prefix (e.g. +6, +60, +65)").performScrollTo().performTextReplacement("+968")
        SettingsUi.click(rule, "Send automatically")
        AppHarness.screenshot(rule, "settings-security.png")
        // The "+" is dropped on save, so "+968" is stored as "968".
        assertEquals("968", config()["whatsappCountryCode"])
        // Sending automatically is on until switched off.
        assertEquals("false", config()["autoSendPurchasePdf"])
    }

    @Test
    fun backupIsKeptByTheServerAndRestored() {
        val email = open("Security & System")
        val vm = AppHarness.viewModel(rule)
        val ali = StaffMember("s_ali", "Ali", "99112233", StaffRole.WAITER, "2468")
        rule.runOnUiThread { assertNull(vm.saveStaff(ali)) }
        SettingsUi.click(rule, "Backup Now")
        // Waits on the view model's message rather than on text on the screen.
        SettingsUi.await(rule) { vm.uiState.value.serverBackupMessage == "✅ Backup saved on the server." }
        val held = JSONObject(File(StandIns.dir, "backup/${email.replace(".", "_")}.json").readText())
        assertEquals(listOf(ali), StaffCodec.decode(held.getJSONObject("settings").getString("staff")))
        // The backup's catalog holds as many tables as the app state does, so the table list is
        // backed up along with the settings.
        assertEquals(vm.uiState.value.tables.size, held.getJSONObject("catalog").getJSONArray("tables").length())

        // The user is lost on this device, then restored from the server.
        rule.runOnUiThread { vm.deleteStaff(ali.id) }
        AppHarness.idle(rule)
        assertEquals(emptyList<StaffMember>(), StaffCodec.decode(config()["staff"]))
        SettingsUi.click(rule, "Restore From Server")
        // Restore asks for confirmation, and Replace puts the server copy in place of the local
        // data.
        tap("Replace")
        SettingsUi.await(rule) { vm.uiState.value.serverBackupMessage?.startsWith("✅ Restored") == true }
        // Ali is back in both the view model's state and the stored config.
        assertEquals(listOf(ali), vm.uiState.value.staffMembers)
        assertEquals(listOf(ali), StaffCodec.decode(config()["staff"]))
    }

    @Test
    fun noticeReachesTheOwnersInbox() {
        val email = open("Security & System")
        SettingsUi.click(rule, "Write notice")
        type("Notice", "The fridge needs a repair")
        tap("Send")
        // Once the notice is sent its text is gone from the screen, so the dialog has closed.
        rule.onNodeWithText("The fridge needs a repair").assertDoesNotExist()
        var notices: Any? = null
        // Reads the store's notices straight from Firebase, under the same dot-to-underscore key
        // that the backup uses.
        FirebaseDatabase.getInstance().reference.child("stores/${email.replace(".", "_")}/notices").get()
            .addOnCompleteListener { notices = it.result?.value }
        SettingsUi.await(rule) { notices != null }
        @Suppress("UNCHECKED_CAST")
        val notice = (notices as Map<String, Map<String, Any?>>).values.single()
        // Sent from the main store, the notice carries the branch name "Main" and starts unread.
        assertEquals(listOf<Any?>("The fridge needs a repair", "Main", false), listOf(notice["text"], notice["branchName"], notice["read"]))
        assertFalse(rule.onAllNodes(isDialog()).fetchSemanticsNodes().isNotEmpty())
    }
}
