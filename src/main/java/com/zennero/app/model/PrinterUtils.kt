package com.zennero.app.model

import com.zennero.app.data.WindowsPrinters
import java.io.ByteArrayOutputStream
import java.net.Inet4Address
import java.net.InetSocketAddress
import java.net.NetworkInterface
import java.net.Socket
import java.text.SimpleDateFormat
import java.util.Collections
import java.util.Date
import java.util.Locale
import java.util.concurrent.Callable
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

object PrinterUtils {

    // Factory-default printer IPs, probed in addition to the local subnets
    private val factoryPrinterIps = listOf(
        "", "", "", "", "", "", ""
    )

    /** Splits a tcp address ("ip" or "ip:port") into its host and port; null if malformed. */
    fun hostPort(address: String): Pair<String, Int>? {
        val parts = address.trim().split(":")
        val host = parts.getOrNull(0)?.trim() ?: ""
        if (host.isEmpty() || parts.size > 2) return null
        val port = if (parts.size == 2) parts[1].trim().toIntOrNull() ?: return null else 9100
        return host to port
    }

    /** Canonical form for a printer address; USB / Windows / unparsable addresses are left untouched. */
    fun normalizeAddress(address: String): String {
        val trimmed = address.trim()
        if (trimmed.isEmpty()) return trimmed
        if (trimmed.contains("USB", true) || trimmed.contains("PORT", true) ||
            WindowsPrinters.isWindowsAddress(trimmed)
        ) return trimmed
        // "192.168.1.87" and "192.168.1.87:9100" are the same printer: collapse to the single form.
        hostPort(trimmed)?.let { (host, port) -> return "$host:$port" }
        return trimmed // unparsable - leave exactly as typed
    }

    fun checkPrinterOnlineStatus(address: String): Boolean {
        if (WindowsPrinters.isWindowsAddress(address))
            return WindowsPrinters.isWorking(WindowsPrinters.nameOf(address))
        // USB/port printers are assumed to be connected.
        if (address.contains("USB", true) || address.contains("PORT", true)) return true
        return try {
            val hp = hostPort(address) ?: return false
            val s = Socket()
            s.connect(InetSocketAddress(hp.first, hp.second), 1000)
            s.close()
            true
        } catch (e: Exception) {
            false
        }
    }

    /** The addresses among [addresses] whose printer answers right now. */
    fun reachableNow(addresses: List<String>): Set<String> =
        addresses.distinct().filter { checkPrinterOnlineStatus(it) }.toSet()

    // Local IPv4 subnet prefixes (e.g. "192.168.1"), excluding loopback/link-local
    fun localSubnets(): List<String> {
        return try {
            Collections.list(NetworkInterface.getNetworkInterfaces())
                .filter { it.isUp && !it.isLoopback && !it.isVirtual }
                .flatMap { it.interfaceAddresses }
                .mapNotNull { ia ->
                    val addr = ia.address
                    if (addr is Inet4Address && !addr.isLinkLocalAddress && !addr.isLoopbackAddress)
                        addr.hostAddress?.substringBeforeLast('.') else null
                }
                .distinct()
        } catch (e: Exception) {
            emptyList()
        }
    }

    fun scanLocalNetwork(): List<String> {
        val subnets = localSubnets().ifEmpty { listOf("") }
        val candidates = buildList {
            subnets.forEach { p ->
                for (i in 1..254) add("$p.$i")
            }
        } + factoryPrinterIps

        val pool = Executors.newFixedThreadPool(64)
        val futures = candidates.distinct().map { ip ->
            pool.submit(Callable<String?> {
                try {
                    Socket().use { s ->
                        s.connect(InetSocketAddress(ip, 9100), 600); ip + ":9100"
                    }
                } catch (e: Exception) {
                    null
                }
            })
        }
        pool.shutdown()
        pool.awaitTermination(20, TimeUnit.SECONDS)
        pool.shutdownNow()
        return futures.mapNotNull {
            try {
                if (it.isDone) it.get() else null
            } catch (e: Exception) {
                null
            }
        }
    }

    // --- ESC/POS helpers ---

