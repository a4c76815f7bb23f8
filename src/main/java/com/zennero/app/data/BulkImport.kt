package com.zennero.app.data

import com.zennero.app.model.Category
import com.zennero.app.model.MenuItem
import java.io.File
import java.io.IOException
import java.nio.ByteBuffer
import java.nio.charset.CharacterCodingException
import java.nio.charset.Charset
import java.nio.charset.CodingErrorAction
import java.nio.file.Files

/**
 * Imports a menu from a CSV file, building on the live catalog:
 * items are matched by name, so an existing item keeps its `id` and only gets
 * updated.
 *
 * Headers don't always match exactly (e.g. `Price (BHD)`). [parse] detects
 * the encoding from the bytes, locates each column by name or prefix, and returns
 * the items in [ParseResult.items] — the caller performs the import.
 *
 * The file pickers and the folder opener reach javax.swing / java.awt through
 * reflection, so they return null or false where those classes are unavailable;
 * when [PlatformHooks.pickFile] is set, it is used instead.
 */
object BulkImport {

    class ParseResult(
        val items: List<MenuItem>,
        val skipped: Int,
        val newCategories: List<Category> = emptyList(),
        /** item id -> its photo, stored with [ItemImages]; only a ZIP brings photos. */
        val photos: Map<String, File> = emptyMap(),
    )

    private const val HEADER = "name,category,price,veg,chef_special,description,arabic_name"

    fun writeTemplate(categories: List<Category>): File {
        val dest = File(AppPaths.reportsDir(), "RPOS_Menu_Template.csv")
        // Falls back to placeholder names when fewer than two categories exist.
        val c1 = categories.getOrNull(0)?.name ?: "Grill"
        val c2 = categories.getOrNull(1)?.name ?: c1
        dest.writeText(
            "\uFEFF$HEADER\n" +
                "Grilled Chicken,$c1,3.500,no,yes,Juicy grilled chicken,دجاج مشوي\n" +
                "Fresh Lime Juice,$c2,1.200,yes,no,Chilled lime juice,عصير ليمون\n",
            Charsets.UTF_8,
        )
        return dest
    }

    fun pickCsvFile(): File? = try {
        val c = Class.forName("javax.swing.JFileChooser")
        val chooser = c.getConstructor().newInstance()
        c.getMethod("setDialogTitle", String::class.java).invoke(chooser, "Select menu CSV file")
        val filterType = Class.forName("javax.swing.filechooser.FileNameExtensionFilter")
        val filter = filterType.getConstructor(String::class.java, Array<String>::class.java)
            .newInstance("CSV files (*.csv)", arrayOf("csv"))
        c.getMethod("setFileFilter", Class.forName("javax.swing.filechooser.FileFilter"))
            .invoke(chooser, filter)
        // The dialog has a null parent. 0 is APPROVE_OPTION, and cancel or error gives null.
        val result = c.getMethod("showOpenDialog", Class.forName("java.awt.Component"))
            .invoke(chooser, null) as Int
        if (result == 0) c.getMethod("getSelectedFile").invoke(chooser) as File else null
    } catch (_: Throwable) {
        null
    }

    fun pickCsvAsync(onPicked: (File?) -> Unit) {
        // When pickFile is null, the chooser runs on the calling thread and its result goes to
        // onPicked.
        PlatformHooks.pickFile?.invoke("*/*", onPicked) ?: onPicked(pickCsvFile())
    }

    /** Picks a logo image. */
    fun pickImageAsync(onPicked: (File?) -> Unit) {
        PlatformHooks.pickFile?.invoke("image/*", onPicked) ?: onPicked(pickImageFile())
    }

    /** Picks a bell sound: MP3 or WAV. */
    fun pickSoundAsync(onPicked: (File?) -> Unit) {
        PlatformHooks.pickFile?.invoke("audio/*", onPicked) ?: onPicked(pickSoundFile())
    }

