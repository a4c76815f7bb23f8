/*
 * Checks the data rules under the inventory tools: reading menu CSV files and ZIPs into items,
 * categories and photos, turning a typed end date into a discount's last instant, and writing a
 * full backup ZIP and reading it back. Each test runs against folders that the `@Before` method
 * points `AppPaths` at. `BulkImport.parse` takes a file plus the known categories and items, and
 * returns the parsed items, any new categories, a skipped count and photos keyed by item id.
 * `BackupExport.write` and `BackupExport.read` are checked as a pair, and the written ZIP is then
 * fed through `BulkImport` too.
 */
package com.zennero.app.ui

import com.zennero.app.data.AppPaths
import com.zennero.app.data.BackupExport
import com.zennero.app.data.BulkImport
import com.zennero.app.data.Customer
import com.zennero.app.data.CustomerEntry
import com.zennero.app.data.ItemDiscount
import com.zennero.app.data.ItemImages
import com.zennero.app.model.Category
import com.zennero.app.model.MenuItem
import com.zennero.app.model.RestaurantTable
import com.zennero.app.ui.screens.parseEnd
import java.io.File
import java.nio.charset.Charset
import java.util.Calendar
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The rules under the inventory jobs: CSV import, discount end dates, the full backup ZIP. */
@RunWith(RobolectricTestRunner::class)
class InventoryTestRulesTest {
    /**
     * A fresh temporary folder for each test, so files from one test never show up in another.
     */
    @get:Rule val tmp = TemporaryFolder()
    /**
     * The one known category: CSV rows naming "Drinks" in any case resolve to its id, "c_dr".
     */
    private val drinks = Category("c_dr", "Drinks", "LocalCafe", 0xFF3366L)

    /**
     * Runs before every test, so everything the code writes through `AppPaths` lands in this
     * test's own temporary folders.
     */
    @Before fun folders() {
        AppPaths.dataRoot = tmp.newFolder("data")
        AppPaths.reportsRoot = tmp.newFolder("reports")
        // With no thumbnailer, the stored photo has the input's exact bytes, which lets the tests
        // compare them with `assertArrayEquals`.
        ItemImages.thumbnailer = null   // photos are stored as they are
    }

    /**
     * Writes the given bytes to a new temporary file and returns it, so CSV text and encoded bytes
     * can be handed to `parse` as a real file.
     */
    private fun file(bytes: ByteArray) = tmp.newFile().apply { writeBytes(bytes) }

    /**
     * Builds a ZIP with the given entries in the order given; a name may hold folders, such as
     * "menu/photos/karak.jpg".
     */
    private fun zip(vararg entries: Pair<String, ByteArray>) = tmp.newFile().apply {
        ZipOutputStream(outputStream()).use { z -> entries.forEach { (n, b) -> z.putNextEntry(ZipEntry(n)); z.write(b); z.closeEntry() } }
    }

    @Test
    fun parseFindsColumnsByNameOrPrefixInAnyOrder() {
        // Semicolons, so a decimal comma is a decimal point; "Price (BHD)" is the price column.
        val csv = "Arabic Name;Price (BHD);Name;Chef Special;Category;Veg\nكرك;BHD 0,350;Karak;no;drinks;yes\n"
        // Columns are found by header name, so "Category" matches "drinks" to the known category
        // and "BHD 0,350" becomes 0.35 once the currency text is dropped and the comma is read as
        // a decimal point.
        val r = BulkImport.parse(file(csv.toByteArray()), listOf(drinks))
        // The id is taken from the result because the importer makes it; every other field must
        // equal the expected item exactly.
        assertEquals(listOf(MenuItem(r.items.single().id, "Karak", "c_dr", 0.35, isVeg = true, nameAr = "كرك")), r.items)
        assertTrue(r.newCategories.isEmpty() && r.photos.isEmpty())

        // No header row (no "name" and "price…"): the template's column order.
        val plain = BulkImport.parse(file("Tea,Drinks,0.200,no,yes,Hot tea,شاي\n".toByteArray()), listOf(drinks))
        // With no header, the fourth column ("no") is veg and the fifth ("yes") is chef special,
        // as the expected item shows, followed by description and Arabic name.
        assertEquals(MenuItem(plain.items.single().id, "Tea", "c_dr", 0.2, isChefSpecial = true, description = "Hot tea", nameAr = "شاي"), plain.items.single())
    }

