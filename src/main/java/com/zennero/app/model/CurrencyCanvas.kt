/*
 * Wraps a ReceiptCanvas so that each currency token in a text run is replaced by filled rectangles
 * taken from the run-encoded OmrSymbol mask, while every other canvas call is delegated unchanged.
 * textWidth and drawText split a run at the same token matches and advance by the same amounts, so
 * a width measured before drawing matches what is drawn. Both use the symbol height, width and
 * gap, which are fixed fractions of the font size.
 */
package com.zennero.app.model

import kotlin.math.ceil

/**
 * Decorator that draws the currency token matched by [OmrSymbol.token] as the
 * rasterized glyph from [OmrSymbol], and forwards everything else to [inner].
 */
class CurrencyCanvas(private val inner: ReceiptCanvas) : ReceiptCanvas by inner {

    /** Per mask row, pairs of (start column, run length) of dark cells. */
    private val rows: Array<IntArray> get() = OmrSymbol.rows

    /**
     * Text without a token goes straight to the inner canvas. Otherwise each plain chunk is
     * measured by inner, and each token counts as symbol plus gap: at size 20 that is 24.8 + 4.4 =
     * 29.2.
     */
    override fun textWidth(text: String, size: Float, bold: Boolean): Float {
        if (!OmrSymbol.token.containsMatchIn(text)) return inner.textWidth(text, size, bold)
        var w = 0f
        var cursor = 0
        for (m in OmrSymbol.token.findAll(text)) {
            if (m.range.first > cursor) w += inner.textWidth(text.substring(cursor, m.range.first), size, bold)
            w += symbolWidth(size) + gap(size)
            cursor = m.range.last + 1
        }
        if (cursor < text.length) w += inner.textWidth(text.substring(cursor), size, bold)
        return w
    }

    /**
     * Moves the pen by exactly the widths textWidth sums, so measured and drawn layouts agree.
     */
    override fun drawText(text: String, x: Float, baseline: Float, size: Float, bold: Boolean) {
        if (!OmrSymbol.token.containsMatchIn(text)) {
            inner.drawText(text, x, baseline, size, bold); return
        }
        var cursor = 0
        var draw = x
        for (m in OmrSymbol.token.findAll(text)) {
            if (m.range.first > cursor) {
                val chunk = text.substring(cursor, m.range.first)
                inner.drawText(chunk, draw, baseline, size, bold)
                draw += inner.textWidth(chunk, size, bold)
            }
            drawSymbol(draw, baseline, size)
            draw += symbolWidth(size) + gap(size)
            cursor = m.range.last + 1
        }
        if (cursor < text.length) inner.drawText(text.substring(cursor), draw, baseline, size, bold)
    }

    private fun drawSymbol(x: Float, baseline: Float, size: Float) {
        val h = symbolHeight(size); val w = symbolWidth(size); val top = baseline - h
        // Emit filled rects from the 120×60 coverage mask, one destination row
        // per whole unit of height, each sampling the nearest mask row. Rects
        // are at least one unit in each direction.
        val mh = OmrSymbol.MASK_H
        val rh = rows // run-encoded mask (see [rows])
        // One destination row per whole unit of height: h 12.4 gives 13 rows of about 0.954 each,
        // and each row samples mask row (i + 0.5) × 60 / 13.
        val px = ceil(h).toInt().coerceAtLeast(1); val rowH = h / px
        for (i in 0 until px) {
            val r = rh[((i + 0.5f) * mh / px).toInt().coerceIn(0, mh - 1)]
            var j = 0
            while (j + 1 < r.size) { val start = r[j]; val run = r[j + 1]
                // Mask columns scale by w / 120. The minimum of 1 keeps thin runs visible, so rows
                // under one unit tall overlap slightly rather than vanishing.
                inner.fillRect(x + start * w / OmrSymbol.MASK_W, top + i * rowH,
                    (run * w / OmrSymbol.MASK_W).coerceAtLeast(1f), rowH.coerceAtLeast(1f))
                j += 2
            }
        }
    }

    private fun gap(size: Float) = size * 0.22f
    private fun symbolHeight(size: Float) = size * 0.62f
    private fun symbolWidth(size: Float) = symbolHeight(size) * OmrSymbol.ASPECT
}