    private fun pickSoundFile(): File? = try {
        val c = Class.forName("javax.swing.JFileChooser")
        val chooser = c.getConstructor().newInstance()
        c.getMethod("setDialogTitle", String::class.java).invoke(chooser, "Select bell sound")
        val filterType = Class.forName("javax.swing.filechooser.FileNameExtensionFilter")
        val filter = filterType.getConstructor(String::class.java, Array<String>::class.java)
            .newInstance("Sound (MP3, WAV)", arrayOf("mp3", "wav"))
        c.getMethod("setFileFilter", Class.forName("javax.swing.filechooser.FileFilter"))
            .invoke(chooser, filter)
        val result = c.getMethod("showOpenDialog", Class.forName("java.awt.Component"))
            .invoke(chooser, null) as Int
        if (result == 0) c.getMethod("getSelectedFile").invoke(chooser) as File else null
    } catch (_: Throwable) {
        null
    }

    fun pickImageFile(): File? = try {
        val c = Class.forName("javax.swing.JFileChooser")
        val chooser = c.getConstructor().newInstance()
        c.getMethod("setDialogTitle", String::class.java).invoke(chooser, "Select logo image")
        val filterType = Class.forName("javax.swing.filechooser.FileNameExtensionFilter")
        val filter = filterType.getConstructor(String::class.java, Array<String>::class.java)
            .newInstance("Images (PNG, JPG)", arrayOf("png", "jpg", "jpeg"))
        c.getMethod("setFileFilter", Class.forName("javax.swing.filechooser.FileFilter"))
            .invoke(chooser, filter)
        val result = c.getMethod("showOpenDialog", Class.forName("java.awt.Component"))
            .invoke(chooser, null) as Int
        if (result == 0) c.getMethod("getSelectedFile").invoke(chooser) as File else null
    } catch (_: Throwable) {
        null
    }

    /** Copies the chosen image into the logo data folder as logo.<ext> and returns it. */
    fun storeLogo(source: File): File {
        val dir = AppPaths.dataDir("logo")
        val ext = source.extension.lowercase().ifBlank { "png" }
        val dest = File(dir, "logo.$ext")
        // A logo saved earlier under a different extension is left in place.
        source.copyTo(dest, overwrite = true)
        return dest
    }

    /** Opens the file's folder via java.awt.Desktop when available; returns true if it was opened. */
    fun openFolder(file: File): Boolean = try {
        val c = Class.forName("java.awt.Desktop")
        if (c.getMethod("isDesktopSupported").invoke(null) as Boolean) {
            val desktop = c.getMethod("getDesktop").invoke(null)
            // Opens the containing folder, or the path itself when it has no parent.
            c.getMethod("open", File::class.java).invoke(desktop, file.parentFile ?: file)
            true
        } else false
    } catch (_: Throwable) {
        false
    }

    /**
     * Reads a CSV, or a ZIP holding the CSV (menu.csv first) and the photos its image column
     * names; the ZIP is unpacked into a temp folder that is removed afterwards.
     */
    @Throws(IOException::class)
    fun parse(file: File, categories: List<Category>, existingItems: List<MenuItem> = emptyList()): ParseResult {
        val zipped = file.inputStream().use { val head = ByteArray(4); it.read(head) == 4 && head.contentEquals(byteArrayOf(0x50, 0x4B, 0x03, 0x04)) }
        if (!zipped) return parseCsv(file, categories, existingItems, null)
        val dir = Files.createTempDirectory("rpos_import_").toFile()
        try {
            BackupExport.unzip(file, dir)
            val csv = dir.walk().filter { it.isFile && it.extension.equals("csv", true) }
                .sortedBy { if (it.name.equals("menu.csv", true)) 0 else 1 }.firstOrNull()
                ?: throw IOException("no CSV file in the ZIP")
            return parseCsv(csv, categories, existingItems, dir)
        } finally {
            dir.deleteRecursively()
        }
    }

