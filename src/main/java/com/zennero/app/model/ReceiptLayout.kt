package com.zennero.app.model

import com.zennero.app.data.SalesReportCalculator
import com.zennero.app.data.SalesReportCalculator.PaymentGroup
import java.util.Locale

/**
 * Printed layouts — invoice, KOT, the table QR card, reports and cash slips — drawn onto a
 * [ReceiptCanvas].
 *
 * All sizes are in "design pixels" of a 576 px-wide head and are
 * scaled to the target [ReceiptCanvas.width].
 */
object ReceiptLayout {

    /**
     * Locale.ENGLISH keeps the decimal point and Latin digits whatever the device locale is. For
     * example, 2.5 prints as "OMR 2.500".
     */
    private fun money(v: Double, ar: Boolean = false): String = if (ar) "ر.ع " + "%.3f".format(Locale.ENGLISH, v) else "OMR ${"%.3f".format(Locale.ENGLISH, v)}"
    /**
     * The date is read at print time, so a reprint shows the reprint time.
     */
    private fun now(): String =
        java.text.SimpleDateFormat("dd/MM/yyyy HH : mm", Locale.ENGLISH).format(java.util.Date())

    /** Customer invoice. Returns the full content height. */
    fun drawInvoice(c: ReceiptCanvas, r: ReceiptInfo): Float {
        val d = r.design
        val p = Pen(c, d.textScale)
        p.gap(10f)
        // A blank path counts as no logo.
        val logo = r.logoPath?.takeIf { it.isNotBlank() }
        if (d.showLogo) logo?.let { p.logo(it) }
        if (d.showArabicName && r.arabicName.isNotBlank())
            p.centered(r.arabicName, 46f, bold = true)
        p.centered(r.restaurantName, d.nameSize, bold = true)
        if (d.showBranch && r.branchName.isNotBlank()) p.centered(r.branchName, 25f, bold = true)
        // GSM / C.R show only when they carry a value.
        if (d.showPhone && r.phone.isNotBlank())
            p.centered(withLabel("GSM", r.phone), 31f, bold = true)
        if (d.showTaxId && r.taxId.isNotBlank()) p.centered(withLabel("C.R", r.taxId), 31f, bold = true)
        p.rule(d.rule)
        val ar = r.arabic
        p.orderMeta(r, d.metaStyle)
        p.rule(d.rule)
        // items
        val ia = d.showItemArabic
        r.items.forEach { i ->
            when (d.itemStyle) {
                "stacked" -> p.itemStacked(i, ia, ar)
                "compact" -> p.itemCompact(i, ia, ar)
                else -> p.item(i, ia, ar)
            }
        }
        p.rule(d.rule)
        // Subtotal, Discount and VAT lines appear only when a discount or tax is present.
        // Otherwise TOTAL stands alone.
        if (r.discountAmount > 0 || r.taxAmount > 0) {
            p.leftRight(L(r, "Subtotal"), money(r.subtotal, r.arabic), 27f, bold = false)
            if (r.discountAmount > 0) p.leftRight(L(r, "Discount"), "- " + money(r.discountAmount, r.arabic), 27f, bold = false)
            if (r.taxAmount > 0) {
                // The rate is rounded to whole percent, so 5.0 prints as " 5%".
                val pct = if (r.taxPercentage > 0) " ${"%.0f".format(Locale.ENGLISH, r.taxPercentage)}%" else ""
                p.leftRight(L(r, "VAT") + pct, money(r.taxAmount, r.arabic), 27f, bold = false)
            }
            p.gap(6f)
        }
        when (d.totalStyle) {
            "box" -> {
                // the TOTAL panel — thick rules above and below, big amount
                p.rule("thick")
                p.leftRight(L(r, "TOTAL"), money(r.grandTotal, r.arabic), d.totalSize, bold = true)
                p.rule("thick")
            }
            "line" -> {
                p.rule("thin")
                p.leftRight(L(r, "TOTAL"), money(r.grandTotal, r.arabic), d.totalSize, bold = true)
            }
            else -> p.leftRight(L(r, "TOTAL"), money(r.grandTotal, r.arabic), d.totalSize, bold = true)
        }
        // How it was paid (cash received, card, change), under the total.
        r.paymentLines.forEach { (label, value) -> p.leftRight(L(r, label), value, 27f, bold = false) }
        if (d.showFooter && r.footerNote.isNotBlank()) {
            // The box style already ends with a thick rule and its spacing, so it needs a smaller
            // gap.
            p.gap(if (d.totalStyle == "box") 10f else 46f)
            p.centered(r.footerNote, d.footerSize, bold = true)
        }
        // The payment QR prints at the bottom of the bill.
        r.payQrPath?.takeIf { it.isNotBlank() }?.let { path ->
            p.gap(16f)
            val h = c.drawImage(path, c.width / 2f, p.y, p.px(300f), p.px(300f))
            if (h > 0) p.y += h
        }
        p.gap(30f)
        // Watermark = the LOGO itself, ghosted in the body. If the
        // restaurant has no logo, nothing is drawn.
        if (d.watermark) r.logoPath?.takeIf { it.isNotBlank() }?.let { path ->
            c.drawWatermark(path, c.width / 2f, p.y * 0.55f, c.width * 0.8f, p.y * 0.5f)
        }
        return p.y
    }

