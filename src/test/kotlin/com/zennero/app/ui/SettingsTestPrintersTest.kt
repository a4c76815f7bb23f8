package com.zennero.app.ui

import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import com.zennero.app.MainActivity
import com.zennero.app.data.SettingsCodec
import com.zennero.app.data.StaffMember
import com.zennero.app.data.StaffRole
import com.zennero.app.data.StandIns
import com.zennero.app.model.Category
import com.zennero.app.model.PrinterConfig
import com.zennero.app.model.subCategoryKey
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** Multi-Printer Setup: the printer list and forms, the LAN and PC panels, tests at the printer. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1280dp-h800dp-xlarge-land")
class SettingsTestPrintersTest {
    /**
     * Launches MainActivity for each test; every node lookup, idle wait and UI-thread call below
     * goes through this rule.
     */
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    private val jobs = File(StandIns.dir, "printer/127.0.0.1/jobs")
    /**
     * Skips hidden dot files; a missing folder gives an empty set instead of throwing, so the
     * first snapshot works before any job exists.
     */
    private fun jobNames() = jobs.list()?.filterNot { it.startsWith(".") }?.toSet() ?: emptySet()
    /**
     * Limits the match to nodes inside a dialog, so a dialog field or button is not confused with
     * a node of the same label on the screen behind it.
     */
    private fun inDialog(text: String, substring: Boolean = false) =
        rule.onNode(hasText(text, substring = substring) and hasAnyAncestor(isDialog()))
    /**
     * Reads the printers back from the stored config rather than from the UI, so the assertions
     * check what was persisted.
     */
    private fun savedPrinters() = SettingsCodec.decodePrinters(SettingsUi.config()["printers"])