    private fun parseCsv(file: File, categories: List<Category>, existingItems: List<MenuItem>, photoDir: File?): ParseResult {
        // Decode (BOM / UTF-16 / UTF-8, otherwise Windows-1256) and strip the
        // trailing \r that CRLF line endings leave on each line.
        val lines = decode(file.readBytes()).lines().map { it.trimEnd('\r') }.filterNot { it.isBlank() }
        // An empty or all-blank file gives no items and no skipped rows.
        if (lines.isEmpty()) return ParseResult(emptyList(), 0)

        val first = lines.first()
        // The separator is whichever of comma, semicolon or tab occurs most often in the first
        // line, and a tie goes to the earlier one in the list. "name;price;veg" gives ';', and a
        // line with none of them gives ','.
        val sep = listOf(',', ';', '\t').maxByOrNull { c -> first.count { it == c } } ?: ','

        val header = splitCsv(first, sep).map { it.trim().lowercase().replace(" ", "_") }
        // Without both a "name" column and a "price…" column, the first line is read as data and
        // the columns fall back to the fixed template order.
        val hasHeader = header.contains("name") && header.any { it.startsWith("price") }

        // Column lookup: exact match first, then prefix. Thus "price" also matches
        // "price_(bhd)", and "arabic" matches "arabic_name".
        fun col(vararg names: String, fallback: Int): Int {
            if (!hasHeader) return fallback
            val exact = header.indexOfFirst { it in names }
            if (exact >= 0) return exact
            // This can return -1 when nothing matches, and at() then reads that column as an empty
            // string.
            return header.indexOfFirst { h -> names.any { h.startsWith(it) } }
        }
        val ci = col("name", fallback = 0)
        val cc = col("category", fallback = 1)
        val cp = col("price", fallback = 2)
        val cv = col("veg", fallback = 3)
        val ch = col("chef", fallback = 4)
        val cd = col("description", fallback = 5)
        val ca = col("arabic", "name_ar", fallback = 6)
        val cimg = col("image", "photo", fallback = 7)

        fun List<String>.at(i: Int): String = if (i < 0) "" else getOrNull(i)?.trim().orEmpty()

        // Start from the live catalog so rows can reuse existing categories and
        // match existing items by name.
        val list = categories.toMutableList()
        val newCategories = mutableListOf<Category>()
        val existingByName = existingItems.associateBy { it.name.trim().lowercase() }
        // Keyed by lowercase name, so a later row with the same name replaces an earlier one while
        // keeping its first position in the map.
        val staged = mutableMapOf<String, MenuItem>()
        val images = mutableMapOf<String, String>()
        val now = System.currentTimeMillis()

        var skipped = 0
        (if (hasHeader) lines.drop(1) else lines).forEachIndexed { n, line ->
            val cols = splitCsv(line, sep)
            val name = cols.at(ci)
            val price = parsePrice(cols.at(cp), sep)
            // Rows without a name or a parseable price are counted in skipped and not imported.
            if (name.isEmpty() || price == null) {
                skipped++
                return@forEachIndexed
            }
            // A blank category cell maps to "General". Matching is case-insensitive against both
            // name and id.
            val catName = cols.at(cc).ifBlank { "General" }
            val cat = list.firstOrNull { it.name.equals(catName, true) || it.id.equals(catName, true) }
                ?: Category(
                    id = "cat_${now}_${list.size}",
                    name = catName,
                    iconName = "Fastfood",
                    colorHex = CATEGORY_COLORS[newCategories.size % CATEGORY_COLORS.size],
                ).also { list += it; newCategories += it }
            val key = name.lowercase()
            val existing = existingByName[key]
            // An existing item keeps its id. A new one gets the shared timestamp plus the data-row
            // index, which keeps ids distinct within one run.
            staged[key] = MenuItem(
                id = existing?.id ?: "bulk_${now}_$n",
                name = name,
                categoryId = cat.id,
                price = price,
                isVeg = isYes(cols.at(cv)),
                isChefSpecial = isYes(cols.at(ch)),
                description = cols.at(cd).ifBlank { existing?.description.orEmpty() },
                imageCategory = existing?.imageCategory ?: "default",
                nameAr = cols.at(ca).ifBlank { existing?.nameAr.orEmpty() },
            )
            if (photoDir != null) cols.at(cimg).takeIf { it.isNotBlank() }?.let { images[key] = it }
        }

        // Each named photo is looked up by its file name anywhere in the unpacked ZIP and stored
        // under the item's id; a name with no file is left out.
        val photos = mutableMapOf<String, File>()
        if (photoDir != null) for ((key, img) in images) {
            val name = img.substringAfterLast('/').substringAfterLast('\\')
            val src = photoDir.walk().firstOrNull { it.isFile && it.name.equals(name, true) } ?: continue
            val id = staged.getValue(key).id
            photos[id] = ItemImages.store(src, id)
        }

        return ParseResult(staged.values.toList(), skipped, newCategories, photos)
    }