    /** Kitchen order ticket. Returns the content height. */
    fun drawKot(c: ReceiptCanvas, r: ReceiptInfo): Float {
        // Here the Pen gets no textScale, so the design's text scale does not affect the KOT.
        val p = Pen(c)
        val ar = r.arabic
        p.gap(30f); p.centered(L(r, "Kitchen KOT"), 76f, bold = true); p.gap(24f)
        p.rule(); p.orderMeta(r); p.rule()
        // Marked lines (whole cart against what was sent before) print in place of the items.
        val marks = r.lineAnnotations
        (marks?.map { it.first } ?: r.items).forEachIndexed { n, i ->
            // negative quantity = a returned line, printed crossed out
            // with a CANCELLED tag
            if (i.quantity < 0)
                p.cancelledItem(i, ar)
            else
                p.item(i, withArabic = false, ar = ar, bold = true, itemSize = 33f,
                    tag = if (marks?.get(n)?.second == KotMark.NEW) L(r, "NEW") + ": " else "")
        }
        // A zero total is left off the ticket.
        if (r.grandTotal != 0.0) { p.rule("thick"); p.leftRight(L(r, "TOTAL"), money(r.grandTotal, r.arabic), 36f, bold = true) }
        p.gap(40f)
        return p.y
    }

    /** One expense row of [drawExpensesReport]. */
    data class ExpenseLine(val date: String, val title: String, val billRef: String, val by: String, val amount: Double)

    /** The day's sales and cash movements printed on cash slips and the cash day report. */
    data class CashSalesSummary(
        val cashSales: Double,
        val cardSales: Double,
        val onlineSales: Double,
        val dueSales: Double,
        val grossSales: Double,
        val pendingCount: Int,
        val pendingAmount: Double,
        val cashInToday: Double,
        val cashOutToday: Double,
    )

    /** Orders report: counts, paid totals per payment method, items sold and, with
     *  [includeList], every order. Revenue counts PAID orders only. Returns the content height. */
    fun drawOrdersReport(
        c: ReceiptCanvas,
        restaurantName: String,
        branchLine: String,
        filterLabel: String,
        orders: List<OrderRecord>,
        billerName: String,
        includeList: Boolean
    ): Float {
        val p = Pen(c)
        head(p, restaurantName, branchLine, "Orders Report")
        if (filterLabel.isNotBlank()) p.centered(filterLabel, 30f, bold = true)
        p.centered(now(), 24f, bold = false)
        p.rule("thin")
        val paid = orders.filter { it.isPaid }
        p.leftRight("Orders", "${orders.size}", 27f, bold = false)
        p.leftRight("Paid", "${paid.size}", 27f, bold = false)
        p.leftRight("Pending", "${orders.size - paid.size}", 27f, bold = false)
        p.rule("thin")
        fun sum(g: PaymentGroup) = paid.sumOf { SalesReportCalculator.amountIn(it, g) }
        p.leftRight("Cash", money(sum(PaymentGroup.CASH)), 27f, bold = false)
        p.leftRight("Card", money(sum(PaymentGroup.CARD)), 27f, bold = false)
        p.leftRight("Online", money(sum(PaymentGroup.ONLINE)), 27f, bold = false)
        if (sum(PaymentGroup.DUE) > 0) p.leftRight("Customer due", money(sum(PaymentGroup.DUE)), 27f, bold = false)
        p.rule("thick")
        p.leftRight("TOTAL", money(paid.sumOf { SalesReportCalculator.amountOf(it) }), 36f, bold = true)
        p.rule("thick")
        // Items sold, from paid orders, most sold first.
        val qty = linkedMapOf<String, Int>()
        val amt = hashMapOf<String, Double>()
        paid.forEach { o ->
            o.itemsList.forEach { i ->
                val n = i.name.ifBlank { "?" }
                qty[n] = (qty[n] ?: 0) + i.quantity
                amt[n] = (amt[n] ?: 0.0) + i.totalPrice
            }
        }
        if (qty.isNotEmpty()) {
            p.centered("Items Sold", 32f, bold = true)
            qty.entries.sortedByDescending { it.value }.forEach { (n, q) ->
                p.leftRight("$q x $n", money(amt[n] ?: 0.0), 25f, bold = false)
            }
            p.rule("thin")
        }
        if (includeList) {
            p.centered("Orders", 32f, bold = true)
            orders.forEach { o ->
                p.leftRight("${o.id}  ${o.source}", o.totalAmount, 25f, bold = true)
                p.para(if (o.isPaid) "Paid · ${o.paymentMode}" else o.statusText, 22f, bold = false)
                p.gap(4f)
            }
            p.rule("thin")
        }
        p.para("Printed by: $billerName", 24f, bold = false)
        p.gap(40f)
        return p.y
    }

