/*
 * Exports and merge-restores the full backup, announces orders that have become ready, and manages
 * a custom bell sound. Export and restore start from a snapshot of `_uiState`. Restore merges in a
 * fixed order: categories first, so items can be remapped onto matched category ids, then items,
 * tables, customers, and finally photos, whose keys are checked against the ids of the uploaded
 * items. Choosing a bell keeps one file in the sounds folder and saves its path to config and to
 * state, where `ringBell` reads it.
 */
package com.zennero.app.viewmodel

import androidx.lifecycle.ViewModel
import com.zennero.app.data.AppPaths
import com.zennero.app.data.BackupExport
import com.zennero.app.data.BulkImport
import com.zennero.app.data.ItemImages
import com.zennero.app.data.LocalStore
import com.zennero.app.data.PlatformHooks
import com.zennero.app.data.TableRequest
import com.zennero.app.model.Category
import com.zennero.app.model.MenuItem
import com.zennero.app.model.OrderRecord
import kotlinx.coroutines.flow.update
import java.io.File

class PosViewModel : ViewModel() {

    /** "qty name, qty name" text for a table request; with [arabic], a matching menu item's Arabic name is used when set. */
    private fun tableRequestItemsText(request: TableRequest, menu: List<MenuItem>, arabic: Boolean): String =
        request.items.joinToString(", ") { i ->
            val name = if (arabic) {
                // An item matches by id or by case-insensitive name, and a missing or blank Arabic
                // name falls back to the request's name, so quantity 2 of "Tea" always yields "2
                // Tea".
                menu.firstOrNull { it.id == i.itemId || it.name.equals(i.name, ignoreCase = true) }
                    ?.nameAr?.takeIf { it.isNotBlank() } ?: i.name
            } else i.name
            "${i.quantity} $name"
        }

    /**
     * Writes a full "All Backup" (categories, items, tables, customers, photos). Returns the result and an empty
     * string, or null and the error message.
     */
    fun exportFullBackup(): Pair<BackupExport.Result?, String> {
        val s = _uiState.value
        return try {
            // The raw lists are preferred, and the display lists are used only when the raw ones
            // are empty.
            val cats = s.rawCategories.ifEmpty { s.categories }
            // `distinctBy` keeps the first item for each id, so no id is written twice.
            val items = s.rawItems.ifEmpty { s.allMenuItems }.distinctBy { it.id }
            BackupExport.write(s.restaurantName, cats, items, s.tables, s.customers, s.itemImages) to ""
        } catch (e: Exception) {
            // A null exception message becomes "unknown error", so the caller always gets text.
            null to (e.message ?: "unknown error")
        }
    }

    /**
     * RESTORE a full "All Backup" zip (menu + photos + customers + tables). MERGES by id/name/number — never overwrites
     * what already exists — and remaps imported items onto THIS shop's category ids, so categories never duplicate.
     * Returns a human summary.
     */
    fun restoreFullBackup(zip: File): String {
        // A branch device is refused before the zip is read, so nothing is unpacked.
        if (_uiState.value.isBranchDevice) return "A backup can only be restored on the main store."
        // When `read` returns null the method returns before the try, so the `finally` cleanup
        // only runs for a parsed backup.
        val parsed = BackupExport.read(zip) ?: return "This is not an RPOS All Backup file."
        return try {
            val cur = _uiState.value

            // ── CATEGORIES: add only ones we don't already have (match by id OR name); remember old id → current id ──
            val catMap = HashMap<String, String>()
            val newCats = ArrayList<Category>()
            parsed.categories.forEach { c ->
                val hit = cur.categories.firstOrNull { it.id == c.id || it.name.equals(c.name, ignoreCase = true) }
                // A matched category records its old-to-current id mapping and is not added. An
                // unmatched one is added with its own id and stays out of `catMap`, so its items
                // keep their original `categoryId`.
                if (hit != null) catMap[c.id] = hit.id else newCats.add(c)
            }

            // ── ITEMS: skip any whose name already exists; map categoryId to current ids ──
            val mappedItems = parsed.items.map { mi -> val ni = catMap[mi.categoryId]; if (ni != null) mi.copy(categoryId = ni) else mi }
            // Names are compared trimmed and lower-cased, so a backup item named " Tea " is
            // skipped when "tea" already exists.
            val existing  = cur.allMenuItems.map { it.name.trim().lowercase() }.toSet()
            val toUpload  = mappedItems.filter { it.name.trim().lowercase() !in existing }
            // The upload call is skipped when there are no new items and no new categories.
            if (toUpload.isNotEmpty() || newCats.isNotEmpty()) bulkUploadMenuItems(toUpload, newCats)

            // ── TABLES: add only ones whose number doesn't already exist on this branch; give clashing ids a new one ──
            val addedTables = parsed.tables.filter { t -> cur.tables.none { it.number == t.number && it.branchId == t.branchId } }
                .map { t -> if (cur.tables.any { it.id == t.id }) t.copy(id = "t_${System.currentTimeMillis()}_${t.number}") else t }
            // A table is new only if no existing table has the same number on the same branch. A
            // new table whose id clashes gets "t_<millis>_<number>" as its id.
            if (addedTables.isNotEmpty()) {
                _uiState.update { it.copy(tables = it.tables + addedTables) }
                syncCatalogWithCloud()
            }

            // ── CUSTOMERS: add new, merge ledger entries into ones matched by phone ──
            val merged = _uiState.value.customers.toMutableList()
            var addedCust = 0
            parsed.customers.forEach { b ->
                val idx = merged.indexOfFirst { phoneKey(it.phone) == phoneKey(b.phone) && b.phone.isNotBlank() }
                if (idx < 0) { merged.add(b); addedCust++ }
                else {
                    val have = merged[idx].entries.map { it.id }.toSet()
                    val newE = b.entries.filter { it.id !in have }
                    if (newE.isNotEmpty()) merged[idx] = merged[idx].copy(entries = merged[idx].entries + newE)
                }
            }
            _uiState.update { it.copy(customers = merged) }
            saveCustomers()

            // ── PHOTOS: unpack into the image store for ids not yet imaged; set the paths ──
            val added = HashMap<String, String>()
            val liveIds = toUpload.map { it.id }.toSet()
            parsed.photos.forEach { (key, bytes) ->
                val knownLive = key in liveIds
                // A photo is stored for an uploaded item, or for an existing named item that has
                // no image yet. All other keys are ignored.
                val neutralNeedsPhoto = !knownLive && cur.allMenuItems.any { it.id == key && it.name.isNotBlank() } && !cur.itemImages.containsKey(key)
                if (knownLive || neutralNeedsPhoto) {
                    try {
                        // If storing one photo fails, that photo is silently skipped and not
                        // counted, and the loop goes on to the next.
                        added[key] = ItemImages.store(bytes, key).absolutePath
                    } catch (e: Exception) {
                    }
                }
            }
            if (added.isNotEmpty()) setItemImages(added)
            "✅ Backup restored: ${toUpload.size} items, ${newCats.size} categories, ${addedTables.size} tables, $addedCust customers, ${added.size} photos added."
        } catch (e: Exception) {
            "Could not restore the backup: ${e.message}"
        } finally {
            // The unpacked folder is deleted whether the restore succeeded or failed.
            parsed.dir.deleteRecursively()
        }
    }

