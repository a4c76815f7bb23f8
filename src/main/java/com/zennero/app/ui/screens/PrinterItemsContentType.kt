package com.zennero.app.ui.screens

import com.zennero.app.model.PrinterConfig

/**
 * Maps an item index of the printer list to the content type of the item at that index.
 */
internal class PrinterItemsContentType(
    private val contentType: (PrinterConfig) -> Any?,
    private val items: List<PrinterConfig>,
) : (Int) -> Any? {
    /**
     * index must lie within items; the content type comes from the item at that index.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