    fun sendPrintData(address: String, content: String): Boolean {
        if (WindowsPrinters.isWindowsAddress(address)) {
            // Raw bytes straight to the shared Windows printer
            val normalized = content.replace("\r\n", "\n").replace("\r", "\n")
            val bytes = byteArrayOf() +
                    normalized.toByteArray(Charsets.US_ASCII) +
                    byteArrayOf()
            return WindowsPrinters.printRaw(WindowsPrinters.nameOf(address), bytes)
        }
        // USB / system-managed devices are accepted without a socket.
        if (address.contains("USB", true) || address.contains("PORT", true)) return true
        try {
            val hp = hostPort(address) ?: return false
            val socket = Socket()
            socket.connect(InetSocketAddress(hp.first, hp.second), 2000)
            val outputStream = socket.getOutputStream()

            // 1. Leading command bytes
            outputStream.write(byteArrayOf())

            // 2. Convert Windows line endings → Unix so the printer's LF handler fires correctly
            val normalized = content.replace("\r\n", "\n").replace("\r", "\n")

            // 3. Send Text
            outputStream.write(normalized.toByteArray(Charsets.US_ASCII))

            // 4. Trailing command bytes
            outputStream.write(byteArrayOf())

            // 5. Flush and Close
            outputStream.flush()
            outputStream.close()
            socket.close()
            return true
        } catch (e: Exception) {
            e.printStackTrace()
            return false
        }
    }

    fun generateTestPageText(
        printerName: String,
        address: String,
        station: String
    ): String {
        return """
            ==========================================
                          RPOS
                     TEST PAGE PRINTED OK
            ==========================================
            Printer Name : $printerName
            IP Address   : $address
            Station      : $station
            Time         : ${SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH).format(Date())}
            Status       : ONLINE & READY
            ------------------------------------------
                     Thank you for using RPOS
            ==========================================
        """.trimIndent()
    }

    fun generateInvoiceText(
        orderId: String,
        tableName: String,
        cartItems: List<OrderItem>,
        subtotal: Double,
        taxAmount: Double,
        discountAmount: Double,
        grandTotal: Double,
        restaurantName: String = "RPOS Store",
        arabicName: String = "",
        branchName: String = "",
        phone: String = "",
        taxId: String = "",
        footerNote: String = "THANK YOU!",
        taxPercentage: Double = 0.0,
        paperWidth: String = ""
    ): String {
        val isWidePaper = paperWidth.contains("80")
        val totalWidth = if (isWidePaper) 42 else 32

        val dateFormat = SimpleDateFormat("dd/MM/yyyy HH : mm", Locale.ENGLISH)
        val dateStr = dateFormat.format(Date())
        val divider = "-".repeat(totalWidth) + "\n"

        val tableDisplay = if (tableName.isBlank()) "Takeaway" else tableName
        val shortOrderId = orderId.replace("", "").replace("#", "")

        val sb = StringBuilder()

        // Centered Headers
        if (arabicName.isNotBlank()) {
            val pad = (totalWidth + arabicName.length) / 2
            sb.append(arabicName.padStart(pad)).append("\n")
        }
        fun appendCentered(text: String) {
            val pad = (totalWidth + text.length) / 2
            sb.append(text.padStart(pad)).append("\n")
        }
        appendCentered(restaurantName)
        if (branchName.isNotBlank()) appendCentered(branchName)
        if (phone.isNotBlank()) appendCentered("" + phone)
        if (taxId.isNotBlank()) appendCentered("" + taxId)

        sb.append(divider)

        fun leftRight(left: String, right: String) {
            val gap = totalWidth - (left.length + right.length)
            sb.append(left).append(if (gap > 0) " ".repeat(gap) else " ").append(right).append('\n')
        }

        // Meta row: Order ID (left) + table name (right), Date (left)
        leftRight("Order ID: $shortOrderId", tableDisplay)
        sb.append("Date: $dateStr\n")

        sb.append(divider)

        // Items section
        for (item in cartItems) {
            val itemNameStr = if (item.quantity < 0) "RETURN: ${item.menuItem.name}" else item.menuItem.name
            val priceBreakdownStr = String.format(Locale.ENGLISH, "", item.totalPrice)

            // Row 1: Full item name
            sb.append(itemNameStr).append("\n")
            // Row 2: Qty (left) + Price (right), aligned to the column edges.
            leftRight("  " + item.quantity.toString(), priceBreakdownStr)

            // Row 3: Special Note (if any) - printable ASCII only.
            if (item.notes.isNotBlank()) {
                val asciiNote = item.notes.filter { it.code in 0x20..0x7E }
                if (asciiNote.isNotBlank()) {
                    sb.append("  Note: ").append(asciiNote).append("\n")
                }
            }

            sb.append(divider)
        }

        fun totalLine(label: String, amount: Double) {
            leftRight(label, String.format(Locale.ENGLISH, "", amount))
        }

        totalLine("Subtotal", subtotal)

        if (discountAmount > 0) totalLine("Discount", -discountAmount)
        if (taxAmount > 0) {
            // Show the rate in the tax label when a percentage is configured
            val taxLabel = if (taxPercentage > 0) {
                " " + String.format(Locale.ENGLISH, "", taxPercentage) + "%"
            } else ""
            totalLine("" + taxLabel, taxAmount)
        }

        totalLine("TOTAL", grandTotal)

        sb.append(divider)

        // Footer message, followed by line feeds for cutter/feed alignment/margin
        sb.append(footerNote.padStart((totalWidth + footerNote.length) / 2)).append("\n\n\n\n")

        return sb.toString()
    }

