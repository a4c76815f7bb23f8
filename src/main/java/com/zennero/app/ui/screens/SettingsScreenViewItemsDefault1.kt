package com.zennero.app.ui.screens

// Default content type of a lazy list item: none
internal val `SettingsScreenViewItemsDefault$default$1`: (Any?) -> Any? =
    { it: Any? -> null }