    /** Orders that just became ready: a notification for each, then each is spoken aloud in the spoken language. */
    private fun announceReady(orders: List<OrderRecord>) {
        for (o in orders) {
            // The number falls back from `orderNo`, to `dailyOrderNo`, to the text after the id's
            // last '-'. For example, "ord-42" becomes "42" when the first two are blank.
            val no = o.orderNo.ifBlank { dailyOrderNo(o.id).ifBlank { o.id.substringAfterLast('-') } }
            PlatformHooks.notifyOrder?.invoke("✅ Order #$no is ready", o.source)
        }
        // Every notification is posted before any speech. Without a speak hook, nothing is spoken.
        val speak = PlatformHooks.speak
        if (speak != null) {
            val lang = spokenLang(_uiState.value.currentLanguage)
            for (o in orders) {
                val no = o.orderNo.ifBlank { dailyOrderNo(o.id).ifBlank { o.id.substringAfterLast('-') } }
                // Any language other than Arabic or Bengali gets the English phrase, and the
                // resolved language is passed along with the text.
                speak.invoke(
                    when (lang) {
                        "Arabic" -> "الطلب رقم $no جاهز"
                        "Bengali" -> "$no নম্বর অর্ডার রেডি"
                        else -> "Order number $no is ready"
                    },
                    lang
                )
            }
        }
    }

    fun ringBell() {
        PlatformHooks.playBell?.invoke(_uiState.value.bellSoundPath)
    }

    /**
     * Lets the owner pick an mp3/wav bell sound; the chosen file is copied into the app's own sounds folder
     * (replacing the previous bell) and its path saved as `bellSound`. An EMPTY bellSound = the built-in bell.
     */
    fun chooseBellSound() {
        BulkImport.pickSoundAsync { src ->
            if (src == null) return@pickSoundAsync
            try {
                // Any extension other than mp3 or wav is saved under an .mp3 name.
                val ext = src.extension.lowercase().let { if (it == "mp3" || it == "wav") it else "mp3" }
                val dir = AppPaths.dataDir("sounds")
                // ONE bell sound at a time: drop any previous bell file(s) so stale picks don't pile up.
                dir.listFiles()?.forEach { it.delete() }
                val dest = File(dir, "bell_${System.currentTimeMillis()}.$ext")
                src.copyTo(dest, overwrite = true)
                // Config, then state, then `ringBell` must run in this order, so the bell that
                // plays reads the new path.
                LocalStore.updateConfig(mapOf("bellSound" to dest.absolutePath))
                _uiState.update { it.copy(bellSoundPath = dest.absolutePath) }
                ringBell()   // play the NEW bell now so the owner hears it
                showSnackBar("🔔 Bell sound set: ${src.name}")
            } catch (e: Exception) {
                e.printStackTrace()
                showSnackBar("Could not use that sound file.")
            }
        }
    }

    /** Restore the built-in bell (clears the custom file). */
    fun useDefaultBellSound() {
        AppPaths.dataDir("sounds").listFiles()?.forEach { it.delete() }
        // The config gets an empty string while the state gets null, and both stand for the
        // built-in bell.
        LocalStore.updateConfig(mapOf("bellSound" to ""))
        _uiState.update { it.copy(bellSoundPath = null) }
        ringBell()
    }

}
