/*
 * Which kitchen-ticket lines go where. A printer's assignedCategories holds category names and
 * "Category › Sub" keys (subCategoryKey); its phones list holds the waiter names it serves (empty =
 * every waiter). allPrinters lets one printer's choice take a sub-category or a waiter away from
 * the printers that did not tick it.
 */
package com.zennero.app.model

import java.util.Locale

/** Printer-routing key of sub-category [sub] under [categoryName], e.g. "Drinks › Hot". */
fun subCategoryKey(categoryName: String, sub: String): String = "$categoryName › $sub"

/**
 * Sub-categories per category name: the category's own list, then those its items use, trimmed,
 * blanks dropped, first spelling kept. Categories without any are left out.
 */
fun subCategoriesByCategory(items: List<MenuItem>, categories: List<Category>): Map<String, List<String>> =
    categories.associate { c ->
        c.name to (c.subCategories + items.filter { it.categoryId == c.id }.map { it.subCategory })
            .map { it.trim() }.filter { it.isNotEmpty() }.distinct()
    }.filterValues { it.isNotEmpty() }

/**
 * Whether [printer] takes a dish of [category] / [subCategory]. A dish whose category is unknown
 * goes to every printer with any assigned categories. A sub-category ticked on some printer goes
 * only to the printers that ticked it; otherwise the dish follows its category.
 */
fun kotPrinterWants(printer: PrinterConfig, allPrinters: List<PrinterConfig>, category: String?, subCategory: String): Boolean {
    if (category == null) return printer.assignedCategories.isNotEmpty()
    val sub = subCategory.trim()
    if (sub.isNotEmpty()) {
        val key = subCategoryKey(category, sub)
        if (key in printer.assignedCategories) return true
        if (allPrinters.any { key in it.assignedCategories }) return false
    }
    return category in printer.assignedCategories
}

/**
 * Whether [printer] serves orders of waiter [staffName] (names match ignoring case). A waiter
 * ticked on some printer is served only by the printers that ticked them; any other waiter by
 * the printers with no waiter ticked.
 */
fun phoneWaiterWants(printer: PrinterConfig, allPrinters: List<PrinterConfig>, staffName: String): Boolean {
    val name = staffName.trim()
    fun serves(p: PrinterConfig) = p.phones.any { it.trim().equals(name, ignoreCase = true) }
    if (serves(printer)) return true
    return printer.phones.isEmpty() && allPrinters.none { serves(it) }
}

/**
 * The whole cart as kitchen-ticket lines marked against [sentBefore] (units already sent per
 * lower-cased item name). Matching lines use up the sent units in cart order: the sent part of a
 * line is NORMAL, the rest NEW; return lines (negative quantity) are CANCELLED. With 2 Soup sent
 * and a cart line of 3 Soup this gives Soup 2 NORMAL and Soup 1 NEW.
 */
fun fullKotLines(cart: List<OrderItem>, sentBefore: Map<String, Int>): List<Pair<OrderItem, KotMark>> {
    val left = sentBefore.toMutableMap()
    val lines = mutableListOf<Pair<OrderItem, KotMark>>()
    for (item in cart) {
        if (item.quantity < 0) { lines += item to KotMark.CANCELLED; continue }
        val key = item.menuItem.name.lowercase(Locale.ROOT)
        val sent = minOf(item.quantity, left[key] ?: 0)
        left[key] = (left[key] ?: 0) - sent
        if (sent > 0) lines += item.copy(quantity = sent) to KotMark.NORMAL
        if (item.quantity > sent) lines += item.copy(quantity = item.quantity - sent) to KotMark.NEW
    }
    return lines
}