    /** Expenses report: each expense with its date, bill ref and who entered it, then the
     *  total and the cash in the drawer. Returns the content height. */
    fun drawExpensesReport(
        c: ReceiptCanvas,
        name: String,
        branchLine: String,
        label: String,
        rows: List<ExpenseLine>,
        cashInDrawer: Double,
        staff: String
    ): Float {
        val p = Pen(c)
        head(p, name, branchLine, "Expenses Report")
        if (label.isNotBlank()) p.centered(label, 30f, bold = true)
        p.centered(now(), 24f, bold = false)
        p.rule("thin")
        if (rows.isEmpty()) p.centered("No expenses", 27f, bold = false)
        rows.forEach { e ->
            p.leftRight(e.title, money(e.amount), 27f, bold = true)
            val ref = if (e.billRef.isNotBlank()) "Bill ${e.billRef}" else ""
            val meta = listOf(e.date, ref, e.by).filter { it.isNotBlank() }.joinToString("  ·  ")
            if (meta.isNotBlank()) p.para(meta, 22f, bold = false)
            p.gap(4f)
        }
        p.rule("thick")
        p.leftRight("TOTAL (${rows.size})", money(rows.sumOf { it.amount }), 36f, bold = true)
        p.rule("thick")
        p.leftRight("Cash in drawer", money(cashInDrawer), 27f, bold = false)
        p.gap(10f)
        p.para("Printed by: $staff", 24f, bold = false)
        p.gap(40f)
        return p.y
    }

    /** Cash drawer report of one day: its cash movements, the drawer balance and the day's
     *  sales. Returns the content height. */
    fun drawCashDayReport(
        c: ReceiptCanvas,
        name: String,
        branchLine: String,
        dayLabel: String,
        logs: List<CashWithdrawalRecord>,
        drawerRem: Double,
        staff: String,
        sales: CashSalesSummary
    ): Float {
        val p = Pen(c)
        head(p, name, branchLine, "Cash Drawer Report")
        if (dayLabel.isNotBlank()) p.centered(dayLabel, 30f, bold = true)
        p.centered(now(), 24f, bold = false)
        p.rule("thin")
        if (logs.isEmpty()) p.centered("No cash movements", 27f, bold = false)
        logs.forEach { l ->
            p.leftRight(l.timestamp, money(l.amount), 25f, bold = true)
            p.para(listOf(l.reason, l.withdrawnBy).filter { it.isNotBlank() }.joinToString("  ·  "), 22f, bold = false)
            p.gap(4f)
        }
        p.rule("thick")
        p.leftRight("Cash in drawer", money(drawerRem), 32f, bold = true)
        p.rule("thick")
        salesBlock(p, sales, "Sales of the day")
        p.gap(10f)
        p.para("Printed by: $staff", 24f, bold = false)
        p.gap(40f)
        return p.y
    }

    /** Slip of one cash movement ([kind] e.g. "CASH IN" / "CASH OUT"), with the drawer balance
     *  after it and today's sales. Returns the content height. */
    fun drawCashSlip(
        c: ReceiptCanvas,
        name: String,
        branchLine: String,
        kind: String,
        amount: Double,
        breakdown: String,
        note: String,
        by: String,
        whenText: String,
        drawerAfter: Double,
        sales: CashSalesSummary
    ): Float {
        val p = Pen(c)
        head(p, name, branchLine, kind)
        p.centered(money(amount), 56f, bold = true)
        p.rule("thin")
        if (note.isNotBlank()) p.para("Note: $note", 26f, bold = false)
        if (breakdown.isNotBlank()) p.para("Breakdown: $breakdown", 26f, bold = false)
        p.para("By: $by", 26f, bold = false)
        p.para("Time: $whenText", 26f, bold = false)
        p.rule("thick")
        p.leftRight("Cash in drawer", money(drawerAfter), 32f, bold = true)
        p.rule("thick")
        salesBlock(p, sales, "Today's sales")
        p.gap(40f)
        return p.y
    }

