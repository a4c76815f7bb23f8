package com.zennero.app.model

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Typeface
import kotlin.math.ceil

/**
 * The Android (Canvas) side of the receipt painter. The layouts ([ReceiptLayout]) draw through
 * [ReceiptCanvas]; this file supplies the android.graphics primitives, with [CurrencyCanvas] on
 * top for the OMR symbol, and turns the drawing into a 1-bit [MonoImage] for the printer.
 */
object ReceiptRenderer {

    /**
     * Runs [draw] on a [widthDots]-wide canvas and returns the result as black/white dots, or null
     * when drawing fails. [draw] returns the content height, so it runs twice: once to measure
     * (nothing is painted), then on a white bitmap of that height.
     */
    fun render(widthDots: Int, draw: (ReceiptCanvas) -> Float): MonoImage? = runCatching {
        val w = widthDots.coerceAtLeast(1)
        val h = ceil(draw(CurrencyCanvas(AndroidReceiptCanvas(null, w)))).toInt().coerceAtLeast(1)
        val bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
        bmp.eraseColor(Color.WHITE)
        draw(CurrencyCanvas(AndroidReceiptCanvas(Canvas(bmp), w)))
        val px = IntArray(w * h)
        bmp.getPixels(px, 0, w, 0, 0, w, h)
        bmp.recycle()
        // A dot prints where the pixel is darker than mid grey (luma below 128).
        MonoImage(w, h, BooleanArray(px.size) { i ->
            val c = px[i]
            Color.red(c) * 299 + Color.green(c) * 587 + Color.blue(c) * 114 < 128_000
        })
    }.getOrElse {
        it.printStackTrace()
        null
    }

    /**
     * `ReceiptCanvas` over the Android `Canvas`, drawing black. With a null [canvas] it only
     * measures: text widths and image heights are real, nothing is painted.
     */
    class AndroidReceiptCanvas(
        private val canvas: Canvas?,
        override val width: Int,
    ) : ReceiptCanvas {
        /** One Paint is shared by every primitive, so each call sets its own style first. */
        private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.BLACK }

        override fun fillRect(x: Float, y: Float, w: Float, h: Float) {
            paint.style = Paint.Style.FILL
            canvas?.drawRect(x, y, x + w, y + h, paint)
        }

        private fun textPaint(size: Float, bold: Boolean): Paint {
            paint.style = Paint.Style.FILL
            paint.textSize = size
            paint.typeface = if (bold) Typeface.DEFAULT_BOLD else Typeface.DEFAULT
            return paint
        }

        override fun textWidth(text: String, size: Float, bold: Boolean): Float =
            textPaint(size, bold).measureText(text)

        override fun drawText(text: String, x: Float, baseline: Float, size: Float, bold: Boolean) {
            canvas?.drawText(text, x, baseline, textPaint(size, bold))
        }

        override fun drawImage(path: String, centerX: Float, top: Float, maxW: Float, maxH: Float): Float {
            // The image is scaled to fit maxW×maxH with its aspect kept. A file that cannot be
            // decoded draws nothing and takes no height.
            val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            BitmapFactory.decodeFile(path, bounds)
            if (bounds.outWidth <= 0 || bounds.outHeight <= 0) return 0f
            val s = minOf(maxW / bounds.outWidth, maxH / bounds.outHeight)
            val w = bounds.outWidth * s
            val h = bounds.outHeight * s
            if (canvas != null) {
                val src = BitmapFactory.decodeFile(path) ?: return 0f
                canvas.drawBitmap(src, null, RectF(centerX - w / 2f, top, centerX + w / 2f, top + h),
                    Paint(Paint.FILTER_BITMAP_FLAG))
                src.recycle()
            }
            return h
        }
    }
}
