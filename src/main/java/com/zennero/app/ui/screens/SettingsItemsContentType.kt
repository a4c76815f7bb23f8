package com.zennero.app.ui.screens

// Maps an item index to the content type of the item at that index
internal fun settingsItemsContentType(contentType: (Any?) -> Any?, items: List<Any?>): (Int) -> Any? =
    { it: Int ->
        contentType.invoke(items[it])
    }