    /** Store name, branch line and the [title] heading a report or slip. */
    private fun head(p: Pen, name: String, branchLine: String, title: String) {
        p.gap(20f)
        p.centered(name.ifBlank { "RPOS Store" }, 44f, bold = true)
        if (branchLine.isNotBlank()) p.centered(branchLine, 25f, bold = true)
        p.rule()
        p.centered(title, 46f, bold = true)
    }

    /** Sales per payment method, unpaid orders and the cash moved in and out. */
    private fun salesBlock(p: Pen, s: CashSalesSummary, title: String) {
        p.centered(title, 32f, bold = true)
        p.leftRight("Cash", money(s.cashSales), 27f, bold = false)
        p.leftRight("Card", money(s.cardSales), 27f, bold = false)
        p.leftRight("Online", money(s.onlineSales), 27f, bold = false)
        if (s.dueSales > 0) p.leftRight("Customer due", money(s.dueSales), 27f, bold = false)
        p.leftRight("Total sales", money(s.grossSales), 30f, bold = true)
        if (s.pendingCount > 0) p.leftRight("Unpaid (${s.pendingCount})", money(s.pendingAmount), 27f, bold = false)
        p.rule("thin")
        p.leftRight("Cash in", money(s.cashInToday), 27f, bold = false)
        p.leftRight("Cash out", money(s.cashOutToday), 27f, bold = false)
    }

    /** The printed table QR card. Returns the content height. */
    fun drawTableQr(
        c: ReceiptCanvas,
        restaurantName: String,
        arabicName: String,
        branchName: String,
        tableLabel: String,
        tableName: String,
        qr: Array<BooleanArray>
    ): Float {
        val p = Pen(c)
        p.gap(20f)
        // Arabic first (RTL), English name second.
        if (arabicName.isNotBlank()) p.centered(arabicName, 40f, bold = true)
        p.centered(restaurantName, 50f, bold = true)
        if (branchName.isNotBlank()) p.centered(branchName, 26f, bold = true)
        p.rule()
        p.centered(tableLabel, 72f, bold = true)
        // The name is skipped when the label already ends with it. For example, label "Table 5"
        // with name "5" prints one line.
        if (tableName.isNotBlank() && !tableLabel.endsWith(" $tableName")) {
            p.centered(tableName, 30f, bold = false)
        }
        p.gap(10f)
        // The code spans about 78% of the width, centred; each row is
        // filled as runs of dark modules.
        val n = qr.size
        val side = (c.width * 0.78f)
        // The module size is truncated to whole pixels and kept at 2 or more, so modules sit on a
        // fixed grid. For example, width 576 gives side 449.28; with n = 25 that is 17.97, so
        // module 17 and qrPx 425. On very dense codes the 2 px floor lets the code grow past 78%
        // of the width.
        val module = (side / n).toInt().coerceAtLeast(2).toFloat()
        val qrPx = module * n
        // Truncating keeps the left edge on a whole pixel as well. Width 576 with qrPx 425 gives
        // 75.5, so left is 75.
        val left = ((c.width - qrPx) / 2f).toInt().toFloat()
        for (row in 0 until n) {
            var col = 0
            while (col < n) {
                if (qr[row][col]) {
                    var run = col
                    // Consecutive dark modules in a row become one rectangle from col to run, so
                    // each run needs one fillRect call.
                    while (run < n && qr[row][run]) run++
                    c.fillRect(left + col * module, p.y + row * module,
                        (run - col) * module, module)
                    col = run
                } else col++
            }
        }
        // fillRect does not move the pen, so the QR height is added here by hand.
        p.y += qrPx
        p.gap(16f)
        p.centered("Scan to order", 38f, bold = true)
        p.centered("Order food  •  Ask for the bill  •  Call waiter", 22f, bold = false)
        p.centered("امسح للطلب", 34f, bold = true)
        p.gap(40f)
        return p.y
    }

    private fun L(r: ReceiptInfo, key: String): String =
        if (r.arabic) ReceiptText.ar(key) else key

    /** Values that already contain letters carry their own label. */
    private fun withLabel(label: String, value: String): String =
        if (value.any { it.isLetter() }) value else "$label  $value"