    private val CATEGORY_COLORS = listOf(
        0xFF7F1D1DL,
        0xFF0369A1L,
        0xFF15803DL,
        0xFFB45309L,
        0xFF7C3AEDL,
        0xFFBE185DL,
        0xFF0F766EL,
        0xFF1E293BL,
    )

    private fun splitCsv(line: String, sep: Char): List<String> {
        val out = mutableListOf<String>()
        val sb = StringBuilder()
        var quoted = false
        var i = 0
        while (i < line.length) {
            val ch = line[i]
            when {
                // A doubled quote inside a quoted field stands for one literal quote.
                ch == '"' && quoted && i + 1 < line.length && line[i + 1] == '"' -> {
                    sb.append('"')
                    i++
                }
                // Quote characters only toggle quoting and are never kept. This applies mid-field
                // as well.
                ch == '"' -> quoted = !quoted
                ch == sep && !quoted -> {
                    out += sb.toString()
                    sb.clear()
                }
                else -> sb.append(ch)
            }
            i++
        }
        // The last field is always added, so a trailing separator gives a trailing empty field.
        out += sb.toString()
        return out
    }

    private fun parsePrice(raw: String, sep: Char): Double? {
        // Currency text and spaces are dropped, so "BHD 3.500" becomes "3.500".
        var s = raw.replace(Regex("[^0-9.,]"), "")
        // Comma doubling as the decimal separator only if the CSV isn't comma-delimited.
        if (sep != ',' && ',' in s && '.' !in s) s = s.replace(',', '.')
        return s.replace(",", "").toDoubleOrNull()
    }

    private fun isYes(v: String?): Boolean =
        v?.trim()?.lowercase() in setOf("yes", "y", "true", "1", "نعم")

    /** Detects the encoding from the BOM, else strict UTF-8, else Windows-1256. */
    private fun decode(bytes: ByteArray): String {
        fun has(vararg bom: Int) = bytes.size >= bom.size && bom.indices.all { bytes[it] == bom[it].toByte() }
        return when {
            has(0xEF, 0xBB, 0xBF) -> String(bytes, 3, bytes.size - 3, Charsets.UTF_8)
            has(0xFF, 0xFE) -> String(bytes, 2, bytes.size - 2, Charsets.UTF_16LE)
            has(0xFE, 0xFF) -> String(bytes, 2, bytes.size - 2, Charsets.UTF_16BE)
            else -> try {
                // REPORT makes invalid UTF-8 throw rather than insert replacement characters,
                // which is what lets the Windows-1256 fallback run.
                Charsets.UTF_8.newDecoder()
                    .onMalformedInput(CodingErrorAction.REPORT)
                    .decode(ByteBuffer.wrap(bytes))
                    .toString()
            } catch (_: CharacterCodingException) {
                // Not valid UTF-8 -> Windows-1256 (Arabic).
                String(bytes, Charset.forName("windows-1256"))
            }
        }
    }
}
