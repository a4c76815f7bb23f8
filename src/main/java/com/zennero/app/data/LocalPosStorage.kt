/*
 * Keeps a POS app's orders and its offline catalog of categories, menu items and tables as two
 * JSON files in the directory returned by AppPaths.dataDir. Orders go out through orderToJson in
 * saveOrders and come back through orderFromJson in loadOrders, and the whole list is rewritten on
 * each save. The catalog goes out through catalogToJson in saveCatalog, which adds the store and a
 * dirty flag. loadCatalog parses it back with catalogFromJson into a SavedCatalog. The save and
 * load methods share one lock, and they print any exception instead of throwing it, so a failed
 * load shows up to callers only as null.
 */
package com.zennero.app.data

import com.zennero.app.model.Category
import com.zennero.app.model.MenuItem
import com.zennero.app.model.OrderItemRecord
import com.zennero.app.model.OrderRecord
import com.zennero.app.model.RestaurantTable
import com.zennero.app.model.TableStatus
import java.io.File
import org.json.JSONArray
import org.json.JSONObject

/**
 * Persists orders to `AppPaths.dataDir()/pos_data.json` and the offline catalog to
 * `catalog.json`, each tagged with the normalized store name so data from another store is ignored.
 */
object LocalPosStorage {

    /**
     * The path is resolved on each call from the same dataDir argument that catalogFile uses, so
     * both files sit in one directory.
     */
    private fun storageFile(): File {
        val dir = AppPaths.dataDir(".rpos_data")
        return File(dir, "pos_data.json")
    }

