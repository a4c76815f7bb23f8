package com.zennero.app.model

/**
 * A menu entry as the cashier sees it. [categoryId] references the item's category; [isChefSpecial]
 * marks dishes highlighted by the chef.
 *
 * [nameAr]/[description] hold the Arabic display name and a short English description. Both
 * default "" so items without them stay valid.
 *
 * Stock (Inventory): when [trackStock] is true, [stock] is the units on hand and the item reads as
 * "low" once stock ≤ [lowStockAt]. `trackStock` defaults false so untracked items are never
 * flagged.
 *
 * Multi-size (small / medium / large variants): [priceSmall]/[priceMedium]/[priceLarge] hold the
 * per-size prices. [sizeOptions] lists the non-zero sizes in Small → Medium → Large order; a
 * chosen size becomes its own single-size entry via [forSize] with the size noted in the item
 * name ("Paratha (Large)"). All default 0 so non-sized items are unaffected.
 */
data class MenuItem(
    val id: String,
    val name: String,
    val categoryId: String,
    val price: Double,
    val isVeg: Boolean = false,
    val isChefSpecial: Boolean = false,
    val description: String = "",
    val imageCategory: String = "default",
    val nameAr: String = "",
    val priceSmall: Double = 0.0,
    val priceMedium: Double = 0.0,
    val priceLarge: Double = 0.0,
    val trackStock: Boolean = false,
    val stock: Int = 0,
    val lowStockAt: Int = 5,
    /** Sub-category within the category; blank when none. */
    val subCategory: String = "",
) {
    /** True when stock tracking is on and we're at/below the low-water mark (incl. out of stock). */
    fun isLowStock(): Boolean = trackStock && stock <= lowStockAt

    /** Available sizes as (label, price) in Small → Medium → Large order, non-zero prices only. */
    val sizeOptions: List<Pair<String, Double>>
        get() = listOf(
            "Small" to priceSmall, "Medium" to priceMedium, "Large" to priceLarge,
        ).filter { it.second > 0.0 }

    /** A single-size cart/line entry for [size]/[sizePrice], with the size noted on the name. */
    fun forSize(size: String, sizePrice: Double): MenuItem {
        // Unknown size labels fall back to the label itself in the Arabic name.
        val ar = when (size) { "Small" -> "صغير"; "Medium" -> "وسط"; "Large" -> "كبير"; else -> size }
        // Size prices are zeroed so the variant has no sizeOptions of its own, e.g. "i18" Large at
        // 12.5 becomes id "i18::Large" with price 12.5.
        return copy(
            id = "$id$SIZE_SEPARATOR$size",
            name = "$name ($size)",
            price = sizePrice,
            nameAr = if (nameAr.isBlank()) "" else "$nameAr ($ar)",
            priceSmall = 0.0, priceMedium = 0.0, priceLarge = 0.0,
        )
    }

    companion object {
        /**
         * Base ids must not contain this, since resolve splits on its first occurrence.
         */
        const val SIZE_SEPARATOR = "::"

        /**
         * Resolve an item id against the current [menu], restoring a size variant.
         * Plain ids ("i13") find the base item; variant ids ("i18::Large") find the base and return
         * that size's single-size entry, or null when the base or that size no longer exists.
         */
        fun resolve(menu: List<MenuItem>, id: String): MenuItem? {
            // With no separator this returns the whole id, so a plain id is its own base id.
            val baseId = id.substringBefore(SIZE_SEPARATOR)
            val base = menu.firstOrNull { it.id == baseId } ?: return null
            if (!id.contains(SIZE_SEPARATOR)) return base
            val size = id.substringAfter(SIZE_SEPARATOR)
            // The price is re-read from the current menu, so a size since set to 0 yields null
            // rather than a stale price.
            val price = base.sizeOptions.firstOrNull { it.first == size }?.second ?: return null
            return base.forSize(size, price)
        }
    }
}
