/*
 * Lists four menu item filters, each carrying its display label.
 */
package com.zennero.app.model

enum class FoodFilter(val label: String) {
    ALL("All Items"),
    VEG("Veg Only"),
    NON_VEG("Non-Veg"),
    CHEF_SPECIAL("Chef Special")
}
