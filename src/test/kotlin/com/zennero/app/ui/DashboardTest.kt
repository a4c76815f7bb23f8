package com.zennero.app.ui

import android.view.KeyEvent
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import com.zennero.app.MainActivity
import com.zennero.app.model.Category
import com.zennero.app.model.FoodFilter
import com.zennero.app.model.MenuItem
import com.zennero.app.model.OrderItem
import com.zennero.app.model.TableStatus
import com.zennero.app.viewmodel.PosViewModel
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

/**
 * Selling on the dashboard: tables, the table-number keys, the menu, the bill and its
 * lines, driven through MainActivity from a fresh data folder. A fresh store has tables 1–10 but
 * no menu: the menu is made with the view model's catalog calls (the Inventory screen's job).
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1280dp-h800dp-xlarge-land")
class DashboardTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    private val tea = MenuItem("i_tea", "Karak Tea", "c_hot", 0.3, isVeg = true)
    private val juice = MenuItem("i_juice", "Fresh Juice", "c_hot", 0.0, isVeg = true,
        priceSmall = 0.5, priceMedium = 0.8, priceLarge = 1.2)
    private val biryani = MenuItem("i_biryani", "Chicken Biryani", "c_main", 2.5, isChefSpecial = true)
    private val dal = MenuItem("i_dal", "Dal Fry", "c_main", 1.2, isVeg = true)

    private fun vm(): PosViewModel = AppHarness.viewModel(rule)

    /** Signs in and makes two categories and four items through the catalog calls. */
    private fun signedInWithMenu(): PosViewModel {
        AppHarness.signedIn(rule)
        val vm = vm()
        rule.runOnUiThread {
            vm.addNewCategory(Category("c_hot", "Hot Drinks", "LocalBar", 0xFF4F46E5))
            vm.addNewCategory(Category("c_main", "Mains", "RiceBowl", 0xFFF97316))
            listOf(tea, juice, biryani, dal).forEach { vm.addNewMenuItem(it) }
        }
        AppHarness.idle(rule)
        return vm
    }

    /** Presses hardware keys (down and up) on the activity, as a USB keyboard would. */
    private fun press(vararg keyCodes: Int) {
        for (code in keyCodes) rule.runOnUiThread {
            rule.activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, code))
            rule.activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, code))
        }
        AppHarness.idle(rule)
    }

    private fun click(text: String) {
        rule.onAllNodesWithText(text).onFirst().performClick()
        AppHarness.idle(rule)
    }

    private fun cart() = vm().uiState.value.activeCart.map { it.menuItem.name to it.quantity }

    // ── Jobs ─────────────────────────────────────────────────────────────────

    @Test
    fun pickATableFromTheFloorList() {
        AppHarness.signedIn(rule)
        assertNull(vm().uiState.value.selectedTable)            // no table yet: the bill is a takeaway
        click("Table 3")
        assertEquals(3, vm().uiState.value.selectedTable?.number)
        // The bill's table chip now names the table as well as its tile.
        rule.onAllNodesWithText("Table 3").assertCountEquals(2)
        click("Table 5")
        assertEquals(5, vm().uiState.value.selectedTable?.number)
        rule.onAllNodesWithText("Table 3").assertCountEquals(1)
    }

    @Test
    @Config(qualifiers = "w1000dp-h800dp-xlarge-land")
    fun pickATableFromTheCompactStripOnANarrowScreen() {
        AppHarness.signedIn(rule)
        rule.onNodeWithText("Tables").assertExists()            // the compact strip, not the full panel
        rule.onNodeWithText("Table Management").assertDoesNotExist()
        click("3")
        assertEquals(3, vm().uiState.value.selectedTable?.number)
        rule.onNodeWithText("Table 3").assertExists()            // the bill's table chip
    }

    @Test
    fun jumpToATableByTypingItsNumber() {
        AppHarness.signedIn(rule)
        press(KeyEvent.KEYCODE_1)
        rule.onNodeWithText("Enter ↵").assertExists()            // the badge shows the digits so far
        press(KeyEvent.KEYCODE_NUMPAD_0)
        rule.onAllNodesWithText("Table 10").assertCountEquals(2) // tile + badge
        press(KeyEvent.KEYCODE_ENTER)
        assertEquals(10, vm().uiState.value.selectedTable?.number)
        rule.onNodeWithText("Enter ↵").assertDoesNotExist()
        rule.onAllNodesWithText("Table 10").assertCountEquals(2) // tile + the bill's table chip
    }

    @Test
    fun browseTheMenuByCategoryFilterSearchAndSize() {
        val vm = signedInWithMenu()
        listOf("Karak Tea", "Fresh Juice", "Chicken Biryani", "Dal Fry").forEach { rule.onNodeWithText(it).assertExists() }
        rule.onNodeWithText("From OMR 0.500").assertExists()     // a sized item shows its cheapest size

        click("Mains")
        rule.onNodeWithText("Karak Tea").assertDoesNotExist()
        rule.onNodeWithText("Chicken Biryani").assertExists()

        click("All Items")
        click("Veg Only")
        assertEquals(FoodFilter.VEG, vm.uiState.value.selectedFilter)
        rule.onNodeWithText("Chicken Biryani").assertDoesNotExist()
        rule.onNodeWithText("Dal Fry").assertExists()

        click("Hot Drinks")
        rule.onNodeWithText("Karak Tea").assertExists()
        // Enter in the empty search field adds nothing: no item is highlighted.
        rule.onNode(hasSetTextAction()).performClick()
        press(KeyEvent.KEYCODE_ENTER)
        assertEquals(emptyList<Pair<String, Int>>(), cart())
        rule.onNode(hasSetTextAction()).performTextInput("juice")
        AppHarness.idle(rule)
        assertEquals(listOf("Fresh Juice"), vm.uiState.value.filteredMenuItems.map { it.name })
        rule.onNodeWithText("Karak Tea").assertDoesNotExist()

        click("Fresh Juice")
        rule.onNodeWithText("Choose a size").assertExists()
        listOf("OMR 0.500", "OMR 0.800", "OMR 1.200").forEach { rule.onNodeWithText(it).assertExists() }
        click("Medium")
        rule.onNodeWithText("Choose a size").assertDoesNotExist()
        val line = vm.uiState.value.activeCart.single()
        assertEquals("i_juice::Medium", line.menuItem.id)
        assertEquals(0.8, line.menuItem.price, 1e-9)
        rule.onNodeWithText("Fresh Juice (Medium)").assertExists()
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun addItemsToATablesBill() {
        val vm = signedInWithMenu()
        click("Table 4")
        click("Karak Tea"); click("Chicken Biryani"); click("Karak Tea")
        // Each tap is its own line, placed after the last line of the same item.
        assertEquals(listOf("Karak Tea" to 1, "Karak Tea" to 1, "Chicken Biryani" to 1), cart())
        val s = vm.uiState.value
        assertEquals(s.activeCart, s.tableOrders[s.selectedTable!!.id])   // kept under table 4
        assertEquals(3.1, s.subtotal, 1e-9)
        rule.onNodeWithText("OMR 3.255").assertExists()          // grand total with 5 % VAT
        val file = AppHarness.screenshot(rule, "dashboard-bill.png")
        println("dashboard with a bill: ${file.absolutePath}")
    }

    @Test
    fun editBillLines_quantityNoteAndRemove() {
        val vm = signedInWithMenu()
        click("Karak Tea"); click("Dal Fry")
        click("+")
        assertEquals(listOf("Karak Tea" to 2, "Dal Fry" to 1), cart())
        rule.onAllNodesWithText("−").onFirst().performClick(); AppHarness.idle(rule)
        assertEquals(listOf("Karak Tea" to 1, "Dal Fry" to 1), cart())

        rule.onAllNodes(hasContentDescription("Add Kitchen Note")).onFirst().performClick()
        AppHarness.idle(rule)
        rule.onNodeWithText("Kitchen Note").performTextInput("less sugar")
        click("SAVE")
        assertEquals("less sugar", vm.uiState.value.activeCart.first().notes)
        rule.onNodeWithText("Note: less sugar").assertExists()

        rule.onAllNodes(hasContentDescription("Remove"))[1].performClick()
        AppHarness.idle(rule)
        assertEquals(listOf("Karak Tea" to 1), cart())
        rule.onAllNodesWithText("Dal Fry").assertCountEquals(1)  // still on the menu, gone from the bill
    }

    @Test
    fun changeALinesPriceOnTheBillOrInTheMenu() {
        val vm = signedInWithMenu()
        click("Dal Fry"); click("+")
        // A tap on the line's price: a price for this bill only, then one kept in the menu.
        click("2.400")
        rule.onNode(hasSetTextAction() and hasText("New price")).performTextReplacement("1")
        click("Keep in menu"); click("Save")
        assertEquals(2.0, vm.uiState.value.subtotal, 1e-9)
        assertEquals(1.2, vm.uiState.value.allMenuItems.first { it.id == "i_dal" }.price, 1e-9)
        click("2.000")
        rule.onNode(hasSetTextAction() and hasText("New price")).performTextReplacement("1.5")
        click("Save")
        assertEquals(3.0, vm.uiState.value.subtotal, 1e-9)
        assertEquals(1.5, vm.uiState.value.allMenuItems.first { it.id == "i_dal" }.price, 1e-9)
    }

    @Test
    fun returnASentItemAndUndoTheReturn() {
        val vm = signedInWithMenu()
        click("Table 2"); click("Karak Tea")
        click("Save KOT")
        assertNull(vm.uiState.value.selectedTable)               // sending clears the bill
        assertEquals(TableStatus.OCCUPIED, vm.uiState.value.myTables.first { it.number == 2 }.status)

        click("Table 2")
        rule.onNodeWithText("Sent: 1").assertExists()
        rule.onNodeWithContentDescription("Remove").assertDoesNotExist()   // a sent line is returned, not removed
        click("RETURN")
        rule.onNodeWithText("Return 1 sent unit(s) of this item?").assertExists()
        click("Return")
        assertEquals(listOf("Karak Tea" to 1, "Karak Tea" to -1), cart())
        rule.onNodeWithText("-1").assertExists()

        click("Undo")
        assertEquals(listOf("Karak Tea" to 1), cart())
        rule.onNodeWithText("Undo").assertDoesNotExist()
    }

    // ── Rules the jobs rest on ──────────────────────────────────────────────

    @Test
    fun tableNumberKeys_backspaceEscapeUnknownNumberAndSearchField() {
        AppHarness.signedIn(rule)
        val vm = vm()
        press(KeyEvent.KEYCODE_4, KeyEvent.KEYCODE_2, KeyEvent.KEYCODE_DEL)
        rule.onAllNodesWithText("Table 4").assertCountEquals(2)  // Backspace took the 2 off
        press(KeyEvent.KEYCODE_ESCAPE)
        rule.onNodeWithText("Enter ↵").assertDoesNotExist()
        press(KeyEvent.KEYCODE_9, KeyEvent.KEYCODE_9, KeyEvent.KEYCODE_ENTER)
        assertNull(vm.uiState.value.selectedTable)
        rule.onNodeWithText("Table 99 not found").assertExists()
        // Digits typed in the search field are a search, not a table number.
        rule.onNode(hasSetTextAction()).performClick()
        press(KeyEvent.KEYCODE_7)
        rule.onNodeWithText("Enter ↵").assertDoesNotExist()
        assertEquals("7", vm.uiState.value.searchQuery)
    }

    @Test
    fun cartLineEdits_zeroQuantitySplitLinesAndTableSwitch() {
        val vm = signedInWithMenu()
        rule.runOnUiThread {
            vm.addToCart(tea); vm.addToCart(tea)
            val (first, second) = vm.uiState.value.activeCart
            vm.updateCartQuantity(second, 2)                 // lines of one item are edited apart
            assertEquals(listOf(1, 3), vm.uiState.value.activeCart.map { it.quantity })
            vm.updateCartQuantity(first, -1)                 // quantity 0 removes the line
            assertEquals(listOf(3), vm.uiState.value.activeCart.map { it.quantity })
            vm.updateItemQty(vm.uiState.value.activeCart.single(), 0)
            assertTrue(vm.uiState.value.activeCart.isEmpty())

            // An unsent bill follows the cashier to an empty table; a sent table keeps its own.
            val t = vm.uiState.value.myTables
            vm.selectTable(t[0]); vm.addToCart(dal)
            vm.selectTable(t[1])
            assertEquals(listOf("Dal Fry"), vm.uiState.value.activeCart.map { it.menuItem.name })
            assertEquals(emptyList<OrderItem>(), vm.uiState.value.tableOrders[t[0].id].orEmpty())
            vm.createActiveKotOrder()
            vm.selectTable(t[2])
            assertTrue(vm.uiState.value.activeCart.isEmpty())
            vm.selectTable(t[1])
            assertEquals(listOf("Dal Fry"), vm.uiState.value.activeCart.map { it.menuItem.name })
        }
    }

    @Test
    fun returns_limitedToSentUnitsAndCutsBelowSentBecomeReturns() {
        val vm = signedInWithMenu()
        rule.runOnUiThread {
            val table = vm.uiState.value.myTables.first()
            vm.selectTable(table)
            vm.addToCart(biryani)
            vm.updateCartQuantity(vm.uiState.value.activeCart.single(), 2)   // 3 units
            vm.createActiveKotOrder()
            vm.selectTable(table)
            vm.addToCart(biryani)                            // a new unit, not sent yet
            val (sent, fresh) = vm.uiState.value.activeCart
            assertEquals(3, vm.sentUnitsOf(sent))
            assertEquals(0, vm.sentUnitsOf(fresh))
            assertEquals(3, vm.returnableUnitsOf(sent))

            vm.returnItem(sent, 5)                           // capped at the 3 sent
            assertEquals(listOf(3, -3, 1), vm.uiState.value.activeCart.map { it.quantity })
            vm.returnItem(vm.uiState.value.activeCart.first(), 1)  // nothing left to return
            assertEquals(listOf(3, -3, 1), vm.uiState.value.activeCart.map { it.quantity })
            assertEquals(0, vm.returnableUnitsOf(vm.uiState.value.activeCart.first()))
            assertTrue(vm.canUndoReturn(vm.uiState.value.activeCart[1]))

            // Undo one unit, then a − on the sent line becomes a return again.
            vm.updateCartQuantity(vm.uiState.value.activeCart[1], 1)
            assertEquals(listOf(3, -2, 1), vm.uiState.value.activeCart.map { it.quantity })
            vm.updateCartQuantity(vm.uiState.value.activeCart.first(), -1)
            assertEquals(listOf(3, -3, 1), vm.uiState.value.activeCart.map { it.quantity })

            // Once the return is sent it is saved and can no longer be undone.
            vm.createActiveKotOrder()
            vm.selectTable(table)
            val saved = vm.uiState.value.activeCart.first { it.quantity < 0 }
            assertFalse(vm.canUndoReturn(saved))
        }
    }

    @Test
    fun priceEdit_onASizedLineChangesOnlyThatSize() {
        val vm = signedInWithMenu()
        rule.runOnUiThread {
            vm.addToCart(juice.forSize("Large", 1.2))
            val line = vm.uiState.value.activeCart.single()
            vm.updateCartItemPrice(line, 0.0)                 // ignored
            assertEquals(1.2, vm.uiState.value.activeCart.single().menuItem.price, 1e-9)
            vm.updateCartItemPrice(line, 1.5)
            assertEquals(1.5, vm.uiState.value.activeCart.single().menuItem.price, 1e-9)
            val menu = vm.uiState.value.allMenuItems.first { it.id == "i_juice" }
            assertEquals(listOf(0.5, 0.8, 1.5), listOf(menu.priceSmall, menu.priceMedium, menu.priceLarge))
        }
    }
}
