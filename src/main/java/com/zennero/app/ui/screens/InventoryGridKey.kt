package com.zennero.app.ui.screens

/** Maps a grid index to the key of the item at that index. */
private class InventoryGridKey(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) {
    /**
     * index must be valid for items, and key must not return null.
     */
    operator fun invoke(index: Int): Any = key(items[index])
}
