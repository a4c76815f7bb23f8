package com.zennero.app.ui

import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import com.zennero.app.MainActivity
import com.zennero.app.data.AppPaths
import com.zennero.app.data.LocalPosStorage
import com.zennero.app.data.StandIns
import com.zennero.app.model.PrinterConfig
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** Table Management: add ten or one, delete one, QR cards printed and saved. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1280dp-h800dp-xlarge-land")
class SettingsTestTablesTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    private val jobs = File(StandIns.dir, "printer/127.0.0.1/jobs")
    private fun jobNames() = jobs.list()?.filterNot { it.startsWith(".") }?.toSet() ?: emptySet()

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun tablesAreAddedAndDeleted() {
        SettingsUi.open(rule, "Table Management")
        val vm = AppHarness.viewModel(rule)
        // Counts the tables already present, so the checks hold whatever the starting state is.
        val before = vm.uiState.value.tables.size
        SettingsUi.click(rule, "Add 10")
        // Add 10 appends ten tables at once, read back right after the click.
        assertEquals(before + 10, vm.uiState.value.tables.size)

        SettingsUi.click(rule, "Add New")
        rule.onNode(hasText("Table name") and hasAnyAncestor(isDialog())).performTextReplacement("Terrace")
        rule.onNode(hasText("Seats") and hasAnyAncestor(isDialog())).performTextReplacement("6")
        rule.onNode(hasText("Add Table") and hasAnyAncestor(isDialog())).performClick()
        AppHarness.idle(rule)
        val terrace = vm.uiState.value.tables.single { it.name == "Terrace" }
        assertEquals(6, terrace.capacity)
        // A new table takes the next number after the existing and bulk-added ones: with 5 at the
        // start, Terrace gets number 16.
        assertEquals(before + 11, terrace.number)
        AppHarness.screenshot(rule, "settings-tables.png")

        // Clears any earlier snack bar so the delete message below is the one shown.
        SettingsUi.clearSnackbar(rule)
        // The table numbered 1 is deleted; its name is part of the delete button's content
        // description.
        val first = vm.uiState.value.tables.first { it.number == 1 }
        rule.onNodeWithContentDescription("Delete ${first.name}").performClick()
        AppHarness.idle(rule)
        rule.onNodeWithText("Table '${first.name}' deleted successfully.").assertExists()
        val tables = vm.uiState.value.tables
        // One of the before + 11 tables is gone.
        assertEquals(before + 10, tables.size)
        assertTrue(tables.none { it.id == first.id })
        // Loads the catalogue saved for the signed-in email and compares ids as sets, so storage
        // matches state after the delete, ignoring order.
        val saved = LocalPosStorage.loadCatalog(vm.uiState.value.savedEmail)!!.tables
        assertEquals(tables.map { it.id }.toSet(), saved.map { it.id }.toSet())
    }

    @Test
    fun qrCardsArePrintedAndSaved() {
        SettingsUi.open(rule)
        val vm = AppHarness.viewModel(rule)
        rule.runOnUiThread {
            vm.addPrinter(PrinterConfig("p1", "Cash", "LAN / IP", "127.0.0.1:9100", "Cash", isMainCashPrinter = true))
        }
        SettingsUi.click(rule, "Table Management")
        val tables = vm.uiState.value.tables
        // Without tables the counts below would pass at zero.
        assertTrue(tables.isNotEmpty())

        val before = jobNames()
        SettingsUi.click(rule, "Print QRs")
        // Waits for one job per table.
        SettingsUi.await(rule) { (jobNames() - before).size >= tables.size }
        // One more second lets any extra job land before the exact count is checked.
        Thread.sleep(1000)
        assertEquals(tables.size, (jobNames() - before).size)

        // Starts recording snack bar messages before the click, so the save message is caught even
        // if it shows only briefly.
        val snacks = SellingKit.recordSnacks(rule)
        SettingsUi.click(rule, "Download QRs")
        SellingKit.awaitSnack(rule, snacks, "${tables.size} QR card(s) saved")    // saved on its own thread
        // Cards are saved under the reports folder in a per-store subfolder.
        val folder = File(AppPaths.reportsDir(), "RPOS QR Codes/Main Store")
        val cards = folder.listFiles()!!.filter { it.name.endsWith(".png") }
        assertEquals(tables.size, cards.size)
        // Every card must be non-empty and carry the PNG signature, whose bytes 1 to 3 spell PNG.
        assertTrue(cards.all { it.length() > 0 && it.readBytes().copyOfRange(1, 4).decodeToString() == "PNG" })
    }
}