    fun generateKotText(
        orderId: String,
        tableName: String,
        stationName: String,
        cartItems: List<OrderItem>,
        paperWidth: String = ""
    ): String {
        val selectedTableName = tableName
        val isWidePaper = paperWidth.contains("80")
        val totalWidth = if (isWidePaper) 42 else 32

        val dateFormat = SimpleDateFormat("dd/MM/yyyy HH : mm", Locale.ENGLISH)
        val dateStr = dateFormat.format(Date())
        val divider = "-".repeat(totalWidth) + "\n"

        val tableDisplay = if (tableName.isBlank()) "Takeaway" else selectedTableName
        val shortOrderId = orderId.replace("", "").replace("#", "")

        val sb = StringBuilder()

        // Centered Header
        val topTitle = "Kitchen KOT"
        val pad1 = (totalWidth + topTitle.length) / 2
        sb.append(topTitle.padStart(pad1)).append("\n")

        // Separator
        sb.append(divider)

        fun leftRight(left: String, right: String) {
            val gap = totalWidth - (left.length + right.length)
            sb.append(left).append(if (gap > 0) " ".repeat(gap) else " ").append(right).append('\n')
        }

        // Meta details: Order ID and Table
        leftRight("Order ID: $shortOrderId", tableDisplay)
        sb.append("Date: $dateStr\n")

        sb.append(divider)

        // Item list
        for (cartItem in cartItems) {
            val isReturn = cartItem.quantity < 0
            val itemNameText = (if (isReturn) "RETURN: " else "") + cartItem.menuItem.name
            val priceText = String.format(Locale.ENGLISH, "", cartItem.totalPrice)

            // Row 1: Full item name
            sb.append(itemNameText).append("\n")
            // Row 2: Qty (left) + Price (right), column-aligned like everything else.
            leftRight("  " + cartItem.quantity.toString(), priceText)

            // Row 3: Notes (printable ASCII only).
            if (cartItem.notes.isNotBlank()) {
                val asciiNote = cartItem.notes.filter { it.code in 0x20..0x7E }
                if (asciiNote.isNotBlank()) {
                    sb.append("  Note: ").append(asciiNote).append("\n")
                }
            }

            sb.append(divider)
        }

        sb.append("\n\n\n\n")
        return sb.toString()
    }

    /**
     * Encodes a 1-bit image in column-band format: each band is 24 dots tall, 3 bytes per column
     * (MSB = top dot), preceded by a band command and followed by a line feed.
     */
    fun monoImageToEscPosBands(img: MonoImage): ByteArray {
        val out = java.io.ByteArrayOutputStream()
        val w = img.width
        out.write(byteArrayOf())
        var y = 0
        while (y < img.height) {
            out.write(byteArrayOf())
            val len = w * 3
            val band = ByteArray(len)
            for (x in 0 until w) {
                for (by in 0 until 3) {
                    var b = 0
                    for (bit in 0 until 8) {
                        val row = y + by * 8 + bit
                        if (row < img.height && img.dots[row * w + x]) b = b or (1 shl (7 - bit))
                    }
                    band[x * 3 + by] = b.toByte()
                }
            }
            out.write(band)
            out.write(0x0A) // line feed between bands
            y += 24
        }
        out.write(byteArrayOf())
        return out.toByteArray()
    }

    /**
     * Encodes a 1-bit image into a raster block: a header followed by the image rows,
     * 8 dots per byte (MSB = leftmost dot).
     */
    fun monoImageToEscPosRaster(img: MonoImage): ByteArray {
        val widthBytes = (img.width + 7) / 8
        val header = byteArrayOf()
        val data = ByteArray(widthBytes * img.height)
        for (y in 0 until img.height) {
            for (bx in 0 until widthBytes) {
                var b = 0
                for (bit in 0 until 8) {
                    val x = bx * 8 + bit
                    if (x < img.width && img.dots[y * img.width + x]) b = b or (1 shl (7 - bit))
                }
                data[y * widthBytes + bx] = b.toByte()
            }
        }
        return header + data
    }

    /**
     * Sends the cash drawer pulse command to the printer.
     */
    fun openCashDrawer(address: String): Boolean {
        val drawerPulseCommand = byteArrayOf()
        
        if (WindowsPrinters.isWindowsAddress(address)) {
            return WindowsPrinters.printRaw(WindowsPrinters.nameOf(address), drawerPulseCommand)
        }
        if (address.contains("USB", true) || address.contains("PORT", true)) return true
        
        return try {
            val hp = hostPort(address) ?: return false
            Socket().use { socket ->
                socket.connect(InetSocketAddress(hp.first, hp.second), 2000)
                val outputStream = socket.getOutputStream()
                outputStream.write(drawerPulseCommand)
                outputStream.flush()
                Thread.sleep(200)
            }
            true
        } catch (e: Exception) {
            e.printStackTrace()
            false
        }
    }

