/*
 * Builds PDF reports and receipts for orders, single bills, cash movements, purchase orders and
 * sales summaries. Each export draws through its own SimplePdfWriter and saves the result under
 * AppPaths.reportsDir(), returning the file's absolute path. Most exports follow the same order:
 * start a page, paint the maroon banner, then draw content while a cursor y moves down the page. A
 * new page starts when a row would pass BOTTOM. Page footers are added last, once the final page
 * count is known. The shared constants set a 515pt content width between LEFT and RIGHT, plus the
 * colour values used by every export.
 */
package com.zennero.app.data

import com.zennero.app.data.SalesReportCalculator.PaymentGroup
import com.zennero.app.model.MonoImage
import com.zennero.app.model.OrderRecord
import java.io.File
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.math.min

/** Exports printable reports as A4 PDF files. */
object ReportExporter {

    /**
     * LEFT and RIGHT bound every table and banner text, so in each table the column widths add up
     * to RIGHT - LEFT = 515.
     */
    private const val LEFT = 40f
    private const val RIGHT = 555f
    /**
     * Lowest y a row may reach. Footers are drawn lower, at 817, so table rows never collide with
     * them.
     */
    private const val BOTTOM = 792f
    /**
     * Colour values for the writer's color arguments. HEADER_BG is also used as the pale subtitle
     * colour on the maroon banner.
     */
    private const val HEADER_BG = 0xF1E4E6
    private const val MAROON = 0x7A0E1F
    private const val MUTED = 0x64748B
    private const val STRIPE = 0xF8FAFC
    private const val TEXT = 0x1E293B

