/*
 * Packs a shop's categories, menu items, tables, customers and item photos into one ZIP in the
 * reports folder, and unpacks such a ZIP back into model objects. write copies the photos first
 * and records each item's entry name, so menu.csv and backup.json point at the same file. Every
 * text entry then goes through writeEntry, which adds a UTF-8 byte order mark only to CSVs. read
 * unpacks everything into a new temp folder and requires backup.json with kind full-backup. It
 * rebuilds categories, items and tables field by field, using defaults for missing keys, while
 * customers pass through CustomerCodec in both directions. read never looks at the CSVs.
 */
package com.zennero.app.data

import com.zennero.app.model.Category
import com.zennero.app.model.MenuItem
import com.zennero.app.model.RestaurantTable
import com.zennero.app.model.TableStatus
import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.nio.file.Files
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.zip.ZipEntry
import java.util.zip.ZipInputStream
import java.util.zip.ZipOutputStream
import org.json.JSONArray
import org.json.JSONObject

/**
 * Whole-shop backup in one ZIP: CSVs that open in Excel, plus backup.json and
 * the photos so the menu can be restored:
 *
 *   RPOS_Full_Backup_<Shop>_<stamp>.zip
 *   ├── menu.csv                 every item — name, price, sizes, category, stock
 *   ├── photos/<Name>_<id>.jpg   one image per item that has one
 *   ├── data/categories.csv
 *   ├── data/tables.csv
 *   ├── data/customers.csv       name, phone and balance owed
 *   ├── data/customer_ledger.csv every ledger entry, dated
 *   ├── backup.json              everything above, structured (parsed by [read])
 *   └── README.txt
 */
object BackupExport {

    /**
     * Makes one CSV field: null becomes empty and CR or LF become spaces, so a row never breaks. A
     * value with a comma or quote is wrapped in quotes with inner quotes doubled, e.g. Tea, "hot"
     * becomes "Tea, ""hot""".
     */
    private fun csv(v: Any?): String {
        val s = (v?.toString() ?: "").replace("\r", " ").replace("\n", " ")
        return if (s.contains(',') || s.contains('"')) "\"" + s.replace("\"", "\"\"") + "\"" else s
    }

    /**
     * Every row, the last included, ends with a bare LF, and each column goes through csv.
     */
    private fun row(vararg cols: Any?): String =
        cols.joinToString(",") { csv(it) } + "\n"

    private fun yn(b: Boolean) = if (b) "yes" else "no"

    /**
     * The English locale keeps the decimal separator a dot whatever the device locale, with three
     * places, e.g. 1.5 becomes 1.500.
     */
    private fun money(v: Double) = String.format(Locale.ENGLISH, "%.3f", v)

    /**
     * Each run of other characters becomes one underscore, then outer underscores are trimmed and
     * the result is cut to 40 characters, e.g. "Chicken Shawarma (L)" becomes Chicken_Shawarma_L;
     * a name with no usable characters gives "item".
     */
    private fun safeName(s: String) =
        s.replace(Regex("[^A-Za-z0-9._-]+"), "_").trim('_').take(40).ifBlank { "item" }

    /**
     * Only photos is counted during the write; the other counts are the sizes of the input lists.
     */
    class Result(val file: File, val items: Int, val photos: Int, val categories: Int, val tables: Int, val customers: Int)