    /**
     * Re-initialises a network printer with the reset command; false when it does not answer.
     * Windows and USB printers are only checked.
     */
    fun maintain(address: String): Boolean {
        if (WindowsPrinters.isWindowsAddress(address) || address.contains("USB", true) ||
            address.contains("PORT", true)
        ) return checkPrinterOnlineStatus(address)
        val resetCommand = byteArrayOf()
        return try {
            val hp = hostPort(address) ?: return false
            Socket().use { socket ->
                socket.connect(InetSocketAddress(hp.first, hp.second), 2000)
                val outputStream = socket.getOutputStream()
                outputStream.write(resetCommand)
                outputStream.flush()
            }
            true
        } catch (e: Exception) {
            false
        }
    }

    // Picture style of a printer address: "Raster" sends a raster block, anything else column bands.
    @Volatile
    private var styleLookup: (String) -> String = { "Bands" }

    /** Sets how a printer address is resolved to its picture style. */
    fun setStyleLookup(lookup: (String) -> String) { styleLookup = lookup }

    private fun encodeImage(address: String, img: MonoImage): ByteArray =
        if (styleLookup(address) == "Raster") monoImageToEscPosRaster(img) else monoImageToEscPosBands(img)

    /**
     * Raster equivalent of [sendPrintData] for a pre-built 1-bit image, sent as column bands (or a
     * raster block, by the printer's picture style) wrapped in leading/trailing command bytes.
     */
    /**
     * Prints four strips, A to D, one after another: A and C as column bands (Standard), B and D
     * as a raster block (Smooth), so the person at the printer can watch which comes out fastest.
     * [progress] gets a line before each strip; the result gives the time each strip took.
     */
    fun speedTest(address: String, progress: (String) -> Unit): String {
        val strips = listOf("A" to "Bands", "B" to "Raster", "C" to "Bands", "D" to "Raster")
        val times = mutableListOf<String>()
        for ((i, strip) in strips.withIndex()) {
            val (letter, style) = strip
            val label = if (style == "Raster") "Smooth" else "Standard"
            progress("Speed test: printing strip $letter ($label), ${i + 1} of ${strips.size}...")
            val img = ReceiptRenderer.render(576) { c ->
                c.drawText("$letter  $label", 12f, 56f, 44f, true)
                72f
            } ?: return "❌ Speed test: the strips could not be drawn."
            val bytes = if (style == "Raster") monoImageToEscPosRaster(img) else monoImageToEscPosBands(img)
            val started = System.currentTimeMillis()
            if (!sendImageBytes(address, bytes)) return "❌ Speed test: no printer answers at $address."
            times += "$letter $label ${System.currentTimeMillis() - started} ms"
        }
        return "Speed test done: " + times.joinToString(" · ") +
            ". Choose the style of the strip that came out fastest (Edit printer → Print quality)."
    }

    // Sends an already encoded picture as one job.
    private fun sendImageBytes(address: String, img: ByteArray): Boolean {
        if (WindowsPrinters.isWindowsAddress(address)) return WindowsPrinters.printRaw(WindowsPrinters.nameOf(address), img)
        if (address.contains("USB", true) || address.contains("PORT", true)) return true
        return try {
            val hp = hostPort(address) ?: return false
            Socket().use { socket ->
                socket.connect(InetSocketAddress(hp.first, hp.second), 2000)
                socket.getOutputStream().apply { write(img); flush() }
            }
            true
        } catch (e: Exception) {
            false
        }
    }

    fun sendRasterPrintData(address: String, monoImage: MonoImage): Boolean {
        if (WindowsPrinters.isWindowsAddress(address)) {
            val data = byteArrayOf() + encodeImage(address, monoImage) +
                    byteArrayOf()
            return WindowsPrinters.printRaw(WindowsPrinters.nameOf(address), data)
        }
        if (address.contains("USB", true) || address.contains("PORT", true)) return true
        return try {
            val hp = hostPort(address) ?: return false
            val socket = Socket()
            socket.connect(InetSocketAddress(hp.first, hp.second), 2000)
            val out = socket.getOutputStream()
            val img = encodeImage(address, monoImage)
            out.write(byteArrayOf())
            out.write(img)
            out.write(byteArrayOf())
            out.flush()
            // Fixed delay before closing the connection
            Thread.sleep(600)
            out.close()
            socket.close()
            true
        } catch (e: Exception) {
            e.printStackTrace()
            false
        }
    }
}
