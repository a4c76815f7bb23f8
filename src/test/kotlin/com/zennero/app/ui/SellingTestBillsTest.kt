package com.zennero.app.ui

import android.content.ClipboardManager
import android.content.Context
import android.graphics.BitmapFactory
import android.graphics.Bitmap
import android.view.KeyEvent
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import com.zennero.app.MainActivity
import com.zennero.app.data.AppPaths
import com.zennero.app.model.TableStatus
import com.zennero.app.ui.AppHarness.idle
import com.zennero.app.ui.AppHarness.viewModel
import com.zennero.app.ui.SellingKit.cake
import com.zennero.app.ui.SellingKit.press
import com.zennero.app.ui.SellingKit.tap
import com.zennero.app.ui.SellingKit.tapItem
import com.zennero.app.ui.SellingKit.tea
import com.zennero.app.ui.SellingKit.until
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** Dashboard jobs on the bill itself: set aside and back, printed copies, the drawer, the logo. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1280dp-h800dp-xlarge-land")
class SellingTestBillsTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    /** A table bill is held (table freed) and resumed on its table; a takeaway bill parked with F9 comes back from the pending bills. */
    @Test
    fun heldAndParkedBillsAndResume() {
        SellingKit.openShop(rule)
        tap(rule, "Table 3")
        tapItem(rule, tea)
        tap(rule, "Hold")
        var s = viewModel(rule).uiState.value
        assertEquals(3, s.heldOrders.single().tableNumber)
        assertEquals(TableStatus.AVAILABLE, s.tables.first { it.number == 3 }.status)
        assertTrue(s.activeCart.isEmpty())

        press(rule, KeyEvent.KEYCODE_F9)                                // a new bill: takeaway
        tapItem(rule, cake)
        press(rule, KeyEvent.KEYCODE_F9)
        assertTrue(viewModel(rule).uiState.value.activeCart.isEmpty())
        rule.onNodeWithContentDescription("Notifications").performClick()
        idle(rule)
        rule.onNodeWithText("Pending bills (1)").assertExists()
        tap(rule, "Open")
        s = viewModel(rule).uiState.value
        assertEquals(listOf("Cake"), s.activeCart.map { it.menuItem.name })
        assertTrue(s.parkedBills.isEmpty())

        // The held bill comes back on its table from the bill's Held count.
        press(rule, KeyEvent.KEYCODE_F9)
        tap(rule, "Held (1)")
        tap(rule, "Resume")
        s = viewModel(rule).uiState.value
        assertTrue(s.heldOrders.isEmpty())
        assertEquals(listOf("Tea"), s.activeCart.map { it.menuItem.name })
        assertEquals(3, s.selectedTable?.number)
        assertEquals(TableStatus.OCCUPIED, s.tables.first { it.number == 3 }.status)
        rule.onNodeWithText("Held (1)").assertDoesNotExist()
    }

    /** F11 previews the invoice; Print Invoice sends the bill and the kitchen copy to the cash printer. */
    @Test
    fun invoicePreviewPrintsBillAndKitchenCopy() {
        SellingKit.openShop(rule)
        SellingKit.addPrinter(rule, mainCash = true)
        tapItem(rule, tea)
        press(rule, KeyEvent.KEYCODE_F11)
        rule.onNodeWithText("Invoice / فاتورة").assertExists()
        rule.onNodeWithText("TOTAL").assertExists()
        rule.onNodeWithText("Table 12").assertDoesNotExist()      // no table picked: a takeaway
        rule.onNode(hasText("Takeaway") and hasAnyAncestor(isDialog())).assertExists()
        val before = SellingKit.printerJobs()
        tap(rule, "Print Invoice")
        assertTrue(!viewModel(rule).uiState.value.isInvoicePreviewDialogOpen)
        val (bill, kot) = SellingKit.newJobs(before, 2)
        assertTrue(bill.isNotEmpty() && kot.isNotEmpty())
        assertTrue(bill.size % (384 * 3 + 1) == 0 && kot.size % (384 * 3 + 1) == 0)
    }

    /** Check Bill prints the unpaid bill on the cash printer and leaves it open. */
    @Test
    fun checkBillPrintsTheUnpaidBill() {
        SellingKit.openShop(rule)
        SellingKit.addPrinter(rule, mainCash = true)
        tapItem(rule, tea)
        val before = SellingKit.printerJobs()
        tap(rule, "Check Bill")
        val bill = SellingKit.newJobs(before, 1).single()
        assertTrue(bill.isNotEmpty() && bill.size % (384 * 3 + 1) == 0)
        val s = viewModel(rule).uiState.value
        assertEquals(1, s.activeCart.size)
        assertTrue(s.ordersList.isEmpty())
    }

    /** Drawer reaches the cash printer; its pulse command is blank, so the printer keeps no job. */
    @Test
    fun drawerButtonReachesTheCashPrinter() {
        SellingKit.openShop(rule)
        SellingKit.addPrinter(rule, mainCash = true)
        val before = SellingKit.printerJobs()
        val snacks = SellingKit.recordSnacks(rule)
        tap(rule, "Drawer")
        SellingKit.awaitSnack(rule, snacks, "Cash drawer opened")
        Thread.sleep(500)
        assertEquals(before, SellingKit.printerJobs())
    }

    /** A table's QR from the table list is printed on the cash printer, saved as a picture and its link copied. */
    @Test
    fun tableQrIsPrintedSavedAndCopied() {
        SellingKit.openShop(rule)
        SellingKit.addPrinter(rule, mainCash = true)
        tap(rule, "Settings")
        tap(rule, "Table Management")
        val vm = viewModel(rule)
        val table = vm.uiState.value.tables.first { it.number == 4 }
        rule.onNodeWithContentDescription("QR ${table.name}").apply { runCatching { performScrollTo() } }.performClick()
        idle(rule)
        rule.onNodeWithText("QR Code • Table 4").assertExists()

        val before = SellingKit.printerJobs()
        tap(rule, "PRINT QR")
        assertTrue(SellingKit.newJobs(before, 1).single().isNotEmpty())
        val snacks = SellingKit.recordSnacks(rule)
        tap(rule, "SAVE IMAGE")
        SellingKit.awaitSnack(rule, snacks, "QR card(s) saved")    // the save runs on its own thread
        val folder = File(AppPaths.reportsDir(), "RPOS QR Codes/Main Store")
        val card = folder.listFiles()!!.single { it.name.endsWith(".png") }
        assertEquals("PNG", card.readBytes().copyOfRange(1, 4).decodeToString())
        tap(rule, "COPY LINK")
        val clipboard = rule.activity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        assertEquals(vm.tableQrUrl(table), clipboard.primaryClip!!.getItemAt(0).text.toString())
        tap(rule, "CLOSE")
    }

    /** The store logo is drawn faintly over the dashboard. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun storeLogoShowsAsWatermark() {
        SellingKit.openShop(rule)
        val spot = { name: String -> BitmapFactory.decodeFile(AppHarness.screenshot(rule, name).path).getPixel(640, 530) }
        val plain = spot("selling-no-logo.png")
        val logo = File(rule.activity.filesDir, "logo.png")
        Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888).apply { eraseColor(android.graphics.Color.BLACK) }
            .compress(Bitmap.CompressFormat.PNG, 100, logo.outputStream())
        rule.runOnUiThread { viewModel(rule).updateLogoImagePath(logo.path) }    // the store profile's logo
        val marked = until(rule) { spot("selling-logo.png").takeIf { it != plain } }
        assertNotEquals(plain, marked)
    }
}
