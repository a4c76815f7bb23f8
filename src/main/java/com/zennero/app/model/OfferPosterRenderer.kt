package com.zennero.app.model

import android.graphics.Bitmap
import android.graphics.Canvas
import java.io.File
import java.io.FileOutputStream

/**
 * Renders the offer poster to a PNG file by drawing [OfferPosterLayout] with
 * android.graphics on a Bitmap.
 */
object OfferPosterRenderer {
    /** Render [info] to [file] as a 1080x1350 PNG. Returns true on success. */
    fun savePng(info: OfferPosterInfo, file: File): Boolean {
        return try {
            val bmp = Bitmap.createBitmap(OfferPosterLayout.WIDTH, OfferPosterLayout.HEIGHT, Bitmap.Config.ARGB_8888)
            OfferPosterLayout.draw(QrCardRenderer.AndroidColorCanvas(Canvas(bmp), bmp.width, bmp.height), info)
            file.parentFile?.mkdirs()
            // PNG is lossless, so the quality argument has no effect.
            val ok = FileOutputStream(file).use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
            bmp.recycle()
            ok
        } catch (e: Throwable) {
            e.printStackTrace()
            false
        }
    }
}