    /**
     * @param itemImages map of item id -> path of the image file to bundle. Files that
     *   are missing or fail to copy are skipped.
     */
    fun write(
        shopName: String,
        categories: List<Category>,
        items: List<MenuItem>,
        tables: List<RestaurantTable>,
        customers: List<Customer>,
        itemImages: Map<String, String>,
    ): Result {
        /**
         * The stamp has minute precision, so two backups of the same shop within one minute get
         * the same name and the second replaces the first.
         */
        val stamp = SimpleDateFormat("yyyy-MM-dd_HHmm", Locale.ENGLISH).format(Date())
        val out = File(AppPaths.reportsDir(), "RPOS_Full_Backup_${safeName(shopName)}_$stamp.zip")
        /**
         * Used only by menu.csv; an item whose categoryId is not in this map is shown as General.
         */
        val catById = categories.associate { it.id to it.name }

        var photos = 0
        /**
         * use closes the stream, which writes the ZIP directory, even when a step throws; the
         * exception still leaves write.
         */
        ZipOutputStream(BufferedOutputStream(FileOutputStream(out))).use { zip ->
            // ── photos first, so the CSV and the JSON can point at them ──
            val photoFor = HashMap<String, String>()   // item id -> file name under photos/
            for ((id, path) in itemImages) {
                // Images whose file is gone, or whose id matches no item, are skipped without a
                // trace; the item lookup is a linear scan per image.
                val src = File(path).takeIf { it.exists() } ?: continue
                val item = items.firstOrNull { it.id == id } ?: continue
                // The id suffix keeps same-named items apart, e.g. "Falafel Wrap" with id
                // a1b2c3d4e5f6g7 gives Falafel_Wrap_c3d4e5f6g7.jpg; the .jpg ending is used
                // whatever the source format.
                val name = "${safeName(item.name)}_${safeName(id).takeLast(10)}.jpg"
                // photoFor and the counter change only after closeEntry returns, so an image that
                // failed is never named in menu.csv or backup.json.
                try {
                    zip.putNextEntry(ZipEntry("photos/$name"))
                    FileInputStream(src).use { it.copyTo(zip) }
                    zip.closeEntry()
                    photoFor[id] = name
                    photos++
                } catch (_: Exception) { /* skip this one photo */ }
            }

            // ── menu.csv — the human-readable master list ──
            run {
                // The header's column order must match the order of the arguments passed to row
                // below.
                val csv = StringBuilder(
                    "name,category,price,veg,chef_special,description,arabic_name,image," +
                        "sub_category,price_small,price_medium,price_large,track_stock,stock\n"
                )
                for (it in items) {
                    csv.append(
                        row(
                            it.name, catById[it.categoryId] ?: "General", money(it.price),
                            yn(it.isVeg), yn(it.isChefSpecial), it.description, it.nameAr,
                            photoFor[it.id] ?: "",
                            it.subCategory, money(it.priceSmall), money(it.priceMedium), money(it.priceLarge),
                            yn(it.trackStock), it.stock,
                        )
                    )
                }
                writeEntry(zip, "menu.csv", csv.toString())
            }

            // ── categories / tables ──
            run {
                val csv = StringBuilder("id,name,arabic_name,icon,color,branch,sub_categories\n")
                for (c in categories)
                    // Masking drops the alpha byte, e.g. 0xFF64748B prints as #64748B;
                    // sub-categories are joined with semicolons so they stay in one field.
                    csv.append(
                        row(
                            c.id, c.name, c.nameAr, c.iconName,
                            "#%06X".format(c.colorHex and 0xFFFFFF), c.branchId,
                            c.subCategories.joinToString(";"),
                        )
                    )
                writeEntry(zip, "data/categories.csv", csv.toString())
            }
            run {
                val csv = StringBuilder("number,name,capacity,branch\n")
                // Table ids are not in this CSV; only backup.json carries them.
                for (t in tables) csv.append(row(t.number, t.name, t.capacity, t.branchId))
                writeEntry(zip, "data/tables.csv", csv.toString())
            }

            // ── customers.csv — who owes what ──
            run {
                val csv = StringBuilder("name,phone,owes\n")
                // The balance is written as the owes column with three decimals.
                for (c in customers) csv.append(row(c.name, c.phone, money(c.balance)))
                writeEntry(zip, "data/customers.csv", csv.toString())
            }
            // ── customer_ledger.csv — every ledger entry, one row each ──
            run {
                // Dates are formatted in the device's default time zone.
                val fmt = SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.ENGLISH)
                val csv = StringBuilder(
                    "customer,phone,date,type,amount,method,bill,note,by\n"
                )
                for (c in customers) {
                    // Entries are sorted oldest first within each customer, and customers keep
                    // their list order.
                    for (e in c.entries.sortedBy { it.at }) {
                        csv.append(
                            row(
                                c.name, c.phone, fmt.format(Date(e.at)), e.kind, money(e.amount),
                                e.method, e.orderId, e.note, e.by,
                            )
                        )
                    }
                }
                writeEntry(zip, "data/customer_ledger.csv", csv.toString())
            }

            // ── backup.json — structured, for machines ──
            run {
                // created is epoch milliseconds; read checks only the kind field.
                val root = JSONObject().put("app", "RPOS").put("kind", "full-backup")
                    .put("created", System.currentTimeMillis()).put("shop", shopName)
                val cArr = JSONArray()
                for (c in categories)
                    // colorHex is stored as the full value with alpha, unlike the masked hex in
                    // categories.csv.
                    cArr.put(
                        JSONObject().put("id", c.id).put("name", c.name).put("nameAr", c.nameAr)
                            .put("icon", c.iconName).put("colorHex", c.colorHex)
                            .put("branchId", c.branchId).put("subCategories", JSONArray(c.subCategories))
                    )
                val iArr = JSONArray()
                for (it in items)
                    // photo is a bare file name under photos/, or empty; read resolves it against
                    // the folder it unpacked into.
                    iArr.put(
                        JSONObject().put("id", it.id).put("name", it.name).put("nameAr", it.nameAr)
                            .put("categoryId", it.categoryId).put("price", it.price).put("isVeg", it.isVeg)
                            .put("isChefSpecial", it.isChefSpecial).put("description", it.description)
                            .put("priceSmall", it.priceSmall).put("priceMedium", it.priceMedium)
                            .put("priceLarge", it.priceLarge).put("trackStock", it.trackStock)
                            .put("stock", it.stock).put("lowStockAt", it.lowStockAt)
                            .put("subCategory", it.subCategory)
                            .put("photo", photoFor[it.id] ?: "")
                    )
                val tArr = JSONArray()
                for (t in tables)
                    tArr.put(
                        JSONObject().put("id", t.id).put("number", t.number).put("name", t.name)
                            .put("capacity", t.capacity).put("branchId", t.branchId)
                    )
                root.put("categories", cArr).put("items", iArr).put("tables", tArr)
                // CustomerCodec's output is parsed back into a JSONArray, so it must be JSON array
                // text for this line not to throw.
                root.put("customers", JSONArray(CustomerCodec.encode(customers)))
                // Indented by two spaces; writeEntry adds no byte order mark here because the name
                // does not end in .csv.
                writeEntry(zip, "backup.json", root.toString(2))
            }

            // README uses CRLF line endings, and its photo count is the number actually bundled,
            // not the number of images passed in.
            writeEntry(
                zip, "README.txt",
                buildString {
                    append("RPOS full backup of $shopName\r\n")
                    append(
                        "Made: ${SimpleDateFormat("dd MMM yyyy HH:mm", Locale.ENGLISH).format(Date())}\r\n"
                    )
                    append("\r\n")
                    append("${items.size} food items, $photos photos, ${categories.size} categories, ${tables.size} tables, ${customers.size} customers.\r\n")
                    append("\r\n")
                    append("To bring the menu back (on this or another PC): Inventory > Bulk Upload / Download > 1-Click Bulk Upload Items, choose this ZIP.\r\n")
                    append("Items, categories and photos are restored. Customers: data/customers.csv and customer_ledger.csv open in Excel; backup.json holds everything.\r\n")
                    append("Keep this file safe: it contains your customers' phone numbers.\r\n")
                },
            )
        }
        /**
         * Built after the use block has closed the stream, so the file is complete when the caller
         * gets it.
         */
        return Result(out, items.size, photos, categories.size, tables.size, customers.size)
    }

    /**
     * The whole text is encoded in one piece; the entry is closed before the next putNextEntry.
     */
    private fun writeEntry(zip: ZipOutputStream, name: String, text: String) {
        zip.putNextEntry(ZipEntry(name))
        // BOM so Excel reads the CSVs as UTF-8 (Arabic included)
        val bom = if (name.endsWith(".csv")) "\uFEFF" else ""
        zip.write((bom + text).toByteArray(Charsets.UTF_8))
        zip.closeEntry()
    }

    // ────────────────────────────────────────────────────────────────────────
    // Reading one back
    // ────────────────────────────────────────────────────────────────────────

    class Restored(
        val categories: List<Category>,
        val items: List<MenuItem>,
        val tables: List<RestaurantTable>,
        val customers: List<Customer>,
        /** item id -> unpacked image file */
        val photos: Map<String, File>,
        /** where the zip was unpacked; left in place for the caller */
        val dir: File,
    )

    /** Unpacks [zipFile] into [dir]. */
    internal fun unzip(zipFile: File, dir: File) {
        ZipInputStream(BufferedInputStream(FileInputStream(zipFile))).use { zs ->
            var entry = zs.nextEntry
            while (entry != null) {
                // refuse anything that climbs out of the folder
                val out = File(dir, entry.name).canonicalFile
                // An entry is unpacked only if it is a file whose canonical path starts with
                // the folder's canonical path, so a name such as ../x is skipped; folders come
                // from mkdirs.
                if (!entry.isDirectory && out.path.startsWith(dir.canonicalPath)) {
                    out.parentFile?.mkdirs()
                    // copyTo stops at the end of the current entry, because the ZipInputStream
                    // reports end of stream there.
                    out.outputStream().use { zs.copyTo(it) }
                }
                entry = zs.nextEntry
            }
        }
    }

    /**
     * Unpacks a full-backup ZIP and parses backup.json out of it. Null when the
     * zip cannot be read or is not a full backup.
     */
    fun read(zipFile: File): Restored? {
        /**
         * The folder is created outside the try, so a failure to create it is thrown from read
         * instead of giving null.
         */
        val dir = Files.createTempDirectory("rpos_restore_").toFile()
        return try {
            unzip(zipFile, dir)
            val jsonFile = File(dir, "backup.json")
            if (!jsonFile.isFile) { dir.deleteRecursively(); return null }
            // A leading byte order mark is stripped even though write never puts one on the JSON.
            val json = JSONObject(jsonFile.readText(Charsets.UTF_8).removePrefix("\uFEFF"))
            // A readable ZIP of some other kind also gives null, and its unpacked folder is
            // removed first.
            if (json.optString("kind") != "full-backup") { dir.deleteRecursively(); return null }

            // id and name use getString, so a category missing either throws into the catch and
            // the whole restore gives null; the other fields fall back to defaults such as the
            // Fastfood icon and colour 0xFF64748B.
            val categories = json.optJSONArray("categories")?.let { a ->
                (0 until a.length()).map { a.getJSONObject(it) }.map { o ->
                    val subs = o.optJSONArray("subCategories")?.let { s ->
                        (0 until s.length()).map { s.getString(it) }
                    } ?: emptyList()
                    Category(
                        id = o.getString("id"), name = o.getString("name"),
                        iconName = o.optString("icon", "Fastfood"),
                        colorHex = o.optLong("colorHex", 0xFF64748BL),
                        nameAr = o.optString("nameAr"),
                        branchId = o.optString("branchId"),
                        subCategories = subs,
                    )
                }
            } ?: emptyList()

            // item -> its photo, pointed at the file we just unpacked
            val photos = mutableMapOf<String, File>()
            val items = json.optJSONArray("items")?.let { a ->
                (0 until a.length()).map { a.getJSONObject(it) }.map { o ->
                    val id = o.getString("id")
                    // optString yields an empty string when the key is missing, so no photo is
                    // looked for.
                    val img = o.optString("photo")
                    if (img.isNotBlank()) {
                        val f = File(dir, "photos/$img")
                        // An item is put in photos only if its image was actually unpacked;
                        // otherwise it simply has no entry.
                        if (f.isFile) photos[id] = f
                    }
                    // Missing fields take defaults: prices 0.0, stock 0, lowStockAt 5, flags
                    // false, text empty.
                    MenuItem(
                        id = id, name = o.getString("name"),
                        categoryId = o.optString("categoryId"),
                        price = o.optDouble("price", 0.0),
                        isVeg = o.optBoolean("isVeg"),
                        isChefSpecial = o.optBoolean("isChefSpecial"),
                        description = o.optString("description"),
                        nameAr = o.optString("nameAr"),
                        priceSmall = o.optDouble("priceSmall", 0.0),
                        priceMedium = o.optDouble("priceMedium", 0.0),
                        priceLarge = o.optDouble("priceLarge", 0.0),
                        trackStock = o.optBoolean("trackStock"),
                        stock = o.optInt("stock"),
                        lowStockAt = o.optInt("lowStockAt", 5),
                        subCategory = o.optString("subCategory"),
                    )
                }
            } ?: emptyList()

            // Every table comes back AVAILABLE whatever it was, with capacity 4 when the key is
            // missing.
            val tables = json.optJSONArray("tables")?.let { a ->
                (0 until a.length()).map { a.getJSONObject(it) }.map { o ->
                    RestaurantTable(
                        id = o.getString("id"), number = o.optInt("number"),
                        name = o.optString("name"), capacity = o.optInt("capacity", 4),
                        status = TableStatus.AVAILABLE, branchId = o.optString("branchId"),
                    )
                }
            } ?: emptyList()

            // When there is no customers array, null is passed to the decoder.
            val customers = CustomerCodec.decode(json.optJSONArray("customers")?.toString())

            Restored(categories, items, tables, customers, photos, dir)
        } catch (_: Exception) {
            // Any exception, including malformed JSON, removes the unpacked folder and gives null.
            dir.deleteRecursively(); null
        }
    }
}
