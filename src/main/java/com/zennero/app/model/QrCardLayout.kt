/*
 * Draws a bilingual QR table card onto a ColorCanvas by painting layers top to bottom: a white
 * background, a maroon header with the restaurant and branch names and a table-label pill, a
 * bordered square holding the QR matrix, a scan prompt, then three action cards with vector icons.
 * Horizontal positions come from the canvas width, while vertical positions are fixed pixel values
 * that fit within HEIGHT (the action cards end at y = 1816). Text sizes pass through fit, which
 * shrinks a label until it fits its width, and centered combines fit with horizontal centering on
 * the canvas.
 */
package com.zennero.app.model

object QrCardLayout {

    /**
     * Card size in pixels; draw itself reads the canvas size, so the canvas must be created at
     * these dimensions for the fixed y values to line up.
     */
    const val WIDTH = 1200
    const val HEIGHT = 1880

    /**
     * Colors are ARGB packed into a Long, with the alpha in the top byte.
     */
    private const val GREEN = 0xFF15803DL
    private const val BLUE = 0xFF1D4ED8L
    private const val AMBER = 0xFFB45309L
    private const val MAROON = 0xFF7F1D1DL
    private const val MAROON_2 = 0xFF991B1BL
    private const val TEXT = 0xFF0F172AL
    private const val MUTED = 0xFF64748BL
    private const val LINE = 0xFFE2E8F0L
    private const val WHITE = 0xFFFFFFFFL

    fun draw(c: ColorCanvas, info: QrCardInfo) {
        val w = c.width.toFloat()
        c.fillRect(0f, 0f, w, c.height.toFloat(), 0xFFFFFFFFL)

        // ── Header band ──
        c.fillRect(0f, 0f, w, 470f, MAROON)
        c.fillRect(0f, 460f, w, 10f, MAROON_2)

        var y = 130f
        centered(c, info.restaurantName, y, 84f, true, 0xFFFFFFFFL)
        if (info.restaurantNameAr.isNotBlank()) {
            // y advances only when an Arabic name exists, so the branch line sits at 190 without
            // it and at 268 with it.
            y += 78f
            centered(c, info.restaurantNameAr, y, 54f, false, 0xE6FFFFFFL)
        }
        if (info.branchName.isNotBlank()) {
            centered(c, info.branchName, y + 60f, 38f, false, 0xCCFFFFFFL)
        }

        // Table-number pill hanging off the header
        val pillSize = fit(c, info.tableLabel, 76f, true, w - 300f)
        val pillPadX = 55f
        val pillPadY = 27f
        val pillW = c.textWidth(info.tableLabel, pillSize, true) + pillPadX * 2f
        val pillH = pillSize + pillPadY * 2f
        val pillX = (w - pillW) / 2f
        val pillYPos = 470f - pillH - 40f
        // 0x40 alpha gives a translucent white pill over the maroon.
        c.fillRoundRect(pillX, pillYPos, pillW, pillH, pillH / 2f, 0x40FFFFFFL)
        c.drawText(
            info.tableLabel,
            (w - c.textWidth(info.tableLabel, pillSize, true)) / 2f,
            pillYPos + pillH / 2f + pillSize * 0.36f,
            pillSize,
            true,
            0xFFFFFFFFL
        )

        // ── QR card ──
        val card = 808f
        // On a 1200-wide canvas this puts the card at x = 196, spanning y = 506 to 1314.
        val cardX = (w - card) / 2f
        val cardY = 506f
        c.fillRoundRect(cardX, cardY, card, card, 36f, 0xFFFFFFFFL)
        c.strokeRoundRect(cardX, cardY, card, card, 36f, 4f, LINE)
        run {
            val pad = 24f
            val qrSpace = card - pad * 2f
            val n = info.qr.size
            if (n > 0) {
                // Module size is floored to whole pixels and the remainder is split as a margin;
                // e.g. qrSpace 760 and n = 29 give mod 26, 754 used, and a 3 px offset. Every row
                // must have at least n entries, since columns are indexed up to n − 1.
                val mod = Math.floor((qrSpace / n).toDouble()).toFloat()
                val ox = cardX + pad + (qrSpace - mod * n) / 2f
                val oy = cardY + pad + (qrSpace - mod * n) / 2f
                for (r in 0 until n) {
                    var cc = 0
                    // Runs of consecutive dark modules in a row are merged into a single
                    // rectangle, so each run costs one fill call.
                    while (cc < n) {
                        if (info.qr[r][cc]) {
                            var end = cc
                            while (end < n && info.qr[r][end]) end++
                            c.fillRect(ox + cc * mod, oy + r * mod, (end - cc) * mod, mod, 0xFF000000L)
                            cc = end
                        } else cc++
                    }
                }
            }
        }

        // ── "Scan to order" labels ──
        var ly = 1390f
        centered(c, "Scan to order", ly, 62f, true, TEXT)
        ly += 66f
        centered(c, "امسح الرمز للطلب", ly, 46f, false, MUTED)

        // ── Three quick-action cards ──
        val outerM = 60f
        val gap = 30f
        // Example: (1200 − 120 − 60) / 3 = 340, so the cards start at x = 60, 400 and 740.
        val cardW = (w - outerM * 2f - gap * 2f) / 3f
        val cardT = 1516f
        val cardH = 300f
        val actions = listOf(
            Triple("Order food", "اطلب الطعام", GREEN),
            Triple("Ask for the bill", "اطلب الفاتورة", BLUE),
            Triple("Call a waiter", "نادِ النادل", AMBER)
        )
        for (i in actions.indices) {
            val (en, ar, accent) = actions[i]
            val cxC = outerM + i * (cardW + gap)
            c.fillRoundRect(cxC, cardT, cardW, cardH, 32f, 0xFFF8FAFCL)
            c.strokeRoundRect(cxC, cardT, cardW, cardH, 32f, 3f, LINE)
            val iconCx = cxC + cardW / 2f
            val iconCy = cardT + 85f
            val badgeSize = 110f
            // Under Kotlin's left-to-right infix evaluation this keeps the accent's RGB and
            // replaces its alpha with 0x26, giving a faint tinted badge.
            c.fillRoundRect(
                iconCx - badgeSize / 2f, iconCy - badgeSize / 2f,
                badgeSize, badgeSize, 28f, accent and 0xFFFFFFL or 0x26000000L
            )
            // The index picks the icon, and any index past 1 draws the bell.
            when (i) {
                0 -> plateIcon(c, iconCx, iconCy, accent)
                1 -> billIcon(c, iconCx, iconCy, accent)
                else -> bellIcon(c, iconCx, iconCy, accent)
            }
            val pad = 24f
            // Leaves 12 px on each side of the centered text.
            val maxW = cardW - pad
            val enSize = fit(c, en, 36f, true, maxW)
            c.drawText(
                en, iconCx - c.textWidth(en, enSize, true) / 2f, cardT + 202f,
                enSize, true, TEXT
            )
            val arSize = fit(c, ar, 32f, false, maxW)
            c.drawText(
                ar, iconCx - c.textWidth(ar, arSize, false) / 2f, cardT + 248f,
                arSize, false, MUTED
            )
        }
    }