    @Test
    fun parseReadsTheEncodingsExcelWrites() {
        val text = "name,price,arabic_name\nKarak,0.3,كرك حليب\n"
        // Each key names its encoding and is passed as the assertion message, so a failure says
        // which encoding went wrong; the first three carry the standard byte order marks.
        val files = mapOf(
            "UTF-8 with BOM" to byteArrayOf(0xEF.toByte(), 0xBB.toByte(), 0xBF.toByte()) + text.toByteArray(Charsets.UTF_8),
            "UTF-16LE with BOM" to byteArrayOf(0xFF.toByte(), 0xFE.toByte()) + text.toByteArray(Charsets.UTF_16LE),
            "UTF-16BE with BOM" to byteArrayOf(0xFE.toByte(), 0xFF.toByte()) + text.toByteArray(Charsets.UTF_16BE),
            "Windows-1256" to text.toByteArray(Charset.forName("windows-1256")),
        )
        for ((what, bytes) in files) {
            // Every variant must yield exactly one item, with both the Latin and the Arabic name
            // decoded.
            val item = BulkImport.parse(file(bytes), listOf(drinks)).items.single()
            assertEquals(what, listOf("Karak", "كرك حليب", 0.3), listOf(item.name, item.nameAr, item.price))
        }
    }

    @Test
    fun parseSkipsRowsWithoutNameOrPriceAndMatchesExistingItems() {
        // An existing item with its own id, description and Arabic name, to show what a matching
        // row keeps.
        val tea = MenuItem("i_tea", "Tea", "c_dr", 0.1, description = "Black", nameAr = "شاي")
        val csv = "name,category,price\n" +
            ",Drinks,0.5\n" +            // no name
            "Juice,Drinks,free\n" +       // no price
            "TEA,Drinks,0.150\n" +        // the existing Tea: keeps its id, description and Arabic name
            "Samosa,,0.2\n" +             // blank category: General, made new
            "Samosa,Snacks,0.25\n"        // the same name again: the later row wins
        // The existing items are passed as the third argument, so rows are matched against them by
        // name.
        val r = BulkImport.parse(file(csv.toByteArray()), listOf(drinks), listOf(tea))
        // Two rows are dropped: one with a blank name, and one whose price "free" is not a number.
        assertEquals(2, r.skipped)
        // The "TEA" row matches "Tea" regardless of case: only the name spelling and the price
        // come from the row, and the item keeps its place at the head of the list.
        assertEquals(tea.copy(name = "TEA", price = 0.15), r.items.first())
        // New categories are listed in first-seen order: a blank category makes "General", then
        // "Snacks" is made for the second Samosa row.
        assertEquals(listOf("General", "Snacks"), r.newCategories.map { it.name })
        val samosa = r.items.single { it.name == "Samosa" }
        // The later Samosa row replaces the earlier one, so the price is 0.25 and the category is
        // the new "Snacks" entry at index 1.
        assertEquals(listOf(0.25, r.newCategories[1].id), listOf(samosa.price, samosa.categoryId))
        // A file of blank lines yields no items and counts no skips.
        assertTrue(BulkImport.parse(file("\n\n".toByteArray()), listOf(drinks)).let { it.items.isEmpty() && it.skipped == 0 })
    }

    @Test
    fun parseZipTakesThePhotosItsImageColumnNames() {
        // Four arbitrary bytes stand for the photo; with no thumbnailer they must come back
        // unchanged.
        val jpeg = byteArrayOf(1, 2, 3, 4)
        val z = zip(
            "menu/menu.csv" to "name,category,price,image\nKarak,Drinks,0.3,karak.JPG\nTea,Drinks,0.1,missing.jpg\nMilk,Drinks,0.2,\n".toByteArray(),
            "menu/photos/karak.jpg" to jpeg,
        )
        // The same `parse` reads a ZIP: it finds menu.csv inside a folder and looks up image names
        // in the photos folder beside it.
        val r = BulkImport.parse(z, listOf(drinks))
        // Rows whose image is missing or blank are still imported; they just get no photo.
        assertEquals(listOf("Karak", "Tea", "Milk"), r.items.map { it.name })
        val karak = r.items.first().id
        // Only Karak has a photo, because "karak.JPG" matches "karak.jpg" whatever the case.
        assertEquals(setOf(karak), r.photos.keys)
        // Stored with the item photos, so it stays after the unpacked ZIP is gone.
        assertEquals(AppPaths.dataDir("itemimages"), r.photos.getValue(karak).parentFile)
        assertArrayEquals(jpeg, r.photos.getValue(karak).readBytes())
    }

