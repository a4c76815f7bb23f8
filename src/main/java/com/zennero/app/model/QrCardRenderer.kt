/*
 * Paints a QR card into a fixed 1200×1880 ARGB bitmap and writes it to disk as a PNG. savePng
 * wraps the bitmap's Canvas in AndroidColorCanvas and passes it to QrCardLayout.draw, which issues
 * the primitive calls; then it compresses and frees the bitmap. AndroidColorCanvas reuses one
 * anti-aliased Paint for all its primitives. Each primitive resets the properties it relies on,
 * while others, such as stroke width, cap and typeface, carry over between calls. Any exception is
 * printed and reported as false.
 */
package com.zennero.app.model

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.Typeface
import java.io.File
import java.io.FileOutputStream

/**
 * The Android (Canvas) side of the QR-card painter. The layout itself is drawn by [QrCardLayout]
 * through [ColorCanvas]; this file only supplies the Android-specific primitives + [savePng].
 */
object QrCardRenderer {

    /** Paint [info] and save a PNG to [file]. Returns true on success. */
    fun savePng(info: QrCardInfo, file: File): Boolean = runCatching {
        // Fixed-size portrait card.
        val bmp = Bitmap.createBitmap(1200, 1880, Bitmap.Config.ARGB_8888)
        // The whole layout must be drawn before compression, since the PNG captures the bitmap as
        // it stands.
        QrCardLayout.draw(AndroidColorCanvas(Canvas(bmp)), info)
        // A file with no parent path skips directory creation.
        file.parentFile?.mkdirs()
        // `use` closes the stream even if compress throws; PNG is lossless, so the quality value
        // has no effect.
        val ok = FileOutputStream(file).use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
        // Frees the pixel memory; the bitmap is unusable afterwards.
        bmp.recycle()
        ok
    }.getOrElse {
        it.printStackTrace()
        false
    }

    /**
     * `ColorCanvas` over the Android `Canvas` (ARGB ints, `android.graphics.Paint`).
     */
    class AndroidColorCanvas(
        private val canvas: Canvas,
        override val width: Int = 1200,
        override val height: Int = 1880,
    ) : ColorCanvas {
        private val paint = Paint(Paint.ANTI_ALIAS_FLAG)

        /**
         * Sets only style and color, so fill calls inherit whatever stroke width and typeface
         * earlier calls left.
         */
        private fun fill(color: Long): Paint {
            paint.style = Paint.Style.FILL
            // Keeps the low 32 bits, so 0xFF112233L becomes the opaque ARGB int 0xFF112233.
            paint.color = color.toInt()
            return paint
        }

        override fun fillRect(x: Float, y: Float, w: Float, h: Float, color: Long) {
            canvas.drawRect(x, y, x + w, y + h, fill(color))
        }

        override fun fillRoundRect(x: Float, y: Float, w: Float, h: Float, r: Float, color: Long) {
            canvas.drawRoundRect(RectF(x, y, x + w, y + h), r, r, fill(color))
        }

        override fun strokeRoundRect(x: Float, y: Float, w: Float, h: Float, r: Float, stroke: Float, color: Long) {
            paint.style = Paint.Style.STROKE
            paint.strokeWidth = stroke
            paint.color = color.toInt()
            canvas.drawRoundRect(RectF(x, y, x + w, y + h), r, r, paint)
        }

        override fun fillOval(x: Float, y: Float, w: Float, h: Float, color: Long) {
            canvas.drawOval(RectF(x, y, x + w, y + h), fill(color))
        }

        override fun line(x1: Float, y1: Float, x2: Float, y2: Float, stroke: Float, color: Long) {
            paint.style = Paint.Style.STROKE
            paint.strokeWidth = stroke
            paint.strokeCap = Paint.Cap.ROUND
            paint.color = color.toInt()
            canvas.drawLine(x1, y1, x2, y2, paint)
        }

        override fun drawImage(path: String, x: Float, y: Float, w: Float, h: Float, r: Float) {
            // Center-crop the source to the dest aspect, draw that source REGION into the rounded-rect
            // dest. Never throws.
            runCatching {
                val src = BitmapFactory.decodeFile(path) ?: return
                // For a 400×200 destination and a 1000×1000 source, s = max(0.4, 0.2) = 0.4,
                // giving cw = 1000 and ch = 500. The source rect is then (0, 250, 1000, 750), the
                // centered band.
                val s = kotlin.math.max(w / src.width, h / src.height)
                val cw = w / s
                val ch = h / s
                val src2 = Rect(
                    ((src.width - cw) / 2f).toInt(), ((src.height - ch) / 2f).toInt(),
                    ((src.width + cw) / 2f).toInt(), ((src.height + ch) / 2f).toInt(),
                )
                val clip = Path().apply { addRoundRect(RectF(x, y, x + w, y + h), r, r, Path.Direction.CW) }
                // Save and restore keep the rounded clip limited to this image.
                canvas.save()
                canvas.clipPath(clip)
                // Uses a separate filtering Paint, so the shared paint's state is untouched.
                canvas.drawBitmap(src, src2, RectF(x, y, x + w, y + h), Paint(Paint.FILTER_BITMAP_FLAG))
                canvas.restore()
                src.recycle()
            }
        }

        /**
         * Leaves color unset; drawText assigns it, and textWidth does not need it.
         */
        private fun textPaint(size: Float, bold: Boolean): Paint {
            paint.style = Paint.Style.FILL
            paint.textSize = size
            paint.typeface = if (bold) Typeface.DEFAULT_BOLD else Typeface.DEFAULT
            return paint
        }

        override fun textWidth(text: String, size: Float, bold: Boolean): Float =
            textPaint(size, bold).measureText(text)

        override fun drawText(text: String, x: Float, baseline: Float, size: Float, bold: Boolean, color: Long) {
            val p = textPaint(size, bold)
            p.color = color.toInt()
            canvas.drawText(text, x, baseline, p)
        }
    }
}
