/*
 * Immutable display group made of an emoji, title, accent colour and item labels.
 */
package com.zennero.app.ui.screens

import androidx.compose.ui.graphics.Color

internal data class FeatureGroup(
    val emoji: String,
    val title: String,
    val accent: Color,
    val items: List<String>,
)
