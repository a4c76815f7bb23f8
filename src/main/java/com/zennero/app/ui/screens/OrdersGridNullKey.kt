/*
 * One shared stateless instance that returns null for every order given.
 */
package com.zennero.app.ui.screens

import com.zennero.app.model.OrderRecord

// Default content type for the orders grid: no content type per item.
private object OrdersGridNullKey : (OrderRecord) -> Nothing? {
    override fun invoke(item: OrderRecord): Nothing? = null
}