    /** Signs in with [printers] set up, then opens Multi-Printer Setup. */
    private fun openPrinters(vararg printers: PrinterConfig) {
        SettingsUi.open(rule)
        val vm = AppHarness.viewModel(rule)
        // The printers are added on the UI thread before navigating to the setup screen.
        rule.runOnUiThread { printers.forEach { vm.addPrinter(it) } }
        SettingsUi.click(rule, "Multi-Printer Setup")
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun printerIsAddedWithItsRoutingEditedAndDeleted() {
        SettingsUi.open(rule)
        val vm = AppHarness.viewModel(rule)
        rule.runOnUiThread {
            // Seeds a category with two sub-categories and one waiter, so the form offers the '↳
            // Hot' and 'Ali' chips picked below.
            vm.addNewCategory(Category("drinks", "Drinks", "cup", 0xFF0000FF, subCategories = listOf("Hot", "Cold")))
            vm.saveStaff(StaffMember("w1", "Ali", "90000001", StaffRole.WAITER, "5555"))
        }
        SettingsUi.click(rule, "Multi-Printer Setup")

        SettingsUi.click(rule, "Add Printer")
        inDialog("Printer name").performTextReplacement("Bar")
        inDialog("Address").performTextReplacement("127.0.0.1")
        for (chip in listOf("↳ Hot", "Ali")) inDialog(chip).performClick()
        AppHarness.idle(rule)
        AppHarness.screenshot(rule, "settings-printer-add.png")
        // The Add Printer button inside the dialog, not the one on the screen that opened it.
        rule.onNode(hasText("Add Printer") and hasAnyAncestor(isDialog())).performClick()
        AppHarness.idle(rule)

        val bar = savedPrinters().single { it.name == "Bar" }
        // The address was typed without a port and is saved with :9100 added.
        assertEquals("127.0.0.1:9100", bar.address)
        assertEquals(listOf(subCategoryKey("Drinks", "Hot")), bar.assignedCategories)
        assertEquals(listOf("Ali"), bar.phones)
        // The only printer added is marked main cash printer, though the form made no such choice.
        assertTrue(bar.isMainCashPrinter)

        rule.onNodeWithContentDescription("Edit").performClick()
        AppHarness.idle(rule)
        rule.onNode(hasSetTextAction() and hasText("Name") and hasAnyAncestor(isDialog())).performTextReplacement("Bar Counter")
        // Per the checks below, 'Smooth (no stripes)' is stored as picture style Raster, Drinks is
        // added next to the kept Hot key, and 'All waiters' is stored as an empty phones list.
        for (chip in listOf("Smooth (no stripes)", "Drinks", "All waiters")) inDialog(chip).performClick()
        inDialog("Save Printer").performClick()
        AppHarness.idle(rule)
        // single() also proves the edit replaced the printer instead of adding a second one.
        val edited = savedPrinters().single()
        assertEquals("Bar Counter", edited.name)
        assertEquals("Raster", edited.pictureStyle)
        assertEquals(setOf("Drinks", subCategoryKey("Drinks", "Hot")), edited.assignedCategories.toSet())
        assertEquals(emptyList<String>(), edited.phones)
        // The renamed printer's test page names its station by the new name.
        val before = jobNames()
        SettingsUi.click(rule, "Test")
        // Waits until a job file exists that was not there before the click.
        SettingsUi.await(rule) { (jobNames() - before).isNotEmpty() }
        assertTrue(File(jobs, (jobNames() - before).single()).readText(Charsets.US_ASCII).contains("Station      : Bar Counter"))
        SettingsUi.await(rule) { rule.onAllNodesWithText("Test page sent to Bar Counter", substring = true).fetchSemanticsNodes().isNotEmpty() }

        // Clears the test-page snack bar so the message checked after the delete is the one being
        // shown.
        SettingsUi.clearSnackbar(rule)
        rule.onNodeWithContentDescription("Delete").performClick()
        AppHarness.idle(rule)
        assertTrue(savedPrinters().isEmpty())
        rule.onNodeWithText("Printer removed.").assertExists()
    }

    @Test
    fun lanPrinterIsFoundAndLinked() {
        openPrinters()
        SettingsUi.click(rule, "Find LAN Printers")
        SettingsUi.await(rule) { rule.onAllNodesWithText("Network Printers").fetchSemanticsNodes().isNotEmpty() }
        // The scan result dialog opens with its count line.
        inDialog("active network printer(s):", substring = true).assertExists()
        // Links the found printer through the dialog's own Add Printer button.
        inDialog("Add Printer").performClick()
        AppHarness.idle(rule)

        val linked = savedPrinters().single()
        // A linked printer gets an id starting with lan_ and the port 9100.
        assertTrue(linked.id.startsWith("lan_"))
        assertTrue(linked.address.endsWith(":9100"))
        assertEquals("LAN / IP", linked.connectionType)
        // After linking, the edit form for the new printer is open.
        rule.onNodeWithText("Edit Printer").assertExists()
    }

    @Test
    fun pcPrintersShowWhatAndroidHas() {
        openPrinters()
        SettingsUi.click(rule, "PC Printers")
        // Two or more matches means the dialog title is shown next to the screen's button.
        SettingsUi.await(rule) { rule.onAllNodesWithText("PC Printers").fetchSemanticsNodes().size > 1 }
        // No installed printers are listed here, so the dialog shows its empty-list message.
        inDialog("No printer installed in Windows yet. Connect the USB printer and install its driver.").assertExists()
        inDialog("Close").performClick()
        AppHarness.idle(rule)
        // Closing the dialog stores nothing.
        assertTrue(savedPrinters().isEmpty())
    }

    @Test
    fun printerOnAnotherSubnetGetsNoNetworkFixOffWindows() {
        openPrinters(PrinterConfig("p2", "Grill", "LAN / IP", "127.0.0.2:9100", "Kitchen"))
        // Waits for the online check to mark the printer offline before reading the screen.
        SettingsUi.await(rule) { !AppHarness.viewModel(rule).uiState.value.printersList.single().isOnline }
        rule.onNodeWithText("🔴 Offline").assertExists()
        // Per the two empty checks, no hint about moving the PC onto the printer's network is
        // shown.
        rule.onAllNodesWithText("Connect PC to", substring = true).fetchSemanticsNodes().let { assertTrue(it.isEmpty()) }
        rule.onAllNodesWithText("this PC is not", substring = true).fetchSemanticsNodes().let { assertTrue(it.isEmpty()) }
    }

    @Test
    fun testPageSpeedTestAndStatusCheckReachThePrinter() {
        openPrinters(PrinterConfig("p1", "Kitchen", "LAN / IP", "127.0.0.1:9100", "Kitchen"))

        var before = jobNames()
        SettingsUi.click(rule, "Check Status")
        SettingsUi.await(rule) {
            rule.onAllNodesWithText("🔍 Printer Diagnostics: 1 of 1 printers are online & reachable.").fetchSemanticsNodes().isNotEmpty()
        }
        // A status check only probes the printer and writes no job file.
        assertEquals(before, jobNames())

        SettingsUi.click(rule, "Test")
        SettingsUi.await(rule) { (jobNames() - before).isNotEmpty() }
        val page = File(jobs, (jobNames() - before).single()).readText(Charsets.US_ASCII)
        // The test page carries its fixed OK line and the printer's name.
        assertTrue(page.contains("TEST PAGE PRINTED OK") && page.contains("Kitchen"))
        SettingsUi.await(rule) { rule.onAllNodesWithText("Test page sent to Kitchen", substring = true).fetchSemanticsNodes().isNotEmpty() }

        // A fresh snapshot keeps the test page job out of the speed test count.
        before = jobNames()
        SettingsUi.click(rule, "Speed test")
        SettingsUi.await(rule) { rule.onAllNodesWithText("Speed test done:", substring = true).fetchSemanticsNodes().isNotEmpty() }
        // Waits for at least four new jobs.
        SettingsUi.await(rule) { (jobNames() - before).size >= 4 }
        // Leaves half a second for any further job to land, so the next line can check the count
        // is exactly four.
        Thread.sleep(500)
        assertEquals(4, (jobNames() - before).size)
    }
}
