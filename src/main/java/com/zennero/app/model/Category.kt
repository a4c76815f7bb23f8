package com.zennero.app.model

/**
 * The color is held as a Long number, not as text.
 */
data class Category(
    val id: String,
    val name: String,
    val iconName: String,
    val colorHex: Long,
    /** Arabic name; blank when none has been entered. */
    val nameAr: String = "",
    /** Owning branch; blank for the main store. */
    val branchId: String = "",
    /** Sub-categories offered for this category's items (printer routing, menu). */
    val subCategories: List<String> = emptyList(),
)
