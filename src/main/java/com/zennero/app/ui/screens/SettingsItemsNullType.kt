package com.zennero.app.ui.screens

// Default content type of a lazy list item: none
internal val settingsItemsNullType: (Any?) -> Any? =
    { it: Any? -> null }
