/*
 * Measures the available space with BoxWithConstraints and publishes it as a ScreenInfo, so
 * content inside reads LocalScreenInfo rather than measuring itself.
 */
package com.zennero.app.ui.components

import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.ui.Modifier

/**
 * Readers outside ProvideScreenInfo get this 1920 by 1080 default.
 */
val LocalScreenInfo = compositionLocalOf { ScreenInfo(1920, 1080) }

@Composable
fun ProvideScreenInfo(
    modifier: Modifier = Modifier.fillMaxSize(),
    content: @Composable () -> Unit,
) {
    BoxWithConstraints(modifier = modifier) {
        CompositionLocalProvider(
            LocalScreenInfo provides ScreenInfo(maxWidth.value.toInt(), maxHeight.value.toInt()),
            content = content
        )
    }
}
