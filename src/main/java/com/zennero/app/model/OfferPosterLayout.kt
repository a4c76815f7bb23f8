/*
 * Paints the complete offer poster from an OfferPosterInfo onto a ColorCanvas in one top-to-bottom
 * pass: background circles, logo and shop names, hero photo with badge, title, item bullets, price
 * row, and a bottom strip holding the QR grid and contact text. The later sections depend on
 * earlier choices: whether a photo is present moves the title down and lowers the item limit.
 * Every text line goes through fit, which shrinks the font until the text fits its width.
 */
package com.zennero.app.model

import kotlin.math.floor

/**
 * Draws the offer poster onto a ColorCanvas.
 *
 * Coordinates are laid out for a 1080x1350 canvas; text that overflows its width is
 * shrunk (down to a minimum font size).
 */
object OfferPosterLayout {
    // Poster size in pixels.
    const val WIDTH = 1080
    const val HEIGHT = 1350

    fun draw(c: ColorCanvas, info: OfferPosterInfo) {
        // Widths and centering use the canvas size, but most vertical positions are fixed pixel
        // values sized for the 1080x1350 poster.
        val W = c.width.toFloat()
        val H = c.height.toFloat()
        val margin = 56f

        // ── Background: deep fill, a large main-color circle and two soft circles. ─
        c.fillRect(0f, 0f, W, H, info.deep)
        c.fillOval(W * 0.35f, -W * 0.45f, 1.2f * W, 1.2f * W, info.main)
        c.fillOval(-W * 0.30f, H * 0.55f, 0.9f * W, 0.9f * W, 0x22FFFFFFL)
        c.fillOval(W * 0.62f, H * 0.38f, 0.7f * W, 0.7f * W, 0x14FFFFFFL)

        // ── TOP: logo (or initial) + names. ───────────────────────────────────────
        val logoSize = 132f
        val logoX = (W - logoSize) / 2f
        c.fillOval(logoX - 8f, 24f, logoSize + 16f, logoSize + 16f, WHITE)
        if (info.logoPath.isNotBlank()) {
            c.drawImage(info.logoPath, logoX, 32f, logoSize, logoSize, logoSize / 2f)
        } else {
            // A blank shop name after trimming falls back to the letter R.
            val initial = info.shopName.trim().take(1).uppercase().ifBlank { "R" }
            val fs = 76f
            // The fs * 0.36 offset lowers the baseline below the circle's center so the letter
            // looks vertically centered.
            c.drawText(initial, (W - c.textWidth(initial, fs, true)) / 2f, 32f + logoSize / 2f + fs * 0.36f, fs, true, info.main)
        }

        // ty moves down only when the Arabic name is drawn.
        var ty = 222f
        centered(c, info.shopName, ty, 58f, true, WHITE)
        if (info.shopNameAr.isNotBlank()) { ty += 52f; centered(c, info.shopNameAr, ty, 46f, false, SOFT) }
        // The branch name is shown only when there is no Arabic name, so it takes that slot at 222
        // + 44 = 266.
        if (info.branchName.isNotBlank() && info.shopNameAr.isBlank()) { centered(c, info.branchName, ty + 44f, 30f, false, SOFT) }

        // ── HERO: square product photo, big badge top-right. ──────────────────────
        val heroSize = 316f
        val heroX = (W - heroSize) / 2f
        val heroY = 312f
        if (info.photoPath.isNotBlank()) {
            c.fillRoundRect(heroX - 6f, heroY - 6f, heroSize + 12f, heroSize + 12f, 50f, WHITE)
            c.drawImage(info.photoPath, heroX, heroY, heroSize, heroSize, 44f)
        }
        if (info.badge.isNotBlank()) {
            val bw = 190f
            // Off the right edge of the photo so it reads as a tag sticking out.
            val bx = if (info.photoPath.isNotBlank()) heroX + heroSize - bw + 70f else W - 60f - bw + 24f
            // With a photo, heroX is 382 and bx is 382 + 316 - 190 + 70 = 578, so the badge
            // overhangs the photo's right edge. Without a photo, bx is 854.
            val by = 292f
            c.fillOval(bx - 6f, by - 6f, bw + 12f, bw + 12f, WHITE)
            c.fillOval(bx, by, bw, bw, info.accent)
            // The badge text must fit 150 px inside the 190 px circle.
            val bfs = fit(c, info.badge, 70f, true, bw - 40f)
            c.drawText(info.badge, bx + (bw - c.textWidth(info.badge, bfs, true)) / 2f, by + bw / 2f + bfs * 0.36f, bfs, true, DARK)
        }

        // ── TITLE ────────────────────────────────────────────────────────────────
        var tt = if (info.photoPath.isNotBlank()) 716f else 600f
        // The hero ends at 312 + 316 = 628, so the title starts at 716 with a photo and at 600
        // without one.
        centered(c, info.title, tt, 84f, true, WHITE)
        if (info.titleAr.isNotBlank()) { tt += 62f; centered(c, info.titleAr, tt, 54f, true, info.accent) }

        // ── ITEM BULLETS ─────────────────────────────────────────────────────────
        var by = tt + 70f
        // With a photo there is less vertical room, so the item limit is 4 instead of 7.
        val maxItems = if (info.photoPath.isNotBlank()) 4 else 7
        for (raw in info.items.take(maxItems)) {
            val item = raw
            val ifs = fit(c, item, 38f, false, W - 220f)
            val textW = c.textWidth(item, ifs, false)
            val startX = (W - textW) / 2f
            // The dot sits 34 px left of each centered line and follows the text's own width.
            c.fillOval(startX - 34f, by - ifs * 0.5f, 16f, 16f, info.accent)
            c.drawText(item, startX, by, ifs, false, WHITE)
            by += 46f
        }

        // ── PRICE ROW ────────────────────────────────────────────────────────────
        val priceFs = fit(c, info.price, 108f, true, W - 120f)
        val priceW = c.textWidth(info.price, priceFs, true)
        if (info.oldPrice.isNotBlank()) {
            val oldFs = 52f
            val oldW = c.textWidth(info.oldPrice, oldFs, false)
            val gap = 36f
            // The old price, gap and new price are centered together as one group.
            val startX = (W - (oldW + gap + priceW)) / 2f
            val base = 1068f
            c.drawText(info.oldPrice, startX, base, oldFs, false, 0xCCFFFFFFL)
            // strikethrough across the old price
            c.line(startX - 4f, base - oldFs * 0.32f, startX + oldW + 4f, base - oldFs * 0.32f, 6f, info.accent)
            c.drawText(info.price, startX + oldW + gap, base, priceFs, true, info.accent)
        } else {
            c.drawText(info.price, (W - priceW) / 2f, 1068f, priceFs, true, info.accent)
        }

        // ── BOTTOM STRIP + QR ────────────────────────────────────────────────────
        val stripTop = 1104f
        c.fillRect(0f, stripTop, W, H - stripTop, 0x66000000L)
        val qrSize = 224f
        val qrX = W - margin - qrSize
        val qrY = stripTop + 16f
        c.fillRoundRect(qrX, qrY, qrSize, qrSize, 24f, WHITE)
        val n = info.qr.size
        if (n > 0) {
            val pad = 8f
            // Example: for n = 25, cell = floor(208 / 25) = 8 and off = (208 - 200) / 2 + 8 = 12,
            // so the grid is centered inside the white square.
            val cell = floor((qrSize - 2 * pad) / n)
            val off = (qrSize - 2 * pad - cell * n) / 2f + pad
            for (y in 0 until n) {
                var x = 0
                while (x < n) {
                    if (info.qr[y][x]) {
                        // merge horizontal runs into single rects
                        var run = x
                        // The run scan stops at the first light module or at the row end. x then
                        // jumps past the run, so each dark module is painted exactly once.
                        while (run < n && info.qr[y][run]) run++
                        c.fillRect(qrX + off + x * cell, qrY + off + y * cell, (run - x) * cell, cell, BLACK)
                        x = run
                    } else x++
                }
            }
        }

        // Text column on the left of the bottom strip (left of the QR).
        val textRight = qrX - 24f
        val col = margin
        drawLeft(c, col, textRight, "Scan to order  |  امسح واطلب", stripTop + 70f, 40f, true, info.accent)
        // An empty string here makes drawLeft skip the line, leaving a gap in the strip.
        drawLeft(c, col, textRight, if (info.validUntil.isNotBlank()) "Valid until ${info.validUntil}" else "", stripTop + 122f, 34f, false, WHITE)
        drawLeft(c, col, textRight, info.phone, stripTop + 172f, 36f, true, WHITE)
        drawLeft(c, col, textRight, info.address, stripTop + 216f, 28f, false, SOFT)
    }