    // ── Pen: accumulates the content Y and draws sized blocks ────────
    private class Pen(private val c: ReceiptCanvas, private val textScale: Float = 1f) {
        var y = 0f
        // Sizes scale proportionally with the canvas width (576 design
        // px = factor 1.0), combined with the user's textScale.
        val w = c.width
        /**
         * Example: a 384 px head with textScale 1 turns 30 design px into 20 px.
         */
        fun px(v: Float) = v * (w / 576f) * textScale
        /** Shrinks the size until the text fits [maxW], down to 14 design px. */
        private fun fit(text: String, size: Float, bold: Boolean, maxW: Float): Float {
            var s = px(size)
            // This steps down by one real pixel, not one design pixel. It stops at px(14), so text
            // still wider than maxW at that size overflows.
            while (s > px(14f) && c.textWidth(text, s, bold) > maxW) s -= 1f
            return s
        }

        // Content margin from the paper edge: 6 design px, not affected
        // by the text scale.
        private val margin = w / 576f * 6f
        fun gap(v: Float) { y += px(v) }

        fun logo(path: String) {
            // drawImage returns the height it used; 0 when nothing was drawn.
            val bottom = c.drawImage(path, w / 2f, y, px(320f), px(170f))
            // When drawImage returns 0, no vertical space is reserved.
            if (bottom > 0) y += bottom + px(12f)
        }

        fun centered(text: String, size: Float, bold: Boolean) {
            val sc = fit(text, size, bold, w - margin * 2f)
            val tw = c.textWidth(text, sc, bold)
            c.drawText(text, (w - tw) / 2f, y + sc * 0.95f, sc, bold)
            // The baseline sits at 0.95 × size, and each line advances 1.3 × size.
            y += sc * 1.3f
        }

        /** Left-aligned text, wrapped to the paper width. */
        fun para(text: String, size: Float, bold: Boolean) {
            val s = px(size)
            wrap(text, s, w - 2 * margin, bold).forEach {
                c.drawText(it, margin, y + s * 0.95f, s, bold)
                y += s * 1.3f
            }
        }

        /** "thick" (default, also any unknown style) = heavy bar;
         *  "thin" = thin line; "dashed"; "double" = two thin lines;
         *  "none" = no line, just space. */
        fun rule(style: String = "thick") {
            // This line thickness never drops below 2 real pixels, so thin, dashed and double
            // rules stay visible on narrow heads.
            val t = px(3f).coerceAtLeast(2f)
            when (style) {
                "none" -> { y += px(14f); return }
                "thin" -> {
                    y += px(8f)
                    c.fillRect(margin, y, w - 2 * margin, t)
                    y += t + px(12f)
                    return
                }
                "dashed" -> {
                    y += px(8f)
                    val dash = px(16f); val gap = px(10f)
                    var x = margin
                    while (x < w - margin) {
                        // The last dash is clipped so it stops at the right margin.
                        c.fillRect(x, y, minOf(dash, w - margin - x), t)
                        x += dash + gap
                    }
                    y += t + px(12f)
                    return
                }
                "double" -> {
                    y += px(8f)
                    c.fillRect(margin, y, w - 2 * margin, t)
                    y += px(5f) + t
                    c.fillRect(margin, y, w - 2 * margin, t)
                    y += t + px(12f)
                    return
                }
            }
            // "thick" and any unrecognised style fall through to here. It draws an 11 design px
            // bar instead of t.
            y += px(8f)
            c.fillRect(margin, y, w - 2 * margin, px(11f))
            y += px(11f) + px(14f)
        }

        /** left label ... right value, each at its own size; both shrink
         *  together when they don't fit. */
        fun leftRight(left: String, right: String, size: Float, bold: Boolean,
                      rightSize: Float = size) {
            var ls = px(size); var rs = px(rightSize)
            // Gutter on the right edge, wider on narrow heads.
            val side = if (w <= 400f) px(24f) else px(16f)
            val budget = w - 2 * margin - side
            val needed = c.textWidth(left, ls, bold) + c.textWidth(right, rs, bold) + px(24f)
            if (needed > budget) {
                // Both sizes shrink by the same factor so their ratio is kept. For example, budget
                // 500 and needed 625 give f 0.8. Text width is taken to scale linearly with size.
                val f = budget / needed
                ls *= f; rs *= f
            }
            // The baseline comes from the larger of the two sizes, so both texts share one
            // baseline.
            c.drawText(left, margin, y + maxOf(ls, rs) * 0.95f, ls, bold)
            // The right text ends before the side gutter. Item prices use the same sumRight edge,
            // so they line up with totals.
            c.drawText(right, w - margin - side - c.textWidth(right, rs, bold),
                y + maxOf(ls, rs) * 0.95f, rs, bold)
            y += maxOf(ls, rs) * 1.3f
        }

