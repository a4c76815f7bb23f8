package com.zennero.app.model

/**
 * Minimal drawing surface the receipt painter needs.
 */
interface ReceiptCanvas {
    val width: Int
    fun fillRect(x: Float, y: Float, w: Float, h: Float)
    fun textWidth(text: String, size: Float, bold: Boolean): Float
    fun drawText(text: String, x: Float, baseline: Float, size: Float, bold: Boolean)
    /** Paint [path]'s image centered at [centerX], top [top], within [maxW]×[maxH]; returns the drawn height. */
    fun drawImage(path: String, centerX: Float, top: Float, maxW: Float, maxH: Float): Float
    // Paint [path]'s image as a centered watermark at [centerX], vertical center [centerY], within
    // [maxW]×[maxH]. Optional; does nothing by default.
    fun drawWatermark(path: String, centerX: Float, centerY: Float, maxW: Float, maxH: Float) {}
}
