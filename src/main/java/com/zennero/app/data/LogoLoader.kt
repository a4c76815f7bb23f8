package com.zennero.app.data

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.ImageBitmap

/**
 * Loads the restaurant logo through a platform-supplied decoder.
 * [load] returns null for a blank path, a missing decoder or a failing decode.
 */
object LogoLoader {
    /** Platform-supplied decoder from an image path to a bitmap. */
    @Volatile
    var decoder: ((String) -> ImageBitmap?)? = null

    fun load(path: String?): ImageBitmap? {
        if (path.isNullOrBlank()) return null
        return try {
            decoder?.invoke(path)
        } catch (e: Throwable) {
            null
        }
    }
}

@Composable
fun rememberLogoBitmap(path: String?): ImageBitmap? = remember(path) { LogoLoader.load(path) }