    /**
     * Draws left-aligned text from leftX, shrunk to fit before rightLimit. Blank text draws
     * nothing.
     */
    private fun drawLeft(c: ColorCanvas, leftX: Float, rightLimit: Float, text: String, baseline: Float, maxFs: Float, bold: Boolean, color: Long) {
        if (text.isBlank()) return
        val avail = rightLimit - leftX
        val fs = fit(c, text, maxFs, bold, avail)
        c.drawText(text, leftX, baseline, fs, bold, color)
    }

    /**
     * Returns the font size used, or 0 when the text is blank.
     */
    private fun centered(c: ColorCanvas, text: String, baseline: Float, maxFs: Float, bold: Boolean, color: Long, maxW: Float = c.width - 120f): Float {
        if (text.isBlank()) return 0f
        val fs = fit(c, text, maxFs, bold, maxW)
        c.drawText(text, (c.width - c.textWidth(text, fs, bold)) / 2f, baseline, fs, bold, color)
        return fs
    }

    /**
     * Steps down 2 px at a time from maxFs and stops at 14. Text that is still too wide at that
     * size is drawn anyway and may overflow.
     */
    private fun fit(c: ColorCanvas, text: String, maxFs: Float, bold: Boolean, maxW: Float): Float {
        var fs = maxFs
        while (fs > 14f && c.textWidth(text, fs, bold) > maxW) fs -= 2f
        return fs
    }

    private const val WHITE = 0xFFFFFFFFL
    private const val SOFT = 0xE6FFFFFFL
    private const val DARK = 0xFF0F172AL
    private const val BLACK = 0xFF000000L
}
