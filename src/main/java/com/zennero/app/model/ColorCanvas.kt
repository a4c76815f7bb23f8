package com.zennero.app.model

/** Minimal drawing surface the templates draw on. All colors are ARGB
 *  longs; text is positioned by its baseline. */
interface ColorCanvas {
    val width: Int
    val height: Int
    /**
     * Uses the same size and weight arguments as drawText, so text can be measured before
     * placement.
     */
    fun textWidth(text: String, sizePx: Float, bold: Boolean): Float
    /**
     * Text sits on the baseline; descenders extend below it.
     */
    fun drawText(text: String, x: Float, baseline: Float, sizePx: Float, bold: Boolean, argb: Long)
    fun fillRect(x: Float, y: Float, w: Float, h: Float, argb: Long)
    fun fillOval(x: Float, y: Float, w: Float, h: Float, argb: Long)
    /** Rounded-rectangle fill/stroke. */
    fun fillRoundRect(x: Float, y: Float, w: Float, h: Float, rPx: Float, argb: Long)
    fun strokeRoundRect(x: Float, y: Float, w: Float, h: Float, rPx: Float, strokePx: Float, argb: Long)
    fun line(x1: Float, y1: Float, x2: Float, y2: Float, strokePx: Float, argb: Long)
    fun drawImage(path: String, x: Float, y: Float, w: Float, h: Float, r: Float) {} // optional; default no-op
}