        fun orderMeta(r: ReceiptInfo, style: String = "big") {
            val rtl = r.arabic
            val idLabel = (if (rtl) ReceiptText.ar("Order ID") else "Order ID") + ": " + r.printedOrderNo
            // In Arabic the date is wrapped in LTR embedding marks so it
            // keeps its own order.
            val dateText = (if (rtl) ReceiptText.ar("Date") else "Date") + ": " +
                (if (rtl) "\u202a${now()}\u202c" else now())
            when (style) {
                "compact" -> {
                    // one tight row — order no left, table right, date under it
                    leftRight(idLabel, r.printedTable, 32f, bold = true, rightSize = 28f)
                    val s = px(24f)
                    c.drawText(dateText, margin, y + s * 0.95f, s, false)
                    y += s * 1.3f
                }
                "centered" -> {
                    centered(idLabel, 52f, bold = true)
                    centered(r.printedTable, 38f, bold = false)
                    centered(dateText, 27f, bold = false)
                }
                else -> {
                    leftRight(idLabel, r.printedTable, 48f, bold = true, rightSize = 42f)
                    val fs = px(30f)
                    c.drawText(dateText, margin, y + fs * 0.95f, fs, false)
                    y += fs * 1.3f
                }
            }
            // car number and mobile, in bold, when set
            if (r.carNumber.isNotBlank()) {
                val s = px(36f)
                c.drawText((if (rtl) ReceiptText.ar("Car No") else "Car No") + ": " + r.carNumber,
                    margin, y + s * 0.95f, s, bold = true)
                y += s * 1.3f
            }
            if (r.carMobile.isNotBlank()) {
                val s = px(32f)
                c.drawText((if (rtl) ReceiptText.ar("Mobile") else "Mobile") + ": " + r.carMobile,
                    margin, y + s * 0.95f, s, bold = true)
                y += s * 1.3f
            }
            // customer and staff name, when set
            val customer = listOf(r.customerName, r.customerPhone).filter { it.isNotBlank() }.joinToString("  ")
            if (customer.isNotBlank()) {
                val s = px(30f)
                c.drawText((if (rtl) ReceiptText.ar("Customer") else "Customer") + ": " + customer,
                    margin, y + s * 0.95f, s, bold = false)
                y += s * 1.3f
            }
            if (r.servedBy.isNotBlank()) {
                val s = px(28f)
                c.drawText((if (rtl) ReceiptText.ar("Served by") else "Served by") + ": " + r.servedBy,
                    margin, y + s * 0.95f, s, bold = false)
                y += s * 1.3f
            }
        }

        /** Negative-quantity line = return — the ticket itself says so. */
        private fun returnTag(item: OrderItem, ar: Boolean) =
            if (item.quantity < 0) (if (ar) ReceiptText.ar("RETURN") else "RETURN") + ": " else ""

        fun item(item: OrderItem, withArabic: Boolean = false, ar: Boolean = false,
                 bold: Boolean = false, itemSize: Float = 29f, tag: String = "") {
            val ts = px(itemSize)
            // qty is centred on a fixed axis and the price on a fixed right
            // edge; the name gets its own wrapped block left of the qty axis.
            val indent = margin + px(10f)   // left edge of the name block
            // On a 576 px head the name block is 0.44 × 576 − 16 = 237.4 px wide, and the qty axis
            // sits at x 305.3.
            val nameMaxW = w * (if (w <= 400f) 0.40f else 0.44f) - indent
            val qtyCX = w * (if (w <= 400f) 0.54f else 0.53f)
            val sumRight = w - margin - (if (w <= 400f) px(24f) else px(16f))
            val qtyStr = "${item.quantity}"
            val priceStr = if (ar) "ر.ع ${"%.3f".format(java.util.Locale.ENGLISH, item.totalPrice)}"
                           else "OMR ${"%.3f".format(java.util.Locale.ENGLISH, item.totalPrice)}"
            // The Arabic name is used only on an Arabic receipt. When it is blank, the English
            // name is printed.
            val arName = if (ar) item.menuItem.nameAr.trim() else ""
            val pre = tag + returnTag(item, ar)
            val labelLines = wrap(pre + arName.ifEmpty { item.menuItem.name }, ts, nameMaxW, bold)
            val by = y + ts * 0.95f
            c.drawText(qtyStr, qtyCX - c.textWidth(qtyStr, ts, bold) / 2, by, ts, bold)
            c.drawText(priceStr, sumRight - c.textWidth(priceStr, ts, bold), by, ts, bold)
            labelLines.forEachIndexed { i, ln ->
                val x = if (arName.isNotEmpty()) indent + nameMaxW - c.textWidth(ln, ts, bold) else indent
                c.drawText(ln, x, by + i * ts * 1.2f, ts, bold)
            }
            // The strike runs through the first line only, from the name across the qty and the
            // price.
            if (item.quantity < 0) strike(indent, sumRight, by - ts * 0.32f, ts)
            // The 1.2 line spacing here must match the spacing used in the drawing loop above, or
            // the next row overlaps.
            y += ts * 1.2f * labelLines.size + px(12f)
            val ten = item.menuItem.nameAr.trim()
            if (withArabic && !ar && ten.isNotEmpty()) {
                val s = px(27f)
                // right-aligned within the name block
                val alines = wrap(ten, s, nameMaxW)
                y -= px(6f)   // tuck flush under the English name
                alines.forEach { ln ->
                    c.drawText(ln, indent + nameMaxW - c.textWidth(ln, s, false),
                        y + s * 0.95f, s, false)
                    y += s * 1.25f
                }
                y += px(8f)
            }
            val note = item.notes.trim()
            if (note.isNotEmpty()) {
                val ns = px(23f)
                wrap((if (ar) ReceiptText.ar("Note") else "Note") + ": " + note, ns, w - indent - margin).forEach {
                    c.drawText(it, indent, y + ns * 0.95f, ns, false)
                    y += ns * 1.25f
                }
                y += px(6f)
            }
        }

