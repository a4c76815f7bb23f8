package com.zennero.app.data

import androidx.compose.ui.graphics.ImageBitmap
import java.io.File
import java.util.concurrent.ConcurrentHashMap

/**
 * Loads the restaurant logo through a platform-supplied decoder.
 * [load] returns null for a blank path, a missing decoder or a failing decode.
 */
object LogoLoader {
    /** Platform-supplied decoder from an image path to a bitmap. */
    @Volatile
    var decoder: ((String) -> ImageBitmap?)? = null

    /** Platform-supplied built-in logo, shown when the store has none. */
    @Volatile
    var defaultLogo: ImageBitmap? = null

    /** Decoded logos by path, with the file's modification time when decoded. */
    private val cache = ConcurrentHashMap<String, Pair<Long, ImageBitmap>>()

    /** The logo decoded earlier for [path], if the file has not changed since; never decodes. */
    fun cached(path: String?): ImageBitmap? {
        if (path.isNullOrBlank()) return null
        val hit = cache[path] ?: return null
        return if (hit.first == File(path).lastModified()) hit.second else null
    }

    fun load(path: String?): ImageBitmap? {
        if (path.isNullOrBlank()) return null
        return try {
            val modified = File(path).lastModified()
            decoder?.invoke(path)?.also { cache[path] = modified to it }
        } catch (e: Throwable) {
            null
        }
    }
}
