/*
 * Builds a Material 3 colour scheme from the state-backed getters in Color.kt and provides it to
 * the content through MaterialTheme. The mode read from AppLook chooses between a dark and a light
 * scheme builder.
 */
package com.zennero.app.ui.theme

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

@Composable
fun RPOSTheme(
    darkTheme: Boolean = isSystemInDarkTheme(),
    content: @Composable () -> Unit
) {
    // Mode gelap mengikuti pilihan yang disimpan di AppLook, bukan mengikuti sistem.
    val dark = AppLook.dark
    // Reading AppLook.dark here makes this composable recompose and rebuild the whole scheme when
    // the stored mode changes.
    val colorScheme = if (dark) {
        // The dark scheme sets each surfaceContainer role explicitly, so components that use those
        // roles get the app's card and soft surfaces instead of the library's dark defaults.
        darkColorScheme(
            primary = PrimaryMaroon,
            onPrimary = Color.White,
            primaryContainer = MaroonBgSoft,
            onPrimaryContainer = TextPrimary,
            secondary = NavyLight,
            onSecondary = TextPrimary,
            background = AppBackground,
            onBackground = TextPrimary,
            surface = CardSurface,
            onSurface = TextPrimary,
            surfaceVariant = BorderLight,
            onSurfaceVariant = TextSecondary,
            outline = BorderLight,
            surfaceContainer = CardSurface,
            surfaceContainerHigh = CardSurface,
            surfaceContainerHighest = SurfaceSoft,
            surfaceContainerLow = CardSurface
        )
    } else {
        // The light scheme leaves the container roles at the library defaults, and uses the
        // accent's dark shade for text on primaryContainer.
        lightColorScheme(
            primary = PrimaryMaroon,
            onPrimary = Color.White,
            primaryContainer = MaroonBgSoft,
            onPrimaryContainer = PrimaryMaroonDark,
            secondary = SecondaryNavy,
            onSecondary = CardSurface,
            secondaryContainer = NavyLight,
            onSecondaryContainer = CardSurface,
            background = AppBackground,
            onBackground = TextPrimary,
            surface = CardSurface,
            onSurface = TextPrimary,
            surfaceVariant = BorderLight,
            onSurfaceVariant = TextSecondary
        )
    }
    // Components inside content read this scheme through MaterialTheme.colorScheme.
    MaterialTheme(colorScheme = colorScheme, typography = Typography, content = content)
}