        /** Strikethrough bar from [x1] to [x2] at [centre]; its thickness
         *  follows the font [size]. */
        private fun strike(x1: Float, x2: Float, centre: Float, size: Float) {
            c.fillRect(x1, centre, x2 - x1, maxOf(3f, size * 0.09f))
        }

        /** A returned line on the KOT: the dish with its positive count
         *  crossed out, a "CANCELLED" tag, then any note. No price is
         *  printed. */
        fun cancelledItem(item: OrderItem, ar: Boolean, itemSize: Float = 33f) {
            val ts = px(itemSize)
            val indent = margin + px(10f)
            val rightEdge = w - margin - px(16f)
            val arName = if (ar) item.menuItem.nameAr.trim() else ""
            // Negating the quantity prints a positive count, so −2 shows as "2x".
            val text = "${-item.quantity}x " + arName.ifEmpty { item.menuItem.name }
            val lines = wrap(text, ts, rightEdge - indent, bold = true)
            lines.forEach { ln ->
                val by = y + ts * 0.95f
                c.drawText(ln, indent, by, ts, bold = true)
                // Each line gets its own strike, exactly as wide as that line's text.
                c.fillRect(indent, by - ts * 0.32f, c.textWidth(ln, ts, true), maxOf(3f, ts * 0.09f))
                y += ts * 1.2f
            }
            val tag = if (ar) ReceiptText.ar("CANCELLED") else "CANCELLED"
            val ts2 = px(26f)
            c.drawText(tag, indent, y + ts2 * 0.95f, ts2, bold = true)
            y += ts2 * 1.3f + px(12f)
            notes(item, ar, indent)
        }

        private fun notes(item: OrderItem, ar: Boolean, nameX: Float) {
            val note = item.notes.trim()
            if (note.isEmpty()) return
            val ns = px(23f)
            wrap((if (ar) ReceiptText.ar("Note") else "Note") + ": " + note, ns, w - nameX - margin).forEach {
                c.drawText(it, nameX, y + ns * 0.95f, ns, false)
                y += ns * 1.25f
            }
            y += px(6f)
        }

