package com.zennero.app.ui.screens

import androidx.compose.runtime.MutableState

import com.zennero.app.data.AutoTranslate

/**
 * English→Arabic translation of the new item's name via AutoTranslate.
 */
internal suspend fun arabicNewItemTranslation(newItemName: MutableState<String>): String? =
    AutoTranslate.toArabic(newItemName.value)
