/*
 * Suspending helper that animates the settings chip row toward the selected category tab.
 */
package com.zennero.app.ui.screens

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState

/** Scrolls the tab bar so the active category chip shows, with one chip before it. */
internal suspend fun scrollToActiveTab(
    visibleTabs: List<SettingsCategoryTab>,
    chipsState: LazyListState,
    activeTab: MutableState<SettingsCategoryTab>
) {
    val idx = visibleTabs.indexOf(activeTab.value)
    // For idx 3 it scrolls to item 2, and idx 0 stays at 0. A tab missing from visibleTabs (idx
    // -1) scrolls nothing.
    if (idx >= 0) chipsState.animateScrollToItem((idx - 1).coerceAtLeast(0))
}
