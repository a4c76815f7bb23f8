package com.zennero.app.ui.screens

import com.zennero.app.model.PrinterConfig

/**
 * Maps an item index of the printer list to the key of the item at that index.
 */
internal class PrinterItemsKey(
    private val key: (PrinterConfig) -> Any?,
    private val items: List<PrinterConfig>,
) : (Int) -> Any? {
    /**
     * index must lie within items; the key comes from the item there, not from the index.
     */
    override fun invoke(index: Int): Any? = key(items[index])
}
