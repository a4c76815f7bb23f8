/*
 * Builds a click callback that sets the shared active-tab state to the given tab.
 */
package com.zennero.app.ui.screens

import androidx.compose.runtime.MutableState

public fun AuxiliaryScreensSelectTabAction(
  tab: SettingsCategoryTab,
  activeTab: MutableState<SettingsCategoryTab>,
): () -> Unit = { activeTab.value = tab }