        /** Two-line item: big bold name (right-aligned when Arabic),
         *  then "2 x 1.000   OMR 2.000" — a clear multiply + subtotal. */
        fun itemStacked(item: OrderItem, withArabic: Boolean, ar: Boolean) {
            val ts = px(29f)
            val indent = margin + px(10f)
            val sumRight = w - margin - (if (w <= 400f) px(24f) else px(16f))
            val arName = if (ar) item.menuItem.nameAr.trim() else ""
            val pre = returnTag(item, ar)
            // name on its own (wrapped) lines, right-aligned for Arabic
            wrap(pre + arName.ifEmpty { item.menuItem.name }, ts, sumRight - indent, bold = true).forEach {
                val x = if (arName.isNotEmpty()) sumRight - c.textWidth(it, ts, true) else indent
                c.drawText(it, x, y + ts * 0.95f, ts, true)
                if (item.quantity < 0) strike(x, x + c.textWidth(it, ts, true), y + ts * 0.63f, ts)
                y += ts * 1.2f
            }
            // Arabic name lines, right-aligned, only on an English receipt
            // with item Arabic enabled.
            val ten = item.menuItem.nameAr.trim()
            if (withArabic && !ar && ten.isNotEmpty()) {
                wrap(ten, px(26f), sumRight - indent).forEach {
                    c.drawText(it, sumRight - c.textWidth(it, px(26f), false),
                        y + px(26f) * 0.95f, px(26f), false)
                    y += px(26f) * 1.2f
                }
            }
            // explicit multiply line under it
            val ss = px(26f)
            val mult = "${item.quantity} x ${"%.3f".format(Locale.ENGLISH, item.menuItem.price)}"
            val sum = (if (ar) "ر.ع ${"%.3f".format(Locale.ENGLISH, item.totalPrice)}" else "OMR ${"%.3f".format(Locale.ENGLISH, item.totalPrice)}")
            val by = y + ss * 0.95f
            c.drawText(mult, indent, by, ss, false)
            c.drawText(sum, sumRight - c.textWidth(sum, ss, true), by, ss, true)
            if (item.quantity < 0) strike(indent, sumRight, y + ss * 0.63f, ss)
            y += ss * 1.3f + px(8f)
            notes(item, ar, indent)
        }

        /** One line: "qty x name" and the right-aligned subtotal. The name
         *  shrinks a touch so long names fit beside the subtotal. */
        fun itemCompact(item: OrderItem, withArabic: Boolean, ar: Boolean) {
            val ts = px(25f)
            val indent = margin + px(6f)
            val sumRight = w - margin - (if (w <= 400f) px(24f) else px(16f))
            val sum = (if (ar) "ر.ع ${"%.3f".format(Locale.ENGLISH, item.totalPrice)}" else "OMR ${"%.3f".format(Locale.ENGLISH, item.totalPrice)}")
            val sumW = c.textWidth(sum, ts, false)
            val arName = if (ar) item.menuItem.nameAr.trim() else ""
            val pre = returnTag(item, ar)
            // The result reads "2x RETURN: name", with the tag after the count.
            val text = "${item.quantity}x $pre" + arName.ifEmpty { item.menuItem.name }
            // shrink only if it can't fit beside the sum; the line never wraps
            var ns = ts
            val avail = sumRight - indent - sumW - px(12f)
            // Only the name shrinks, down to px(15). The sum keeps size ts, and a name still too
            // long at the floor overflows.
            while (ns > px(15f) && c.textWidth(text, ns, false) > avail) ns -= 1f
            // Arabic names are right-aligned against the sum; English
            // names start at the indent.
            val nameX = if (arName.isNotEmpty()) sumRight - sumW - px(12f) - c.textWidth(text, ns, false) else indent
            // The baseline comes from ts, not ns, so a shrunken name stays on the sum's baseline.
            c.drawText(text, nameX, y + ts * 0.95f, ns, false)
            c.drawText(sum, sumRight - sumW, y + ts * 0.95f, ts, false)
            // The strike starts at whichever comes first, the name or the sum. This covers
            // right-aligned Arabic names.
            if (item.quantity < 0) strike(minOf(nameX, sumRight - sumW), sumRight, y + ts * 0.63f, ts)
            // Arabic name on its own right-aligned line, only on an English
            // receipt with item Arabic enabled.
            val ten = item.menuItem.nameAr.trim()
            if (withArabic && !ar && ten.isNotEmpty()) {
                // This advance applies only when an Arabic line follows. Otherwise the else branch
                // adds the full row height.
                y += ts * 1.1f
                val s = px(22f)
                c.drawText(ten, sumRight - c.textWidth(ten, s, false), y + s * 0.95f, s, false)
                y += s * 1.2f + px(8f)
            } else y += ts * 1.25f + px(6f)
            notes(item, ar, indent)
        }

        private fun wrap(text: String, size: Float, maxW: Float, bold: Boolean = false): List<String> {
            val lines = mutableListOf<String>()
            var line = ""
            // Splitting on single spaces and dropping empty tokens collapses repeated spaces. A
            // word wider than maxW is never broken and stays on its own over-long line.
            text.split(' ').filter { it.isNotEmpty() }.forEach { word ->
                val t = if (line.isEmpty()) word else "$line $word"
                // The first word of each line is always accepted, whatever its width.
                if (line.isNotEmpty() && c.textWidth(t, size, bold) > maxW) {
                    lines += line; line = word
                } else line = t
            }
            if (line.isNotEmpty()) lines += line
            // This never returns an empty list. Callers that multiply by the line count still
            // advance at least one line, even for a blank name.
            return lines.ifEmpty { listOf("") }
        }
    }
}