    /**
     * Lists the given orders as a paged table, then adds an aggregated items-sold section built
     * from paid orders only. Throws IOException if the file cannot be written.
     */
    @Throws(IOException::class)
    fun exportOrdersPdf(orders: List<OrderRecord>, filterName: String, storeName: String, branchName: String): String {
        val w = SimplePdfWriter()
        val fmt = SimpleDateFormat("dd MMM yyyy, hh:mm a", Locale.ENGLISH)

        // Layout (PDF points)
        val left = LEFT
        val width = RIGHT - LEFT   // 515
        val right = RIGHT
        val bottomLimit = BOTTOM

        // Cursor shared with the local helpers: tableHeader reads and advances it, so it must
        // already hold the row position before each call.
        var y = 0f

        data class Col(val title: String, val width: Float, val alignRight: Boolean = false)
        // Paints a 16pt band starting 11pt above y, so text drawn at y sits inside it. It then
        // writes each title at a running x and moves y one row down. Right-aligned titles end 8pt
        // before their column edge, matching the cells below.
        fun tableHeader(headers: List<Col>) {
            w.fillRect(left, y - 11f, width, 16f, HEADER_BG)
            var x = left + 4f
            headers.forEach { c ->
                if (c.alignRight) w.textRight(x + c.width - 8f, y, c.title, 8.5f, true, MAROON)
                else w.text(x, y, c.title, 8.5f, true, MAROON)
                x += c.width
            }
            y += 16f
        }

        // Columns: Order ID, Table/Source, Items, Payment, Status, Total
        val headers = listOf(
            Col("Order ID", 105f),
            Col("Table / Source", 100f),
            Col("Items", 135f),
            Col("Payment", 60f),
            Col("Status", 60f),
            Col("Total", 55f, alignRight = true)
        )

        // The banner covers the top 78pt of the full 595pt width. A blank store name falls back to
        // "RPOS Store" here and in every footer.
        w.newPage()
        // Brand header
        w.fillRect(0f, 0f, 595f, 78f, MAROON)
        w.text(left, 34f, storeName.ifBlank { "RPOS Store" }, 18f, true, 0xFFFFFF)
        w.text(left, 52f, branchName, 10f, color = HEADER_BG)
        w.textRight(right, 34f, "ORDERS HISTORY REPORT", 12f, true, 0xFFFFFF)
        w.textRight(right, 52f, filterName, 10f, color = HEADER_BG)
        // Content starts at 100, clear of the 78pt banner.
        y = 100f

        // Stats — revenue counts PAID orders only (unpaid are excluded)
        val paidOrders = orders.filter { it.isPaid }
        // totalAmount is text, so only digits and dots are kept before parsing: "OMR 1,234.500"
        // becomes "1234.500", which is 1234.5. Text that still fails to parse adds 0.0.
        val paidTotal = paidOrders.sumOf { o ->
            o.totalAmount.filter { it.isDigit() || it == '.' }.toDoubleOrNull() ?: 0.0
        }
        // soldCount counts distinct item names, with blank names merged under "?". soldQty adds up
        // every paid line's quantity.
        val soldItems = paidOrders.flatMap { o -> o.itemsList.map { it.name.ifBlank { "?" } } }
        val soldCount = soldItems.toSet().size
        val soldQty = paidOrders.sumOf { o -> o.itemsList.sumOf { it.quantity } }
        w.text(left, y,
            "Orders: ${orders.size}   Paid: ${paidOrders.size}   Pending: ${orders.size - paidOrders.size}" +
            "   Paid total: ${omr(paidTotal)}", 10f, true)
        w.textRight(right, y, "Generated: ${fmt.format(Date())}", 9f, color = MUTED)
        y += 15f
        w.text(left, y, "Items sold: $soldCount items  •  $soldQty pcs", 10f, true)
        y += 24f

        // Table
        tableHeader(headers)
        // Before each row, the code checks whether 16pt more would pass BOTTOM. If so, a new page
        // starts at y=40 and the header is redrawn, so every page opens with column titles.
        orders.forEachIndexed { i, o ->
            if (y + 16f > bottomLimit) {
                w.newPage(); y = 40f
                tableHeader(headers)
            }
            // Stripes use the order's overall index i, so the alternation carries on across page
            // breaks.
            if (i % 2 == 1) w.fillRect(left, y - 11f, width, 16f, STRIPE)
            val cells = listOf(
                o.id,
                o.source,
                o.itemsSummary,
                o.paymentMode,
                if (o.isPaid) "Paid" else o.statusText,
                o.totalAmount
            )
            // x starts 4pt inside the left edge and steps by each width. The widths
            // 105+100+135+60+60+55 add up to 515, filling the table exactly.
            var x = left + 4f
            headers.forEachIndexed { ci, c ->
                val txt = w.fit(cells[ci], c.width - 8f, 8.5f, bold = false)
                if (c.alignRight) w.textRight(x + c.width - 8f, y, txt, 8.5f, false, TEXT)
                else w.text(x, y, txt, 8.5f, false, TEXT)
                x += c.width
            }
            y += 16f
        }
        // An empty list still gets the header row, followed by this message.
        if (orders.isEmpty()) w.text(left, y, "No orders match this filter.", 9f, color = MUTED)

        // Items sold (aggregated, PAID orders only)
        val qtyMap = linkedMapOf<String, Int>()
        val amtMap = hashMapOf<String, Double>()
        paidOrders.forEach { o ->
            o.itemsList.forEach { ic ->
                val n = ic.name.ifBlank { "?" }
                qtyMap[n] = (qtyMap[n] ?: 0) + ic.quantity
                amtMap[n] = (amtMap[n] ?: 0.0) + ic.quantity * ic.unitPrice
            }
        }
        // Sorted by quantity, then by revenue, both descending. sortedWith is stable, so items
        // tied on both keep first-seen order. Example: A(3, 2.0), B(3, 5.0), C(1, 9.0) sorts as B,
        // A, C.
        val sold = qtyMap.map { Triple(it.key, it.value, amtMap[it.key] ?: 0.0) }
            .sortedWith(compareByDescending<Triple<String, Int, Double>> { it.second }.thenByDescending { it.third })
        if (sold.isNotEmpty()) {
            // The heading, header row and first rows need about 70pt. With less room the section
            // starts on a fresh page at 40; otherwise it starts 18pt below the table.
            y = if (y + 70f > bottomLimit) { w.newPage(); 40f } else y + 18f
            w.text(left, y, "ITEMS SOLD", 11f, true, MAROON)
            // sc is the number of distinct names, sq the total pieces and sa the total revenue
            // across all sold items.
            val sc = sold.size; val sq = sold.sumOf { it.second }; val sa = sold.sumOf { it.third }
            w.textRight(right, y, "$sc items  •  $sq pcs  •  ${omr(sa)}", 9.5f, true)
            y += 18f
            // Two side-by-side columns separated by a 20pt gap
            val colW = 247.5f
            val rowH = 15f
            // Draws header bands for both columns at the current y. Qty is right-aligned 70pt
            // before the column end and Revenue 4pt before it; the rows reuse these positions.
            fun soldHeader() {
                for (ci in 0 until 2) {
                    val bx = ci * (20f + colW) + left
                    w.fillRect(bx, y - 11f, colW, rowH, HEADER_BG)
                    w.text(bx + 4f, y, "Item", 8.5f, true, MAROON)
                    val end = bx + colW
                    w.textRight(end - 70f, y, "Qty", 8.5f, true, MAROON)
                    w.textRight(end - 4f, y, "Revenue", 8.5f, true, MAROON)
                }
                y += rowH
            }
            soldHeader()
            // Each page holds a chunk of items: left column filled first, then the right one
            var idx = 0
            while (idx < sold.size) {
                // rowsFit is the number of whole 15pt rows left above BOTTOM. After a full chunk,
                // less than 15pt remains, so the next pass gets 0 and moves to a new page with the
                // header repeated.
                var rowsFit = ((bottomLimit - y) / rowH).toInt()
                if (rowsFit < 1) {
                    w.newPage(); y = 40f
                    soldHeader()
                    rowsFit = ((bottomLimit - y) / rowH).toInt()
                }
                // A chunk holds up to two columns' worth of items. Example: rowsFit 10 with 25
                // items left gives a chunk of 20 and half = 10. With 5 items left, half = 3: the
                // left column gets items 0–2 and the right gets 3–4.
                val chunk = sold.subList(idx, min(sold.size, rowsFit * 2 + idx))
                val half = (chunk.size + 1) / 2
                for (rowi in 0 until half) {
                    for (ci in 0 until 2) {
                        val off = ci * half
                        // In an odd-sized chunk, the right column's last slot falls past the end.
                        // getOrNull returns null there, and that cell is skipped.
                        val item = chunk.getOrNull(off + rowi) ?: continue
                        val bx = ci * 267.5f + left
                        // Stripes follow the row within the chunk, so they restart on each page.
                        if (rowi % 2 == 1) w.fillRect(bx, y - 11f, colW, rowH, STRIPE)
                        // idx + off + rowi + 1 is the item's rank across all pages, not just
                        // within the chunk. The name is fitted to 127.5pt so it stays clear of the
                        // Qty figure.
                        w.text(bx + 4f, y, w.fit("${idx + off + rowi + 1}. ${item.first}", 127.5f, 8.5f, false),
                            8.5f, false, TEXT)
                        val end = bx + colW
                        w.textRight(end - 70f, y, item.second.toString(), 8.5f, true, TEXT)
                        w.textRight(end - 4f, y, omr(item.third), 8.5f, false, TEXT)
                    }
                    y += rowH
                }
                // Advances past every item drawn, so the loop ends once all sold items are placed.
                idx += chunk.size
            }
        }

        // Footers with page numbers
        for (p in 0 until w.pageCount) {
            // Footers are drawn only after all content, because pageCount is final only then.
            // pageIndex sends each footer to page p, producing text such as "Page 2 of 3".
            val st = storeName.ifBlank { "RPOS Store" }
            w.text(left, 817f, "$st  •  Orders Report  •  Page ${p + 1} of ${w.pageCount}", 8f, color = MUTED, pageIndex = p)
        }
        // The file name carries a timestamp to the second, so later exports get new names instead
        // of replacing earlier ones.
        val ts = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.ENGLISH).format(Date())
        val out = File(AppPaths.reportsDir(), "RPOS_Orders_Report_$ts.pdf")
        out.writeBytes(w.toBytes())
        return out.absolutePath
    }

    /**
     * Places one bill image on a single page and saves it under a name built from the order id.
     */
    @Throws(IOException::class)
    fun exportBillPdf(bill: MonoImage, orderId: String): String {
        val w = SimplePdfWriter()
        w.newPage()
        // Bill image centred horizontally, at most 300pt wide and fitted to the page height
        val displayW = min(300f, bill.width * 762f / bill.height)
        // (595 - displayW) / 2 centres the image across the page; the top margin is 40.
        w.image(bill, (595f - displayW) / 2f, 40f, displayW)
        // Only letters, digits and hyphens survive, so "A/12 #3" becomes "A123". An id with none
        // of these falls back to "bill". Repeated exports for the same id use the same file name.
        val safe = orderId.filter { it.isLetterOrDigit() || it == '-' }.ifBlank { "bill" }
        val out = File(AppPaths.reportsDir(), "RPOS_Bill_$safe.pdf")
        out.writeBytes(w.toBytes())
        return out.absolutePath
    }

    /** A4 receipt of one cash movement ([kind] e.g. "CASH IN" / "CASH OUT") for the boss mail. */
    @Throws(IOException::class)
    fun exportCashMovementPdf(
        kind: String, amount: Double, breakdown: String, note: String, by: String, whenText: String,
        drawerRem: Double, storeName: String, branchName: String
    ): String {
        val w = SimplePdfWriter()
        val left = LEFT
        val right = RIGHT
        w.newPage()
        w.fillRect(0f, 0f, 595f, 78f, MAROON)
        w.text(left, 34f, storeName.ifBlank { "RPOS Store" }, 18f, true, 0xFFFFFF)
        w.text(left, 52f, branchName, 10f, color = HEADER_BG)
        w.textRight(right, 34f, kind, 12f, true, 0xFFFFFF)
        w.textRight(right, 52f, whenText, 10f, color = HEADER_BG)
        // The amount line starts at 120 and the detail rows 30pt below it; this receipt stays on
        // one page.
        var y = 120f
        w.text(left, y, "Amount", 11f, color = MUTED)
        w.textRight(right, y, omr(amount), 16f, true, MAROON)
        y += 30f
        // Blank note or breakdown rows are left out.
        listOf("Note" to note, "Breakdown" to breakdown, "By" to by, "Time" to whenText)
            .filter { it.second.isNotBlank() }
            .forEach { (k, v) ->
                w.text(left, y, k, 10f, color = MUTED)
                // Values are right-aligned and fitted to 380pt so long notes stay clear of the
                // labels on the left.
                w.textRight(right, y, w.fit(v, 380f, 10f, bold = true), 10f, true, TEXT)
                y += 20f
            }
        y += 6f
        // A thin rule 6pt below the last detail row separates the details from the drawer balance.
        w.line(left, y, right, y, MUTED, 0.8f)
        y += 20f
        w.text(left, y, "Cash in drawer now", 11f, true)
        w.textRight(right, y, omr(drawerRem), 12f, true, MAROON)
        val st = storeName.ifBlank { "RPOS Store" }
        w.text(left, 817f, "$st  •  $kind  •  $whenText", 8f, color = MUTED)
        val ts = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.ENGLISH).format(Date())
        // Each run of characters other than ASCII letters and digits becomes one underscore, and
        // underscores at the ends are trimmed. "CASH IN" becomes "CASH_IN"; "- Cash out -" becomes
        // "Cash_out".
        val safeKind = kind.replace(Regex("[^A-Za-z0-9]+"), "_").trim('_')
        val out = File(AppPaths.reportsDir(), "RPOS_${safeKind}_$ts.pdf")
        out.writeBytes(w.toBytes())
        return out.absolutePath
    }

    /** One line of the purchase order: the item, its Fridge / Box / Kilo counts and the plain quantity or notes. */
    data class PoRow(val name: String, val fridge: String, val box: String, val kilo: String, val quantity: String)

    /** A4 store purchase order listing the items to order. */
    @Throws(IOException::class)
    fun exportPurchaseOrderPdf(
        storeName: String, branchName: String, rows: List<PoRow>
    ): String {
        val w = SimplePdfWriter()
        val fmt = SimpleDateFormat("dd MMM yyyy, hh:mm a", Locale.ENGLISH)
        val left = LEFT
        val width = RIGHT - LEFT
        val right = RIGHT
        val bottom = BOTTOM
        var y = 0f
        data class C2(val title: String, val w: Float)
        /**
         * Widths 30+185+60+60+60+120 add up to 515, the full table width.
         */
        val cols = listOf(C2("#", 30f), C2("Item", 185f), C2("Fridge", 60f), C2("Box", 60f), C2("Kilo", 60f), C2("Quantity / Notes", 120f))
        /**
         * Purchase-order rows are 20pt tall, with bands starting 13pt above y. Like the other
         * helpers, it advances the shared y cursor.
         */
        fun hdr() {
            w.fillRect(left, y - 13f, width, 20f, HEADER_BG)
            var x = left + 4f
            cols.forEach { c -> w.text(x, y, c.title, 9.5f, true, MAROON); x += c.w }
            y += 20f
        }
        w.newPage()
        w.fillRect(0f, 0f, 595f, 78f, MAROON)
        w.text(left, 34f, storeName.ifBlank { "RPOS Store" }, 18f, true, 0xFFFFFF)
        w.text(left, 52f, branchName, 10f, color = HEADER_BG)
        w.textRight(right, 34f, "STORE PURCHASE ORDER", 12f, true, 0xFFFFFF)
        w.textRight(right, 52f, fmt.format(Date()), 10f, color = HEADER_BG)
        y = 112f
        w.text(left, y, "Items to order: ${rows.size}", 11f, true); y += 26f
        hdr()
        /**
         * Pages break the same way as the orders table, but continuation pages start at 50 and
         * each row needs 20pt.
         */
        rows.forEachIndexed { i, r ->
            if (y + 20f > bottom) { w.newPage(); y = 50f; hdr() }
            if (i % 2 == 1) w.fillRect(left, y - 13f, width, 20f, STRIPE)
            var x = left + 4f
            // The first cell is the 1-based line number. The item name (ci == 1) is drawn in bold
            // and also fitted as bold, because bold text takes more width.
            listOf("${i + 1}", r.name, r.fridge, r.box, r.kilo, r.quantity).forEachIndexed { ci, txt ->
                val c = cols[ci]
                val shown = w.fit(txt, c.w - 8f, 10f, bold = ci == 1)
                w.text(x, y, shown, 10f, ci == 1, TEXT); x += c.w
            }
            y += 20f
        }
        /**
         * The closing request sits 22pt below the last row.
         */
        y += 22f
        w.text(left, y, "Please arrange supply as soon as possible. Thank you!", 10f, color = MUTED)
        for (p in 0 until w.pageCount) {
            val st = storeName.ifBlank { "RPOS Store" }
            w.text(left, 817f, "$st  •  Purchase Order  •  Page ${p + 1} of ${w.pageCount}", 8f, color = MUTED, pageIndex = p)
        }
        val ts = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.ENGLISH).format(Date())
        val out = File(AppPaths.reportsDir(), "RPOS_Purchase_Order_$ts.pdf")
        out.writeBytes(w.toBytes())
        return out.absolutePath
    }

    /**
     * omr prints three decimals with comma grouping: 1234.5 becomes "OMR 1,234.500". pct prints
     * one decimal and a percent sign: 12.34 becomes "12.3%".
     */
    private fun omr(v: Double) = "OMR " + String.format(Locale.ENGLISH, "%,.3f", v)
    private fun pct(v: Double) = String.format(Locale.ENGLISH, "%.1f%%", v)

    /** Clean, structured A4 PDF for the Sales & Accounts report. */
    @Throws(IOException::class)
    fun exportSalesPdf(report: SalesReport, storeName: String, branchName: String, periodLabel: String): String {
        val w = SimplePdfWriter()
        val left = LEFT
        val width = RIGHT - LEFT     // 515
        val right = RIGHT
        val bottom = BOTTOM
        val d = SimpleDateFormat("dd MMM yyyy", Locale.ENGLISH)
        val dt = SimpleDateFormat("dd MMM yyyy, hh:mm a", Locale.ENGLISH)
        var y = 0f

        val periodStart = d.format(Date(report.fromMillis))
        // toMillisExclusive points just past the range, so subtracting 1 ms gives the last
        // included day. A range covering one whole day formats both ends the same and is shown as
        // one date.
        val periodEnd = d.format(Date(report.toMillisExclusive - 1))
        val periodText = if (periodStart == periodEnd) periodStart else "$periodStart  to  $periodEnd"

        data class Col(val title: String, val w: Float, val alignRight: Boolean = false)

        // Continuation pages start the cursor at 40. The first page sets y to 100 afterwards,
        // below the banner.
        fun newPage() { w.newPage(); y = 40f }
        // returns true if a new page was started (used for repeating headers cheaply)
        fun ensure(needed: Float): Boolean {
            // Starts a new page when the next block would pass BOTTOM. The true result lets
            // callers redraw a table header on the new page.
            if (y + needed > bottom) {
                newPage(); return true
            }
            return false
        }
        fun sectionTitle(title: String) {
            // Asks for 60pt so a title is never stranded at a page foot. In total, y advances
            // 30pt: 10 before the title, 6 to the rule and 14 below it.
            ensure(60f); y += 10f
            w.text(left, y, title, 12f, true, MAROON)
            y += 6f; w.line(left, y, right, y, MAROON, 1f); y += 14f
        }
        fun tableHeader(headers: List<Col>) {
            w.fillRect(left, y - 11f, width, 16f, HEADER_BG)
            var x = left + 4f
            headers.forEach { c ->
                if (c.alignRight) w.textRight(x + c.w - 8f, y, c.title, 8.5f, true, MAROON)
                else w.text(x, y, c.title, 8.5f, true, MAROON)
                x += c.w
            }
            y += 16f
        }
        fun table(headers: List<Col>, rows: List<List<String>>, totalRow: Boolean = false) {
            // Room for the header plus two rows is checked first, so a header is never left alone
            // at the bottom of a page. Inside the loop, a page break redraws the header.
            ensure(16f * 3); tableHeader(headers)
            rows.forEachIndexed { ri, cells ->
                if (ensure(16f)) tableHeader(headers)
                // With totalRow, the last row is drawn bold with a rule along its top edge. Each
                // caller appends its own total row last for this reason.
                val isTotal = totalRow && ri == rows.lastIndex
                if (ri % 2 == 1) w.fillRect(left, y - 11f, width, 16f, STRIPE)
                if (isTotal) {
                    w.line(left, y - 11f, right, y - 11f, MUTED, 0.8f)
                }
                var x = left + 4f
                headers.forEachIndexed { ci, c ->
                    val txt0 = cells.getOrElse(ci) { "" }
                    val txt = w.fit(txt0, c.w - 8f, 8.5f, bold = isTotal)
                    if (c.alignRight) w.textRight(x + c.w - 8f, y, txt, 8.5f, isTotal, TEXT)
                    else w.text(x, y, txt, 8.5f, isTotal, TEXT)
                    x += c.w
                }
                y += 16f
            }
            // Leaves a 6pt gap after each table before the next section.
            y += 6f
        }

        // ---- Page header (branded, no stock metrics) ----
        newPage()
        w.fillRect(0f, 0f, 595f, 78f, MAROON)
        w.text(left, 34f, storeName.ifBlank { "RPOS Store" }, 18f, true, 0xFFFFFF)
        w.text(left, 52f, branchName, 10f, color = HEADER_BG)
        w.textRight(right, 34f, "SALES & ACCOUNTS REPORT", 12f, true, 0xFFFFFF)
        w.textRight(right, 52f, periodLabel, 10f, color = HEADER_BG)
        y = 100f
        w.text(left, y, "Period: $periodText", 10f, true)
        w.textRight(right, y, "Generated: ${dt.format(Date())}", 9f, color = MUTED)
        y += 10f

        // ---- Summary ----
        sectionTitle("Summary")
        val summary = listOf(
            "Gross Sales (incl. VAT)" to omr(report.grossSales),
            "VAT Collected" to omr(report.taxCollected),
            "Net Sales (excl. VAT)" to omr(report.netSales),
            "Paid Orders" to report.orderCount.toString(),
            "Average Ticket Size" to omr(report.averageTicket),
            "Unpaid / Pending Orders" to "${report.pendingCount}  (${omr(report.pendingAmount)})"
        )
        // Two-column key/value grid
        summary.chunked(2).forEach { pair ->
            pair.forEachIndexed { i, (k, v) ->
                val cx = left + i * (width / 2f)
                // Each pair fills one 257.5pt half: the key starts at the half's left edge and the
                // value is right-aligned 16pt before its end.
                w.text(cx, y, k, 9f, color = MUTED)
                w.textRight(cx + width / 2f - 16f, y, v, 10f, true)
            }
            y += 18f
        }

        // ---- Payment-method breakdown ----
        sectionTitle("Payment Method Breakdown")
        // Order counts per payment group come from grouping paid orders with paymentGroup. Amounts
        // come from the report's totals, and Share comes from report.share.
        val byGroup = report.paidOrders.groupBy { SalesReportCalculator.paymentGroup(it.paymentMode) }
        fun groupRow(name: String, g: PaymentGroup, amount: Double): List<String> {
            val cnt = byGroup[g]?.size ?: 0
            return listOf(name, cnt.toString(), omr(amount), pct(report.share(amount)))
        }
        val payHdr = listOf(Col("Payment Method", 215f), Col("Orders", 80f, true), Col("Amount", 140f, true), Col("Share", 80f, true))
        // listOfNotNull drops the customer-due row when dueSales is 0 or less; the other three
        // rows always appear, even at zero. Widths 215+80+140+80 add up to 515.
        val payRows = listOfNotNull(
            groupRow("Cash", PaymentGroup.CASH, report.cashSales),
            groupRow("Card / Contactless", PaymentGroup.CARD, report.cardSales),
            groupRow("Online / Other", PaymentGroup.ONLINE, report.onlineSales),
            if (report.dueSales > 0) groupRow("Customer due (credit)", PaymentGroup.DUE, report.dueSales) else null,
            listOf("Total", report.orderCount.toString(), omr(report.grossSales), if (report.grossSales > 0) "100%" else "0%")
        )
        table(payHdr, payRows, totalRow = true)

        // ---- Day-wise / month-wise sales (when the period spans >1 day) ----
        val periodDays = (report.toMillisExclusive - report.fromMillis) / (24L * 60 * 60 * 1000)
        if (periodDays > 1 && report.paidOrders.isNotEmpty()) {
            val monthly = periodDays > 62
            // Key patterns are zero-padded and year-first, so toSortedMap orders the buckets
            // chronologically by plain string order.
            val fmtKey = java.text.SimpleDateFormat(if (monthly) "yyyy-MM" else "yyyy-MM-dd", Locale.ENGLISH)
            val fmtLabel = java.text.SimpleDateFormat(if (monthly) "MMMM yyyy" else "dd MMM yyyy (EEE)", Locale.ENGLISH)
            sectionTitle(if (monthly) "Month-wise Sales" else "Day-wise Sales")
            val byBucket = report.paidOrders.groupBy { fmtKey.format(Date(it.createdAt)) }.toSortedMap()
            // gs sums amountOf for the orders in one bucket that fall in the given payment group.
            fun gs(list: List<OrderRecord>, g: PaymentGroup) =
                list.filter { SalesReportCalculator.paymentGroup(it.paymentMode) == g }.sumOf { SalesReportCalculator.amountOf(it) }
            // The label comes from the bucket's first order; any order in the bucket would give
            // the same day or month. The Total row uses the report's totals rather than re-adding
            // the buckets.
            val dayRows = byBucket.entries.map { (_, orders) ->
                listOf(
                    fmtLabel.format(Date(orders.first().createdAt)),
                    orders.size.toString(),
                    omr(gs(orders, PaymentGroup.CASH)),
                    omr(gs(orders, PaymentGroup.CARD)),
                    omr(gs(orders, PaymentGroup.ONLINE)),
                    omr(orders.sumOf { it.taxAmount }),
                    omr(orders.sumOf { SalesReportCalculator.amountOf(it) })
                )
            } + listOf(listOf("Total", report.orderCount.toString(), omr(report.cashSales), omr(report.cardSales), omr(report.onlineSales), omr(report.taxCollected), omr(report.grossSales)))
            // Widths 110+45+70×3+65+85 add up to 515.
            val dayHdr = listOf(
                Col(if (monthly) "Month" else "Date", 110f),
                Col("Orders", 45f, true), Col("Cash", 70f, true), Col("Card", 70f, true),
                Col("Online", 70f, true), Col("VAT", 65f, true), Col("Total", 85f, true)
            )
            table(dayHdr, dayRows, totalRow = true)
        }

        // ---- Item-wise sales ----
        sectionTitle("Item-wise Sales")
        if (report.itemSales.isEmpty()) {
            w.text(left, y, "No items sold in this period.", 9f, color = MUTED); y += 16f
        } else {
            // Widths 30+285+80+120 add up to 515. The appended total row sums quantities and
            // amounts over itemSales.
            val itemHdr = listOf(Col("#", 30f), Col("Item", 285f), Col("Qty Sold", 80f, true), Col("Amount (excl. VAT)", 120f, true))
            val itemRows = report.itemSales.mapIndexed { i, s ->
                listOf("${i + 1}", s.name, s.quantity.toString(), omr(s.amount))
            } + listOf(listOf("", "Total", report.itemSales.sumOf { it.quantity }.toString(), omr(report.itemSales.sumOf { it.amount })))
            table(itemHdr, itemRows, totalRow = true)
        }

        // ---- Detailed paid orders ----
        sectionTitle("Order Details (Paid)")
        if (report.paidOrders.isEmpty()) {
            w.text(left, y, "No paid orders in this period.", 9f, color = MUTED); y += 16f
        } else {
            // Widths 105+75+105+95+60+75 add up to 515.
            val ordHdr = listOf(
                Col("Date & Time", 105f), Col("Order ID", 75f), Col("Table / Source", 105f),
                Col("Payment", 95f), Col("VAT", 60f, true), Col("Total", 75f, true)
            )
            // The Total column shows each order's totalAmount text as stored, while the closing
            // row shows grossSales formatted through omr.
            val ordRows = report.paidOrders.map { o ->
                listOf(dt.format(Date(o.createdAt)), o.id, o.source, o.paymentMode,
                    omr(o.taxAmount), o.totalAmount)
            } + listOf(listOf("Total", "${report.orderCount} orders", "", "", omr(report.taxCollected), omr(report.grossSales)))
            table(ordHdr, ordRows, totalRow = true)
        }

        // Undated legacy orders note
        if (report.undatedOrders > 0) {
            // Reserves 30pt so the note is not cut off at the page foot.
            ensure(30f); y += 6f
            w.text(left, y, "Note: ${report.undatedOrders} older order(s) were saved without a date and are not included in any period.",
                8f, color = MUTED)
        }

        // ---- Footers with page numbers ----
        for (p in 0 until w.pageCount) {
            val st = storeName.ifBlank { "RPOS Store" }
            // Same footer pass as the orders report, labelled with the period instead of the
            // report name.
            w.text(left, 817f, "$st  •  $periodLabel  •  Page ${p + 1} of ${w.pageCount}", 8f, color = MUTED, pageIndex = p)
        }
        val ts = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.ENGLISH).format(Date())
        // Uses the same clean-up as the cash receipt, so a label such as "This Week" becomes
        // "This_Week" in the file name.
        val safePeriod = periodLabel.replace(Regex("[^A-Za-z0-9]+"), "_").trim('_')
        val out = File(AppPaths.reportsDir(), "RPOS_Sales_Report_${safePeriod}_$ts.pdf")
        out.writeBytes(w.toBytes())
        return out.absolutePath
    }
}
