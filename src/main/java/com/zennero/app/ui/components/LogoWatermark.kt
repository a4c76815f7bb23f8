package com.zennero.app.ui.components

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.layout.ContentScale
import com.zennero.app.data.rememberLogoBitmap

/**
 * The store logo drawn faintly in the middle of the screen. Nothing is drawn while there is no
 * logo or it has not loaded. It takes no input, so taps pass through to what lies beneath.
 */
@Composable
fun LogoWatermark(logoPath: String?, modifier: Modifier = Modifier) {
    val logo = rememberLogoBitmap(logoPath) ?: return
    Box(modifier = modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        Image(
            bitmap = logo,
            contentDescription = null,
            modifier = Modifier.fillMaxSize(0.4f).alpha(0.06f),
            contentScale = ContentScale.Fit
        )
    }
}