    /** Largest size (stepping down by 2, floor 14) whose width fits within [maxW] px. */
    private fun fit(
        c: ColorCanvas,
        text: String,
        max: Float,
        bold: Boolean,
        maxW: Float
    ): Float {
        // Steps down 2 at a time, e.g. 76, 74, 72 and 70 when 70 is the first size that fits. It
        // stops at 14 even if the text is still wider than maxW, and a max at or below 14 is
        // returned unchanged.
        var s = max
        while (s > 14f && c.textWidth(text, s, bold) > maxW) s -= 2f
        return s
    }

    /**
     * Draw text horizontally centered at [baseline], auto-sized to [maxW] (defaults to the
     * canvas width minus 60px margins on each side). Returns the size used.
     */
    private fun centered(
        c: ColorCanvas,
        text: String,
        baseline: Float,
        max: Float,
        bold: Boolean,
        color: Long,
        maxW: Float = c.width - 120f
    ): Float {
        // Blank text draws nothing; draw ignores the returned size.
        if (text.isBlank()) return 0f
        val s = fit(c, text, max, bold, maxW)
        // Centering uses the full canvas width, whatever maxW was.
        val x = (c.width - c.textWidth(text, s, bold)) / 2f
        c.drawText(text, x, baseline, s, bold, color)
        return s
    }

    // Icons use only vector primitives (rects/circles/lines).

    private fun plateIcon(c: ColorCanvas, cx: Float, cy: Float, color: Long) {
        // Two filled circles with a white circle between them form a ringed plate; the lines form
        // a fork (handle plus two tines) on the left and a knife on the right.
        c.fillOval(cx - 30f, cy - 30f, 60f, 60f, color)
        c.fillOval(cx - 19f, cy - 19f, 38f, 38f, 0xFFFFFFFFL)
        c.fillOval(cx - 13f, cy - 13f, 26f, 26f, color)
        c.line(cx - 44f, cy - 30f, cx - 44f, cy + 32f, 6f, color)
        c.line(cx - 51f, cy - 30f, cx - 51f, cy - 10f, 4f, color)
        c.line(cx - 37f, cy - 30f, cx - 37f, cy - 10f, 4f, color)
        c.line(cx + 44f, cy - 30f, cx + 44f, cy + 32f, 7f, color)
    }

    private fun billIcon(c: ColorCanvas, cx: Float, cy: Float, color: Long) {
        c.fillRoundRect(cx - 28f, cy - 38f, 56f, 76f, 8f, color)
        var row = 0
        while (row < 3) {
            // The three white rows fall at cy − 18, cy − 2 and cy + 14.
            val ty = cy - 18f + row * 16f
            c.line(cx - 16f, ty, cx + 16f, ty, 5f, 0xFFFFFFFFL)
            row++
        }
    }

    /**
     * The top oval spans cy − 42 to cy − 28, overlapping the dome's upper edge at cy − 30.
     */
    private fun bellIcon(c: ColorCanvas, cx: Float, cy: Float, color: Long) {
        // Dome
        c.fillRoundRect(cx - 32f, cy - 30f, 64f, 50f, 30f, color)
        // Flare/body
        c.fillRect(cx - 32f, cy - 2f, 64f, 22f, color)
        // Rim
        c.fillRoundRect(cx - 44f, cy + 22f, 88f, 12f, 6f, color)
        // Clapper
        c.fillOval(cx - 7f, cy - 42f, 14f, 14f, color)
    }
}