    /**
     * The lock is the LocalPosStorage object's monitor, which all four save/load methods share, so
     * an orders write and a catalog read never overlap within one process. The list replaces the
     * file's contents outright, with no merge with orders already on disk.
     */
    @Synchronized
    fun saveOrders(store: String, orders: List<OrderRecord>) {
        try {
            val ordersArray = JSONArray()
            for (ord in orders) {
                ordersArray.put(orderToJson(ord))
            }
            // The store is normalized the same way loadOrders normalizes its argument, e.g. " Main
            // Cafe " is stored as "main cafe", so the two match regardless of case or padding.
            val root = JSONObject()
                .put("store", store.trim().lowercase())
                .put("orders", ordersArray)
            val file = storageFile()
            // The file is written in place, without the temp-file step that saveCatalog uses, and
            // toString(2) indents the JSON by two spaces.
            file.writeText(root.toString(2), Charsets.UTF_8)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Returns null for a missing or blank file, a blank or mismatched store, a missing orders
     * array, no usable orders or any parse error. It never returns an empty list, so callers can't
     * tell "no orders" apart from "nothing readable".
     */
    @Synchronized
    fun loadOrders(store: String): List<OrderRecord>? {
        try {
            val file = storageFile()
            if (!file.exists()) return null
            val raw = file.readText(Charsets.UTF_8)
            if (raw.isBlank()) return null
            val root = JSONObject(raw)
            // A blank store argument is rejected before the comparison, so orders saved under a
            // blank store can't be read back.
            if (store.isBlank() || root.optString("store") != store.trim().lowercase()) {
                return null
            }
            val arr = root.optJSONArray("orders") ?: return null
            // Entries that aren't JSON objects, or that lack a non-blank id, become null in
            // orderFromJson and are dropped here.
            val list = (0 until arr.length()).mapNotNull { idx ->
                orderFromJson(arr.optJSONObject(idx))
            }
            return if (list.isEmpty()) null else list
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return null
    }

    // ── Offline catalog (categories, menu items, tables) ─────────────────────

    private fun catalogFile(): File =
        File(AppPaths.dataDir(".rpos_data"), "catalog.json")

    /**
     * Builds the catalog object that saveCatalog writes, with array keys and field names that must
     * match what catalogFromJson reads. Table status isn't written, because catalogFromJson resets
     * it on load.
     */
    fun catalogToJson(
        categories: List<Category>,
        menuItems: List<MenuItem>,
        tables: List<RestaurantTable>,
    ): JSONObject {
        val catArr = JSONArray().apply {
            categories.forEach { c ->
                put(
                    JSONObject()
                        .put("id", c.id)
                        .put("name", c.name)
                        .put("iconName", c.iconName)
                        .put("colorHex", c.colorHex)
                        .put("nameAr", c.nameAr)
                )
            }
        }
        val itemArr = JSONArray().apply {
            menuItems.forEach { m ->
                put(
                    JSONObject()
                        .put("id", m.id)
                        .put("name", m.name)
                        .put("categoryId", m.categoryId)
                        .put("price", m.price)
                        .put("isVeg", m.isVeg)
                        .put("isChefSpecial", m.isChefSpecial)
                        .put("description", m.description)
                        .put("imageCategory", m.imageCategory)
                        .put("nameAr", m.nameAr)
                        .put("priceSmall", m.priceSmall)
                        .put("priceMedium", m.priceMedium)
                        .put("priceLarge", m.priceLarge)
                        .put("trackStock", m.trackStock)
                        .put("stock", m.stock)
                        .put("lowStockAt", m.lowStockAt)
                )
            }
        }
        val tableArr = JSONArray().apply {
            tables.forEach { t ->
                put(
                    JSONObject()
                        .put("id", t.id)
                        .put("number", t.number)
                        .put("name", t.name)
                        .put("capacity", t.capacity)
                        .put("waiterName", t.waiterName)
                        .put("branchId", t.branchId)
                )
            }
        }
        return JSONObject()
            .put("categories", catArr)
            .put("menuItems", itemArr)
            .put("tables", tableArr)
    }

    /**
     * Writes the catalog tagged with the normalized store and the dirty flag exactly as passed.
     * loadCatalog returns that flag unchanged, defaulting to false if it's absent.
     */
    @Synchronized
    fun saveCatalog(
        store: String,
        categories: List<Category>,
        menuItems: List<MenuItem>,
        tables: List<RestaurantTable>,
        dirty: Boolean,
    ) {
        try {
            val root = catalogToJson(categories, menuItems, tables)
                .put("store", store.trim().lowercase())
                .put("dirty", dirty)
            val file = catalogFile()
            // Write to a temp file first, then move it over the real catalog
            val tmp = File(file.parentFile, "catalog.json.tmp")
            tmp.writeText(root.toString(2), Charsets.UTF_8)
            // File.renameTo reports failure by returning false, which on some platforms happens
            // when the target already exists. The fallback deletes the old catalog and retries
            // once, and it ignores the result of that retry.
            if (!tmp.renameTo(file)) {
                file.delete()
                tmp.renameTo(file)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * store holds the normalized value read from the file, not the caller's original spelling.
     */
    class SavedCatalog(
        val store: String,
        val categories: List<Category>,
        val menuItems: List<MenuItem>,
        val tables: List<RestaurantTable>,
        val dirty: Boolean,
    )

    /**
     * Unlike loadOrders, there is no blank-store check and no null for empty lists. A matching
     * file with no categories, items or tables still yields a SavedCatalog.
     */
    @Synchronized
    fun loadCatalog(store: String): SavedCatalog? {
        try {
            val file = catalogFile()
            if (!file.exists()) return null
            // A blank or malformed file makes the JSONObject constructor throw, which the catch
            // turns into null.
            val root = JSONObject(file.readText(Charsets.UTF_8))
            if (root.optString("store") != store.trim().lowercase()) return null
            val (cats, items, tables) = catalogFromJson(root)
            return SavedCatalog(
                store = root.optString("store"),
                categories = cats,
                menuItems = items,
                tables = tables,
                dirty = root.optBoolean("dirty", false),
            )
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return null
    }

    /**
     * Returns an empty list when the key is missing or not an array, and skips elements that
     * aren't objects.
     */
    private fun catalogFromJsonObjects(root: JSONObject, key: String): List<JSONObject> =
        root.optJSONArray(key)?.let { arr ->
            (0 until arr.length()).mapNotNull { idx -> arr.optJSONObject(idx) }
        }.orEmpty()

    /**
     * Drops any entry without a non-blank id and fills absent fields with defaults. For example, a
     * menu item {"id":"m1"} comes back with price 0.0, size prices 0.0, imageCategory "rice",
     * stock 0, lowStockAt 5 and trackStock false.
     */
    fun catalogFromJson(root: JSONObject): Triple<List<Category>, List<MenuItem>, List<RestaurantTable>> {
        val categories = catalogFromJsonObjects(root, "categories").mapNotNull { obj ->
            val id = obj.optString("id").takeIf { it.isNotBlank() } ?: return@mapNotNull null
            Category(
                id = id,
                name = obj.optString("name"),
                iconName = obj.optString("iconName", "Fastfood"),
                colorHex = obj.optLong("colorHex", 0xFF1E293BL),
                nameAr = obj.optString("nameAr"),
            )
        }
        val menuItems = catalogFromJsonObjects(root, "menuItems").mapNotNull { obj ->
            val id = obj.optString("id").takeIf { it.isNotBlank() } ?: return@mapNotNull null
            MenuItem(
                id = id,
                name = obj.optString("name"),
                categoryId = obj.optString("categoryId"),
                price = obj.optDouble("price", 0.0),
                isVeg = obj.optBoolean("isVeg", false),
                isChefSpecial = obj.optBoolean("isChefSpecial", false),
                description = obj.optString("description"),
                imageCategory = obj.optString("imageCategory", "rice"),
                nameAr = obj.optString("nameAr"),
                priceSmall = obj.optDouble("priceSmall", 0.0),
                priceMedium = obj.optDouble("priceMedium", 0.0),
                priceLarge = obj.optDouble("priceLarge", 0.0),
                trackStock = obj.optBoolean("trackStock", false),
                stock = obj.optInt("stock", 0),
                lowStockAt = obj.optInt("lowStockAt", 5),
            )
        }
        // Every restored table starts as AVAILABLE, whatever its state was when saved, because
        // status isn't stored. Missing number and capacity default to 1 and 4.
        val tables = catalogFromJsonObjects(root, "tables").mapNotNull { obj ->
            val id = obj.optString("id").takeIf { it.isNotBlank() } ?: return@mapNotNull null
            RestaurantTable(
                id = id,
                number = obj.optInt("number", 1),
                name = obj.optString("name"),
                capacity = obj.optInt("capacity", 4),
                status = TableStatus.AVAILABLE,
                waiterName = obj.optString("waiterName", "Server Alex"),
                branchId = obj.optString("branchId"),
            )
        }
        return Triple(categories, menuItems, tables)
    }

    /**
     * Serializes an order with its line items, including their notes. The return fields are added
     * only when hasReturn is true.
     */
    fun orderToJson(ord: OrderRecord): JSONObject {
        val itemsArr = JSONArray().apply {
            for (item in ord.itemsList) {
                put(
                    JSONObject()
                        .put("name", item.name)
                        .put("quantity", item.quantity)
                        .put("unitPrice", item.unitPrice)
                        .put("notes", item.notes),
                )
            }
        }
        return JSONObject()
            .put("id", ord.id)
            .put("source", ord.source)
            .put("itemsSummary", ord.itemsSummary)
            .put("itemsList", itemsArr)
            .put("totalAmount", ord.totalAmount)
            .put("paymentMode", ord.paymentMode)
            .put("isPaid", ord.isPaid)
            .put("statusText", ord.statusText)
            .put("timeAgo", ord.timeAgo)
            .put("createdAt", ord.createdAt)
            .put("taxAmount", ord.taxAmount)
            .put("branchId", ord.branchId)
            .put("branchName", ord.branchName)
            .put("servedBy", ord.servedBy)
            .put("kotPrintedBy", ord.kotPrintedBy)
            .put("orderNo", ord.orderNo)
            .put("customerName", ord.customerName)
            .put("customerPhone", ord.customerPhone)
            .put("mixedCardAmount", ord.mixedCardAmount)
            .put("collector", ord.collector)
            .put("paidBy", ord.paidBy)
            .put("dayTime", ord.dayTime)
            .apply {
                // Orders without a return get no returnedItems, refundAmount or returnNote keys,
                // so orderFromJson falls back to an empty list, 0.0 and an empty string for them.
                if (ord.hasReturn) {
                    val returnedArr = JSONArray().apply {
                        // Returned items are written without notes, so they come back with
                        // whatever default OrderItemRecord gives notes.
                        for (item in ord.returnedItems) {
                            put(
                                JSONObject()
                                    .put("name", item.name)
                                    .put("quantity", item.quantity)
                                    .put("unitPrice", item.unitPrice),
                            )
                        }
                    }
                    put("returnedItems", returnedArr)
                    put("refundAmount", ord.refundAmount)
                    put("returnNote", ord.returnNote)
                }
            }
    }

    /**
     * Returns null for a null object or a missing or blank id, which is how loadOrders filters bad
     * entries. Every other field falls back to a default. For example,
     * {"id":"o1","itemsList":[{"name":"Tea"}]} gives one item with quantity 1 and unitPrice 0.0,
     * with isPaid false and createdAt 0.
     */
    fun orderFromJson(obj: JSONObject?): OrderRecord? {
        obj ?: return null
        val id = obj.optString("id").takeIf { it.isNotBlank() } ?: return null
        // Non-object entries in itemsList are skipped, and a missing array gives an empty list.
        val items = obj.optJSONArray("itemsList")?.let { arr ->
            (0 until arr.length()).mapNotNull { i ->
                val item = arr.optJSONObject(i) ?: return@mapNotNull null
                OrderItemRecord(
                    name = item.optString("name"),
                    quantity = item.optInt("quantity", 1),
                    unitPrice = item.optDouble("unitPrice", 0.0),
                    notes = item.optString("notes"),
                )
            }
        }.orEmpty()
        val returnedItems = obj.optJSONArray("returnedItems")?.let { arr ->
            (0 until arr.length()).mapNotNull { i ->
                val item = arr.optJSONObject(i) ?: return@mapNotNull null
                OrderItemRecord(
                    name = item.optString("name"),
                    quantity = item.optInt("quantity", 1),
                    unitPrice = item.optDouble("unitPrice", 0.0),
                )
            }
        }.orEmpty()
        // totalAmount is read with optString, so a number stored under that key comes back as its
        // string form.
        return OrderRecord(
            id = id,
            source = obj.optString("source"),
            itemsSummary = obj.optString("itemsSummary"),
            itemsList = items,
            totalAmount = obj.optString("totalAmount"),
            paymentMode = obj.optString("paymentMode"),
            isPaid = obj.optBoolean("isPaid", false),
            statusText = obj.optString("statusText"),
            timeAgo = obj.optString("timeAgo"),
            createdAt = obj.optLong("createdAt", 0L),
            taxAmount = obj.optDouble("taxAmount", 0.0),
            branchId = obj.optString("branchId"),
            branchName = obj.optString("branchName"),
            servedBy = obj.optString("servedBy"),
            returnedItems = returnedItems,
            refundAmount = obj.optDouble("refundAmount", 0.0),
            returnNote = obj.optString("returnNote"),
            kotPrintedBy = obj.optString("kotPrintedBy"),
            orderNo = obj.optString("orderNo"),
            customerName = obj.optString("customerName"),
            customerPhone = obj.optString("customerPhone"),
            mixedCardAmount = obj.optDouble("mixedCardAmount", 0.0),
            collector = obj.optString("collector"),
            paidBy = obj.optString("paidBy"),
            dayTime = obj.optLong("dayTime", 0L),
        )
    }
}