    @Test
    fun discountEndDateIsTheEndOfTheTypedDay() {
        // `clear()` zeroes every field first, so the expected value is exactly 23:59:59.999 local
        // time on 25 December.
        val end = Calendar.getInstance().apply { clear(); set(2026, Calendar.DECEMBER, 25, 23, 59, 59); set(Calendar.MILLISECOND, 999) }.timeInMillis
        assertEquals(end, parseEnd(" 25/12/2026 "))
        // An empty string means "no end date" and gives 0, not null.
        assertEquals(0L, parseEnd(""))
        // ISO order, dots and words are rejected, and so is 31/02, a date that does not exist,
        // instead of rolling over into March.
        for (bad in listOf("2026-12-25", "31/02/2026", "25.12.2026", "soon")) assertNull(bad, parseEnd(bad))

        // The end instant itself still counts; no end date never ends; 0 % is never on.
        val d = ItemDiscount("d1", "i1", "Tea", 20.0, endsAt = end)
        assertTrue(d.activeAt(end))
        assertFalse(d.activeAt(end + 1))
        // With `endsAt` at 0 the discount has no end, so it is active even at the largest instant.
        assertTrue(d.copy(endsAt = 0L).activeAt(Long.MAX_VALUE))
        // A 0 % discount is inactive even with an end date still to come.
        assertFalse(d.copy(percent = 0.0).activeAt(0L))
    }

    @Test
    fun fullBackupReadsBackWhatItWrote() {
        // Arabic name, branch and subcategories are set so the round trip covers fields the plain
        // category leaves empty.
        val cats = listOf(drinks.copy(nameAr = "مشروبات", branchId = "b1", subCategories = listOf("Hot", "Cold")))
        val items = listOf(
            MenuItem("i1", "Karak, \"large\"", "c_dr", 0.3, isVeg = true, isChefSpecial = true, description = "Spiced",
                nameAr = "كرك", priceSmall = 0.2, priceMedium = 0.3, priceLarge = 0.4, trackStock = true, stock = 7,
                lowStockAt = 2, subCategory = "Hot"),
            MenuItem("i2", "Water", "c_dr", 0.1),
        )
        val tables = listOf(RestaurantTable("t1", 1, "Table 1", 6, branchId = "b1"))
        val customers = listOf(Customer("cu1", "Salim", "+96891234567", listOf(CustomerEntry("e1", "due", 2.5, 1_000L, "tab", "o1", "cash", "Ali"))))
        val photo = tmp.newFile("karak.jpg").apply { writeBytes(byteArrayOf(9, 8, 7)) }

        // Only "i1" counts as a photo: "i9" belongs to no item in the list, and the file for "i2"
        // does not exist.
        val out = BackupExport.write("Zen Cafe", cats, items, tables, customers, mapOf("i1" to photo.path, "i9" to photo.path, "i2" to "/gone.jpg"))
        // Order of the counts: items 2, photos 1, categories 1, tables 1, customers 1.
        assertEquals(listOf(2, 1, 1, 1, 1), listOf(out.items, out.photos, out.categories, out.tables, out.customers))
        // `read` unpacks into `back.dir`; the test removes that folder itself after checking.
        val back = BackupExport.read(out.file)!!
        assertEquals(cats, back.categories)
        assertEquals(items, back.items)
        assertEquals(tables, back.tables)
        assertEquals(customers, back.customers)
        assertEquals(setOf("i1"), back.photos.keys)
        assertArrayEquals(photo.readBytes(), back.photos.getValue("i1").readBytes())
        back.dir.deleteRecursively()

        // The same ZIP is a bulk upload: its menu.csv and photos.
        val bulk = BulkImport.parse(out.file, cats, items)
        assertEquals(items.map { it.id }, bulk.items.map { it.id })
        assertArrayEquals(photo.readBytes(), bulk.photos.getValue("i1").readBytes())
    }

    @Test
    fun backupReadRefusesOtherZips() {
        // A ZIP with no backup.json is refused with null.
        assertNull(BackupExport.read(zip("menu.csv" to "name,price\nTea,1\n".toByteArray())))
        // A backup.json whose kind is not "full-backup" is also refused.
        assertNull(BackupExport.read(zip("backup.json" to """{"kind":"orders"}""".toByteArray())))
        // The first entry's name climbs out of the unpack folder; the backup is still read, but
        // that entry must not be written beside the folder.
        val escape = zip("../escaped.txt" to "x".toByteArray(), "backup.json" to """{"kind":"full-backup"}""".toByteArray())
        val back = BackupExport.read(escape)!!
        // The backup.json holds only its kind, so it reads back with no items.
        assertTrue(back.items.isEmpty())
        assertFalse(File(back.dir.parentFile, "escaped.txt").exists())
        back.dir.deleteRecursively()
    }
}
