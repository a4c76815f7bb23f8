package com.zennero.app.ui.screens

// Maps an item index to the key of the item at that index
internal fun settingsItemsKey(key: (Any?) -> Any, items: List<Any?>): (Int) -> Any =
    { it: Int ->
        key.invoke(items[it])
    }
