package com.zennero.app.ui.components

import androidx.compose.runtime.compositionLocalOf

/** The UI language (PosUiState.currentLanguage) that the root screens provide to their content. */
val LocalAppLanguage = compositionLocalOf { "English" }
