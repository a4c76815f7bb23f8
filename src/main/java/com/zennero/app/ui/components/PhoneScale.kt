/*
 * Shrinks a composable subtree to fit a phone-width canvas by building a new density from the
 * surrounding one and the measured width, then giving that density to the content.
 */
package com.zennero.app.ui.components

import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Density

/**
 * Simulates a phone-sized canvas. When the available width is between
 * 1 dp and `minWidthDp`, everything inside `content` is rendered with
 * the density scaled by `actual / minWidthDp`. Outside that range the
 * scale is 1.0. The font scale is capped at 1.0 in every case.
 */
@Composable
fun PhoneScale(
    minWidthDp: Float = 400f,
    content: @Composable () -> Unit,
) {
    val outer = LocalDensity.current
    BoxWithConstraints(Modifier.fillMaxSize()) {
        val actualWidthDp = maxWidth.value
        // A width of zero falls outside the range, so the scale stays 1 and the density never
        // becomes zero.
        val scale = if (
            actualWidthDp in 1f..minWidthDp
        ) {
            // With a width of 300 dp and minWidthDp of 400, the scale is 0.75, so content laid out
            // for 400 dp fits into the real 300 dp.
            actualWidthDp / minWidthDp
        } else {
            1f
        }
        val scaled = Density(
            density = outer.density * scale,
            fontScale = outer.fontScale.coerceAtMost(1f),
        )
        CompositionLocalProvider(LocalDensity provides scaled) {
            content()
        }
    }
}
