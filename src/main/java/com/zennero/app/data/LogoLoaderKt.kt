@file:JvmName("LogoLoaderKt")

package com.zennero.app.data

import androidx.compose.runtime.Composable
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.ImageBitmap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Load the logo asynchronously so the first paint isn't blocked on decoding the
 * image from disk. Shows the cached logo immediately if we have it; on a cold
 * first load the value stays null until the decode finishes.
 */
@Composable
fun rememberLogoBitmap(path: String?): ImageBitmap? {
    val cached = remember(path) { LogoLoader.cached(path) }
    return produceState<ImageBitmap?>(initialValue = cached, key1 = path) {
        // Re-check the cache in case it was warmed since the initial value
        value = LogoLoader.cached(path)
        if (value == null && !path.isNullOrBlank()) {
            value = withContext(Dispatchers.IO) { LogoLoader.load(path) }
        }
    }.value
}
