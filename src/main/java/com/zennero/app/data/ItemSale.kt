package com.zennero.app.data

/** Quantidade vendida + total faturado de um item. */
data class ItemSale(val name: String, val quantity: Int, val amount: Double)
