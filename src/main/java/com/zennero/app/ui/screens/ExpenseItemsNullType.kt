package com.zennero.app.ui.screens

/**
 * Default content type of the store expense list items: always null.
 */
internal object ExpenseItemsNullType : (Any?) -> Any? {
    /**
     * Every item gets the same null type, so no item is told apart by type.
     */
    override fun invoke(item: Any?): Nothing? = null
}
