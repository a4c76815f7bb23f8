/*
 * Drives the Inventory tab of MainActivity under Robolectric: each test signs in through
 * AppHarness, seeds categories and items with the view model's catalog calls, opens the tab and
 * then works its dialogs by text, checking both the screen and the view model's state. Clicks
 * first move the screen clock so earlier messages have timed out, and waitFor polls for work that
 * finishes off the main thread, such as Arabic names, database reads and file imports. File-picker
 * flows are answered by handing the activity a result Uri for a temp file, and saved files are
 * looked up in the AppPaths folders.
 */
package com.zennero.app.ui

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.filterToOne
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onChildren
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onParent
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import com.google.firebase.database.FirebaseDatabase
import com.zennero.app.MainActivity
import com.zennero.app.data.AppPaths
import com.zennero.app.data.Customer
import com.zennero.app.data.StandIns
import com.zennero.app.model.Category
import com.zennero.app.model.MenuItem
import com.zennero.app.model.RestaurantTable
import java.io.File
import java.text.SimpleDateFormat
import java.util.Base64
import java.util.Calendar
import java.util.Locale
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog

/** Inventory jobs (jobs.md E1–E8) from the Inventory tab of MainActivity. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1280dp-h800dp-xlarge-land")
class InventoryTest {
    /**
     * Launches a fresh MainActivity for each test; vm and ui below reach the app only through it.
     */
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    /**
     * Both are getters, so each use reads the current view model and its latest state; a value
     * copied into a local, as in e7's saved, stays a snapshot.
     */
    private val vm get() = AppHarness.viewModel(rule)
    private val ui get() = vm.uiState.value

    /** Signs in, adds [categories] and [items] as the inventory dialogs would, and opens the Inventory tab. */
    private fun openInventory(categories: List<Category> = emptyList(), items: List<MenuItem> = emptyList()): String {
        // The returned email is the signed-in account; e4 builds the owner's database path from
        // it.
        val email = AppHarness.signedIn(rule)
        rule.runOnUiThread {
            categories.forEach { vm.addNewCategory(it) }
            items.forEach { vm.addNewMenuItem(it) }
        }
        rule.onNodeWithText("Inventory").performClick()
        AppHarness.idle(rule)
        return email
    }

    /** Lets [ms] of screen time pass: messages time out, typing pauses end. */
    private fun pause(ms: Long = 5_000) {
        // advanceTimeBy moves only the Compose test clock, not wall time, so timed messages expire
        // without the test waiting.
        rule.mainClock.advanceTimeBy(ms)
        AppHarness.idle(rule)
    }

    /** Clicks [text] once the last message has gone from over the page. */
    private fun click(text: String) {
        // The pause comes first so a message still showing from the previous step cannot cover the
        // target or add a second node with the same text, which onNodeWithText would reject.
        pause()
        rule.onNodeWithText(text).performClick()
        AppHarness.idle(rule)
    }

    /** Waits (the looper idled and the screen clock moved between looks) until [done] holds. */
    private fun waitFor(what: String, done: () -> Boolean) {
        // Each round sleeps 50 ms of real time for background threads and then moves the screen
        // clock 200 ms; after 20 s of wall time check throws with the awaited thing named.
        val end = System.currentTimeMillis() + 20_000
        while (!done()) {
            check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
            Thread.sleep(50)
            pause(200)
        }
    }

    /**
     * Unlike assertExists this returns false instead of failing, so it can serve as a waitFor
     * condition.
     */
    private fun shows(text: String) = rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()

    /** Answers the system file picker MainActivity opened with [file], as the document app would. */
    private fun pick(file: File) {
        // Drains the activity's started-for-result intents until one is a GET_CONTENT request; the
        // sequence ends on a null, and first then throws.
        val started = generateSequence { shadowOf(rule.activity).nextStartedActivityForResult }
            .first { it.intent.action == Intent.ACTION_GET_CONTENT }
        // Delivers RESULT_OK with the file's Uri as data, matched to the picker intent the
        // activity started.
        shadowOf(rule.activity).receiveResult(started.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        AppHarness.idle(rule)
    }

    /** The item's photo is in the item image store under its id. */
    private fun assertPhoto(itemId: String) {
        // getValue fails the test when the state holds no image path for the item.
        val file = File(ui.itemImages.getValue(itemId))
        assertEquals(AppPaths.dataDir("itemimages"), file.parentFile)
        assertTrue(file.name.startsWith("${itemId}_") && file.length() > 0)
    }

    /**
     * Each call writes the PNG bytes to a new temp file.
     */
    private fun photo(): File = File.createTempFile("dish", ".png").apply { writeBytes(PNG) }

    private val hot = Category("c_hot", "Hot Drinks", "Fastfood", 0xFF7F1D1DL)
    private val food = Category("c_food", "Food", "Fastfood", 0xFF0369A1L)
    private val tea = MenuItem("i_tea", "Karak Tea", "c_hot", 0.2, isVeg = true)

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun e1_statsSearchAndAdd() {
        openInventory(
            listOf(hot, food),
            listOf(tea, MenuItem("i_cof", "Coffee", "c_hot", 0.5, isVeg = true), MenuItem("i_bur", "Beef Burger", "c_food", 2.5, isChefSpecial = true))
        )
        // Each stat's title and number share a parent; the expected counts follow from the seeds:
        // three items, two veg, one chef special, two categories.
        for ((title, value) in listOf("Total Food Items" to "3", "Vegetarian" to "2", "Chef Special" to "1", "Categories" to "2"))
            rule.onNodeWithText(title).onParent().onChildren().filterToOne(hasText(value)).assertExists()

        // The search matches the category name too: both hot drinks stay, the burger goes.
        rule.onNode(hasSetTextAction()).performTextInput("hot")
        AppHarness.idle(rule)
        rule.onNodeWithText("Karak Tea").assertExists()
        rule.onNodeWithText("Coffee").assertExists()
        rule.onNodeWithText("Beef Burger").assertDoesNotExist()
        AppHarness.screenshot(rule, "inventory-items.png")

        click("ADD ITEM")
        rule.onNodeWithText("Add New Food Item").assertExists()
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun e2_addAndEditItem() {
        openInventory()
        click("ADD ITEM")
        val log = File(StandIns.dir, "requests.log")
        // Remembers how long the request log already is, so the check below looks only at requests
        // made while the name was typed.
        val seen = if (log.exists()) log.length() else 0L
        rule.onNodeWithText("Item name").performTextInput("Grilled Chicken")
        // The Arabic name is asked of the translate stand-in, which has no answer: the dictionary gives it.
        waitFor("the Arabic name") { shows("مشوي دجاج") }
        assertTrue(log.readText().substring(seen.toInt()).contains("clients5.google.com"))
        rule.onNodeWithText("Price").performTextInput("3.5")
        // Medium is left empty, so the saved item lists only Small and Large.
        rule.onNodeWithText("Small").performTextInput("2.5")
        rule.onNodeWithText("Large").performTextInput("4.5")
        val picture = photo()
        click("Photo")
        pick(picture)
        // The dialog draws in its own window, so that window is captured rather than the
        // activity's.
        AppHarness.screenshot(rule, "inventory-item-dialog.png", ShadowDialog.getLatestDialog().window!!)
        click("Add Item")

        val item = ui.allMenuItems.single()
        assertEquals("Grilled Chicken", item.name)
        assertEquals("مشوي دجاج", item.nameAr)
        assertEquals(3.5, item.price, 0.0)
        assertEquals(listOf("Small" to 2.5, "Large" to 4.5), item.sizeOptions)
        // With no category yet, the item goes into a new "General" one.
        assertEquals(listOf("General"), ui.categories.map { it.name })
        assertEquals(ui.categories.single().id, item.categoryId)
        assertPhoto(item.id)

        click("Grilled Chicken")
        rule.onNodeWithText("Edit Food Item").assertExists()
        rule.onNodeWithText("Price").performTextReplacement("3.750")
        click("Save Changes")
        // Comparing against a copy of the first saved item shows the edit changed only the price;
        // the typed 3.750 is stored as 3.75.
        assertEquals(listOf(item.copy(price = 3.75)), ui.allMenuItems)
    }

    @Test
    fun e3_deleteItem() {
        openInventory(listOf(hot), listOf(tea))
        click("Karak Tea")
        click("Delete")
        assertTrue(ui.allMenuItems.isEmpty())
        rule.onNodeWithText("Deleted item 'Karak Tea'").assertExists()
    }

    @Test
    fun e4_notifyOutOfStock() {
        // A tracked item with zero stock is the case that shows the out-of-stock label and button.
        val email = openInventory(listOf(hot), listOf(tea.copy(trackStock = true, stock = 0)))
        rule.onNodeWithText("Out of stock").assertExists()
        click("Notify out of stock")
        rule.onNodeWithText("Owner told: Karak Tea is out of stock.").assertExists()
        // The notice is in the owner's inbox (the Firebase stand-in).
        var texts = emptyList<Any?>()
        waitFor("the notice") {
            // Dots in the email are replaced because Firebase keys cannot contain them; the read
            // is repeated each round since its listener fills texts asynchronously.
            FirebaseDatabase.getInstance().reference.child("stores/${email.replace(".", "_")}/notices").get()
                .addOnCompleteListener { r -> texts = (r.result?.value as? Map<*, *>)?.values?.map { (it as Map<*, *>)["text"] }.orEmpty() }
            AppHarness.idle(rule)
            texts.isNotEmpty()
        }
        assertEquals(listOf("Out of stock: Karak Tea"), texts)
    }

    @Test
    fun e5_addEditDeleteCategory() {
        openInventory()
        click("Categories Setup")
        click("Add New Category")
        rule.onNodeWithText("Category Name *").performTextInput("Grills")
        // The Arabic name arrives asynchronously after typing, so the test waits for it to appear
        // before adding sub-categories.
        waitFor("the Arabic name") { shows("مشاوي") }
        rule.onNodeWithText("Add a sub-category").performTextInput("Charcoal")
        click("Add")
        rule.onNodeWithText("Add a sub-category").performTextInput("Fry")
        click("Add")
        click("Add Category")
        val added = ui.categories.single()
        assertEquals(listOf("Grills", "مشاوي", listOf("Charcoal", "Fry").toString()), listOf(added.name, added.nameAr, added.subCategories.toString()))

        click("Grills")
        rule.onNodeWithText("Edit Category").assertExists()
        rule.onNodeWithText("Category Name *").performTextReplacement("Grill House")
        // The first ✕ belongs to the first sub-category, Charcoal, leaving only Fry.
        rule.onAllNodesWithText("✕")[0].performClick()
        click("Save Changes")
        // The copy keeps the id and Arabic name, so the edit is shown to change only the name and
        // sub-categories.
        assertEquals(listOf(added.copy(name = "Grill House", subCategories = listOf("Fry"))), ui.categories)

        rule.onNode(hasContentDescription("Delete category")).performClick()
        AppHarness.idle(rule)
        assertTrue(ui.categories.isEmpty())
        rule.onNodeWithText("Category 'Grill House' removed.").assertExists()
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun e6_csvTemplateAndBulkImport() {
        openInventory(listOf(hot), listOf(tea))
        click("Bulk Upload / Download")
        click("CSV Template")
        val template = File(AppPaths.reportsDir(), "RPOS_Menu_Template.csv")
        rule.onNodeWithText("📥 Template saved: ${template.absolutePath}").assertExists()
        // The file must open with a byte order mark and exactly this lower-case header row.
        assertTrue(template.readText().startsWith("\uFEFFname,category,price,veg,chef_special,description,arabic_name\n"))

        // A menu the owner filled in Excel: the price header has the currency, one row has no price.
        val csv = File.createTempFile("menu", ".csv").apply {
            writeText(
                "Name,Category,Price (OMR),Veg,Chef Special,Description,Arabic Name\n" +
                    "Karak Tea,Hot Drinks,0.250,yes,no,Spiced tea,كرك\n" +
                    "Falafel Wrap,Sandwiches,0.800,yes,yes,,فلافل\n" +
                    "Mystery,Sandwiches,,no,no,,\n"
            )
        }
        click("Bulk Upload Items")
        pick(csv)
        // Matched as a substring because the message has text before the colon.
        rule.onNodeWithText(": 2 items imported, 1 new categories (Sandwiches), 1 rows skipped (no name or price).", substring = true).assertExists()
        val byName = ui.allMenuItems.associateBy { it.name }
        assertEquals(setOf("Karak Tea", "Falafel Wrap"), byName.keys)
        // The imported Karak Tea keeps the existing item's id and category, with price,
        // description and Arabic name taken from the row.
        assertEquals(tea.copy(price = 0.25, description = "Spiced tea", nameAr = "كرك"), byName["Karak Tea"])
        val sandwiches = ui.categories.single { it.name == "Sandwiches" }
        // The new item's id is taken from the result, since the import makes it.
        assertEquals(MenuItem(byName.getValue("Falafel Wrap").id, "Falafel Wrap", sandwiches.id, 0.8, isVeg = true, isChefSpecial = true, nameAr = "فلافل"), byName["Falafel Wrap"])
        AppHarness.screenshot(rule, "inventory-bulk.png")
    }

    @Test
    fun e7_fullBackupAndRestore() {
        openInventory(listOf(hot), listOf(tea))
        rule.runOnUiThread {
            vm.setItemImage(tea.id, photo().absolutePath)
            vm.addTable(RestaurantTable(id = "t_9", number = 9, name = "Table 9"))
            vm.addCustomer("Salim", "+96891234567", select = false)
        }
        click("Bulk Upload / Download")
        click("Download ALL Backup")
        // single fails unless exactly one backup file was written to the reports folder.
        val zip = AppPaths.reportsDir().listFiles()!!.single { it.name.startsWith("RPOS_Full_Backup_") }
        rule.onNodeWithText("💾 All Backup saved: ${zip.absolutePath}", substring = true).assertExists()
        val saved = ui

        // The menu is lost on this till; the backup brings it back.
        rule.runOnUiThread { vm.deleteMenuItem(tea.id); vm.deleteCategory(hot.id) }
        AppHarness.idle(rule)
        assertTrue(ui.allMenuItems.isEmpty() && ui.categories.isEmpty() && tea.id !in ui.itemImages)
        click("Upload ALL Backup")
        pick(zip)
        rule.onNodeWithText("✅ Backup restored: 1 items, 1 categories, 0 tables, 0 customers, 1 photos added.").assertExists()
        assertEquals(saved.allMenuItems, ui.allMenuItems)
        assertEquals(saved.categories, ui.categories)
        assertEquals(saved.tables, ui.tables)
        // Customers are compared by phone number alone.
        assertEquals(saved.customers.map(Customer::phone), ui.customers.map(Customer::phone))
        assertPhoto(tea.id)
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun e8_itemDiscount() {
        openInventory(listOf(hot), listOf(tea, MenuItem("i_cof", "Coffee", "c_hot", 0.5)))
        click("Item Discounts")
        val tomorrow = Calendar.getInstance().apply { add(Calendar.DAY_OF_MONTH, 1) }
        rule.onNodeWithText("Percent off (%)").performTextInput("20")
        // An English locale keeps the typed date in Western digits, matching the dd/mm/yyyy field.
        rule.onNodeWithText("Ends on (dd/mm/yyyy)").performTextInput(SimpleDateFormat("dd/MM/yyyy", Locale.ENGLISH).format(tomorrow.time))
        click("Karak Tea")
        pause()
        // The apply button can sit below the visible part of the dialog, so it is scrolled into
        // view before the click.
        rule.onNodeWithText("Apply 20% to 1 item(s)").performScrollTo().performClick()
        AppHarness.idle(rule)

        val d = ui.itemDiscounts.single()
        // apply changes tomorrow itself; the stored end is expected to be the last millisecond of
        // that day.
        val endOfTomorrow = tomorrow.apply {
            set(Calendar.HOUR_OF_DAY, 23); set(Calendar.MINUTE, 59); set(Calendar.SECOND, 59); set(Calendar.MILLISECOND, 999)
        }.timeInMillis
        assertEquals(listOf(tea.id, "Karak Tea", 20.0, endOfTomorrow), listOf(d.itemId, d.itemName, d.percent, d.endsAt))
        assertEquals(mapOf(tea.id to 20.0), ui.activeItemDiscounts)
        rule.onNodeWithText("Saved discounts").assertExists()
        AppHarness.screenshot(rule, "inventory-discounts.png")

        // The menu shows the new price with a red badge; other items keep theirs.
        click("Dashboard")
        // Karak Tea at 0.2 with 20% off: 0.2 × 0.8 = 0.16, shown as OMR 0.160; Coffee has no
        // discount and stays OMR 0.500.
        rule.onNodeWithText("OMR 0.160").assertExists()
        rule.onNodeWithText("-20%").assertExists()
        rule.onNodeWithText("OMR 0.500").assertExists()
        AppHarness.screenshot(rule, "dashboard-discount.png")
    }

    companion object {
        /** A 1×1 PNG. */
        val PNG: ByteArray = Base64.getDecoder().decode(
            "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mP8z8DwHwAFBQIAX8jx0gAAAABJRU5ErkJggg=="
        )
    }
}
