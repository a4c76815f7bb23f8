/*
 * Describes an edit to a menu item as a set of nullable fields, where null means keep the item's
 * own value. applyTo merges an override onto an item field by field with the elvis operator. diff
 * goes the other way and derives an override from an unedited copy and an edited copy of an item.
 * isEmpty detects overrides that would change nothing. Because diff leaves every unchanged field
 * null, applying diff(base, edited) to base restores each field that edited changed to a non-null
 * value.
 */
package com.zennero.app.data

import com.zennero.app.model.MenuItem

/**
 * A small overlay on top of a menu item. Only non-null fields replace the item's own values.
 */
data class ItemOverride(
    val name: String? = null,
    val nameAr: String? = null,
    // The item's single/base price. Independent of the size prices below.
    val price: Double? = null,
    val priceSmall: Double? = null,
    val priceMedium: Double? = null,
    val priceLarge: Double? = null,
    val categoryId: String? = null,
    val isVeg: Boolean? = null,
    val isChefSpecial: Boolean? = null,
    val description: String? = null,
    val subCategory: String? = null,
) {
    /** True when none of the fields carry an override (effectively a no-op). */
    fun isEmpty(): Boolean =
        name == null && nameAr == null && price == null && priceSmall == null && priceMedium == null &&
            priceLarge == null && categoryId == null && isVeg == null && isChefSpecial == null &&
            description == null && subCategory == null

    /** Produces the merged item. Unset fields fall back to [item]. */
    fun applyTo(item: MenuItem): MenuItem = item.copy(
        name = name ?: item.name,
        nameAr = nameAr ?: item.nameAr,
        // Base price and the size prices are overridden separately, each falling back to the item's value.
        price = price ?: item.price,
        priceSmall = priceSmall ?: item.priceSmall,
        priceMedium = priceMedium ?: item.priceMedium,
        priceLarge = priceLarge ?: item.priceLarge,
        categoryId = categoryId ?: item.categoryId,
        isVeg = isVeg ?: item.isVeg,
        isChefSpecial = isChefSpecial ?: item.isChefSpecial,
        description = description ?: item.description,
        subCategory = subCategory ?: item.subCategory,
    )

    /**
     * diff compares each field by equality, so a price of 10.0 edited to 12.0 gives price 12.0,
     * while an untouched name stays null. Two identical items yield an override whose isEmpty() is
     * true, and ItemOverrideCodec.encode leaves such overrides out.
     */
    companion object {
        /** Builds the minimal override that turns [base] into [edited]; returns null fields where unchanged. */
        fun diff(base: MenuItem, edited: MenuItem): ItemOverride = ItemOverride(
            name = edited.name.takeIf { it != base.name },
            nameAr = edited.nameAr.takeIf { it != base.nameAr },
            price = edited.price.takeIf { it != base.price },
            priceSmall = edited.priceSmall.takeIf { it != base.priceSmall },
            priceMedium = edited.priceMedium.takeIf { it != base.priceMedium },
            priceLarge = edited.priceLarge.takeIf { it != base.priceLarge },
            categoryId = edited.categoryId.takeIf { it != base.categoryId },
            isVeg = edited.isVeg.takeIf { it != base.isVeg },
            isChefSpecial = edited.isChefSpecial.takeIf { it != base.isChefSpecial },
            description = edited.description.takeIf { it != base.description },
            subCategory = edited.subCategory.takeIf { it != base.subCategory },
        )
    }
}
