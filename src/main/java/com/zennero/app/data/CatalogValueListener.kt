/*
 * Turns one snapshot holding `categories`, `menuItems` and `tables` sub-trees into three typed
 * lists and hands them together to a single callback, posted through
 * `FirebaseManager.mainHandler`. Each sub-tree is walked child by child, and every field is read
 * with a typed `getValue` plus a fallback. Entries whose `id` is blank are dropped. The lists are
 * rebuilt from scratch on every change, so nothing carries over between calls. Nothing is
 * delivered when all three lists come out empty.
 */
package com.zennero.app.data

import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.ValueEventListener
import com.zennero.app.model.Category
import com.zennero.app.model.MenuItem
import com.zennero.app.model.RestaurantTable
import com.zennero.app.model.TableStatus

/**
 * Firebase [ValueEventListener] for the POS catalog.
 *
 * Parses the `categories`, `menuItems` and `tables` sub-trees of the snapshot and
 * delivers all three lists in a single callback on the main thread.
 *
 * [onCatalogUpdated] receives (categories, menuItems, tables).
 */
class CatalogValueListener(
    private val onCatalogUpdated: (categories: List<Category>, menuItems: List<MenuItem>, tables: List<RestaurantTable>) -> Unit,
) : ValueEventListener {

    /**
     * Cancellation fires no callback, so subscribers keep whatever lists they were last given.
     */
    override fun onCancelled(error: DatabaseError) {
        // No-op.
    }

    override fun onDataChange(snapshot: DataSnapshot) {
        // A missing node returns before any parsing, so no callback is posted and downstream state
        // is left unchanged.
        if (!snapshot.exists()) return

        val freshCategories = mutableListOf<Category>()
        for (child in snapshot.child("categories").children) {
            // A missing or null `id` becomes "", which fails the `isNotBlank` check below, so that
            // entry is skipped while its siblings are still parsed.
            val id = child.child("id").getValue(String::class.java) ?: ""
            val name = child.child("name").getValue(String::class.java) ?: ""
            val iconName = child.child("iconName").getValue(String::class.java) ?: "Fastfood"
            // `colorHex` is read as a `Long`; when the field is absent the fixed constant is used
            // instead.
            val colorHex = child.child("colorHex").getValue(Long::class.java) ?: 0xFF1E293BL
            val nameAr = child.child("nameAr").getValue(String::class.java) ?: ""
            // Only the `id` gates inclusion, so a category with an empty `name` is still
            // delivered.
            if (id.isNotBlank()) {
                freshCategories += Category(
                    id = id,
                    name = name,
                    iconName = iconName,
                    colorHex = colorHex,
                    nameAr = nameAr,
                )
            }
        }

        val freshItems = mutableListOf<MenuItem>()
        for (child in snapshot.child("menuItems").children) {
            val id = child.child("id").getValue(String::class.java) ?: ""
            val name = child.child("name").getValue(String::class.java) ?: ""
            val categoryId = child.child("categoryId").getValue(String::class.java) ?: ""
            val price = child.child("price").getValue(Double::class.java) ?: 0.0
            val isVeg = child.child("isVeg").getValue(Boolean::class.java) ?: false
            val isChefSpecial = child.child("isChefSpecial").getValue(Boolean::class.java) ?: false
            val description = child.child("description").getValue(String::class.java) ?: ""
            val imageCategory = child.child("imageCategory").getValue(String::class.java) ?: "rice"
            val nameAr = child.child("nameAr").getValue(String::class.java) ?: ""
            val priceSmall = child.child("priceSmall").getValue(Double::class.java) ?: 0.0
            val priceMedium = child.child("priceMedium").getValue(Double::class.java) ?: 0.0
            val priceLarge = child.child("priceLarge").getValue(Double::class.java) ?: 0.0
            val trackStock = child.child("trackStock").getValue(Boolean::class.java) ?: false
            // Reading as `Double` and then calling `toInt` truncates toward zero, so a stored 7.9
            // becomes 7 and -0.5 becomes 0.
            val stock = (child.child("stock").getValue(Double::class.java) ?: 0.0).toInt()
            // When `lowStockAt` is missing the threshold falls back to 5, even for items whose
            // `trackStock` is false.
            val lowStockAt = (child.child("lowStockAt").getValue(Double::class.java) ?: 5.0).toInt()

            if (id.isNotBlank()) {
                freshItems += MenuItem(
                    id = id,
                    name = name,
                    categoryId = categoryId,
                    price = price,
                    isVeg = isVeg,
                    isChefSpecial = isChefSpecial,
                    description = description,
                    imageCategory = imageCategory,
                    nameAr = nameAr,
                    priceSmall = priceSmall,
                    priceMedium = priceMedium,
                    priceLarge = priceLarge,
                    trackStock = trackStock,
                    stock = stock,
                    lowStockAt = lowStockAt,
                )
            }
        }

        val freshTables = mutableListOf<RestaurantTable>()
        for (child in snapshot.child("tables").children) {
            val id = child.child("id").getValue(String::class.java) ?: ""
            // A missing `number` becomes 1 and a missing `capacity` becomes 4, so several tables
            // without a number all end up as table 1.
            val number = child.child("number").getValue(Int::class.java) ?: 1
            val name = child.child("name").getValue(String::class.java) ?: ""
            val capacity = child.child("capacity").getValue(Int::class.java) ?: 4
            val statusStr = child.child("status").getValue(String::class.java) ?: "AVAILABLE"
            // `valueOf` matches enum names exactly and is case-sensitive, so "available" or any
            // unknown text throws and is mapped to `AVAILABLE`.
            val status = try {
                TableStatus.valueOf(statusStr)
            } catch (_: Exception) {
                TableStatus.AVAILABLE
            }
            val occupiedDurationMinutes =
                child.child("occupiedDurationMinutes").getValue(Int::class.java) ?: 0
            val waiterName = child.child("waiterName").getValue(String::class.java) ?: "Server Alex"
            val branchId = child.child("branchId").getValue(String::class.java) ?: ""
            if (id.isNotBlank()) {
                freshTables += RestaurantTable(
                    id = id,
                    number = number,
                    name = name,
                    capacity = capacity,
                    status = status,
                    occupiedDurationMinutes = occupiedDurationMinutes,
                    waiterName = waiterName,
                    branchId = branchId,
                )
            }
        }

        // Only fire if there is something to propagate.
        if (freshCategories.isNotEmpty() || freshItems.isNotEmpty() || freshTables.isNotEmpty()) {
            // Only one runnable is posted per change, carrying all three lists at once. If every
            // list is empty nothing is posted, so a catalog that has been emptied is never
            // reported as empty.
            FirebaseManager.mainHandler.post { onCatalogUpdated(freshCategories, freshItems, freshTables) }
        }
    }
}
