package com.zennero.app.data

import com.zennero.app.model.MonoImage
import com.zennero.app.model.ReceiptRenderer
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.util.Locale
import java.util.zip.Deflater

/**
 * Writes A4 PDFs by hand.
 *
 * Body text uses the built-in Type‑1 Helvetica fonts. Any character outside
 * Latin‑1 (apart from a few WinAnsi extras) — like the ✓ check mark or "…" —
 * is NOT available in those fonts, so those bits of text are rasterized
 * through the receipt renderer and embedded as an image (an ImageMask, so it
 * can still be recolored).
 */
class SimplePdfWriter {

    private val pages = mutableListOf<StringBuilder>()
    private val images = mutableListOf<MonoImage>() // mask image objects; index+1 = Im#
    // Per-document caches keyed by (size, bold, string): a rasterized string
    // is embedded once and reused, and its width is measured once.
    private val imageIds = HashMap<String, Int>()
    private val textImages = HashMap<String, TextImage?>()
    private val measured = HashMap<String, Float?>()

    val pageCount: Int get() = pages.size

    /** Begin a new page. Subsequent drawing goes to this page. */
    fun newPage() { pages.add(StringBuilder()) }

    private fun page(index: Int = pages.lastIndex): StringBuilder {
        if (pages.isEmpty()) newPage()
        return pages[index.coerceAtLeast(0)]
    }

    // Extras that Windows-1252 encodes in a single byte but plain Latin-1
    // does not. Mapping them lets PDF text use the standard Helvetica
    // instead of rasterizing symbols like • – — to an embedded bitmap.
    private val WIN_ANSI_EXTRAS = mapOf(
        '•' to '\u0095', '–' to '\u0096', '—' to '\u0097',
    )

    private fun needsRaster(s: String): Boolean =
        s.any { it.code > 0xFF && it !in WIN_ANSI_EXTRAS }

    /** Draw [s] with its baseline starting at (x, y) from the page top-left, in points. */
    fun text(x: Float, y: Float, s: String, size: Float = 10f,
             bold: Boolean = false, color: Int = 0x1E293B, pageIndex: Int = pages.lastIndex) {
        if (needsRaster(s)) {
            // Non-Latin-1 glyphs: embed a real bitmap of the string.
            val key = "$size|$bold|$s"
            val img = textImages.getOrPut(key) { rasterize(s, size, bold) }
            if (img != null) {
                val id = imageIds.getOrPut(key) {
                    images.add(img.image); images.size
                }
                val w = img.image.width / SCALE
                val h = img.image.height / SCALE
                val topY = y - size * ASCENT
                page(pageIndex).append("q ${rgb(color)} rg ${f(w)} 0 0 ${f(h)} ${f(x)} ${f(PAGE_H - topY - h)} cm /Im${id} Do Q\n")
                return
            }
        }
        val font = if (bold) "F2" else "F1"
        page(pageIndex).append("BT /$font ${f(size)} Tf ${rgb(color)} rg ${f(x)} ${f(PAGE_H - y)} Td (${escape(s)}) Tj ET\n")
    }

    /**
     * Draw a 1-bit image (a MonoImage) with its top-left at (x, y) from the
     * page top-left, drawn at [widthPt] points wide; the height is scaled to
     * preserve the aspect ratio.
     */
    fun image(img: MonoImage, x: Float, y: Float, widthPt: Float, color: Int = 0x000000) {
        // Reuse the already-embedded image for this MonoImage
        var id = images.indexOfFirst { it === img }
        if (id >= 0) id += 1 else {
            images.add(img)
            id = images.size
        }
        val height = img.height * widthPt / img.width
        page().append("q ${rgb(color)} rg ${f(widthPt)} 0 0 ${f(height)} ${f(x)} ${f(PAGE_H - y - height)} cm /Im${id} Do Q\n")
    }

    fun textRight(xRight: Float, y: Float, s: String, size: Float = 10f,
                  bold: Boolean = false, color: Int = 0x1E293B) {
        text(xRight - width(s, size, bold), y, s, size, bold, color)
    }

    fun fillRect(x: Float, y: Float, w: Float, h: Float, color: Int) {
        page().append("${rgb(color)} rg ${f(x)} ${f(PAGE_H - y - h)} ${f(w)} ${f(h)} re f\n")
    }

    fun line(x1: Float, y1: Float, x2: Float, y2: Float,
             color: Int = 0xE2E8F0, lineWidth: Float = 0.7f) {
        page().append("${rgb(color)} RG ${f(lineWidth)} w ${f(x1)} ${f(PAGE_H - y1)} m ${f(x2)} ${f(PAGE_H - y2)} l S\n")
    }

    /** Width of [s] in points: measured for rasterized text, estimated otherwise. */
    fun width(s: String, size: Float, bold: Boolean = false): Float {
        if (needsRaster(s)) measure(s, size, bold)?.let { return it }
        var units = 0
        for (c in s) units += when {
            c in " .,:;!|" -> 278
            c in "ijlI'" -> 240
            c in "ftr()-/" -> 333
            c.isDigit() -> 556
            c in "mwMW%@" -> 860
            c.isUpperCase() -> 690
            else -> 556
        }
        return units * size / 1000f * (if (bold) 1.05f else 1f)
    }

    /** Truncate to fit [maxWidth] points with a trailing "...". */
    fun fit(s: String, maxWidth: Float, size: Float, bold: Boolean = false): String {
        if (width(s, size, bold) <= maxWidth) return s
        var end = s.length
        while (end > 0 && width("${s.substring(0, end)}...", size, bold) > maxWidth) end--
        return s.substring(0, end).trimEnd() + "..."
    }

    // --- glyph rasterization through the shared ReceiptRenderer ---

    /** Measure a string in points via the receipt renderer's text path. */
    private fun measure(s: String, size: Float, bold: Boolean): Float? =
        measured.getOrPut("$size|$bold|$s") {
            var w: Float? = null
            val rendered = ReceiptRenderer.render(1) { c ->
                w = c.textWidth(s, size * SCALE, bold)
                1f
            }
            if (rendered != null) w?.let { it / SCALE } else null
        }

    private fun rasterize(s: String, size: Float, bold: Boolean): TextImage? {
        val w = measure(s, size, bold) ?: return null
        val img = ReceiptRenderer.render((w * SCALE).toInt() + 4) { c ->
            c.drawText(s, 0f, size * SCALE * ASCENT, size * SCALE, bold)
            size * SCALE * LINE
        } ?: return null
        return TextImage(img, w)
    }

    private fun escape(s: String): String {
        val sb = StringBuilder()
        for (ch in s) when (ch) {
            '\\', '(', ')' -> { sb.append('\\'); sb.append(ch) }
            '\n', '\r', '\t' -> sb.append(' ')
            else -> {
                val mapped = WIN_ANSI_EXTRAS[ch]
                // Base-14 fonts are Latin-1 (with WinAnsi punctuation remapped
                // above); anything else falls back to '?' rather than a
                // non-existent glyph.
                sb.append(when {
                    mapped != null -> mapped
                    ch < ' ' || ch >= '\u0100' -> '?'
                    else -> ch
                })
            }
        }
        return sb.toString()
    }

    /** Packs [img] into a deflated 1-bit image-mask stream. */
    private fun maskBytes(img: MonoImage): ByteArray {
        val rowBytes = (img.width + 7) / 8
        val bytes = ByteArray(rowBytes * img.height) { 0xFF.toByte() } // 1 = blank; dots clear their bit, MSB first
        for (y in 0 until img.height) {
            for (x in 0 until img.width) {
                if (img.dots[y * img.width + x]) {
                    val idx = y * rowBytes + x / 8
                    bytes[idx] = (bytes[idx].toInt() and (0x80 ushr (x % 8)).inv()).toByte()
                }
            }
        }
        return deflate(bytes)
    }

    private fun deflate(data: ByteArray): ByteArray {
        val d = Deflater(Deflater.BEST_COMPRESSION)
        d.setInput(data)
        d.finish()
        val out = ByteArrayOutputStream()
        val buf = ByteArray(8192)
        while (!d.finished()) out.write(buf, 0, d.deflate(buf))
        d.end()
        return out.toByteArray()
    }

    // --- assembly ---

    @Throws(IOException::class)
    fun toBytes(): ByteArray {
        if (pages.isEmpty()) newPage()
        val out = ByteArrayOutputStream()
        val offsets = mutableListOf<Int>()

        // Object plan:
        //   1 Catalog, 2 Pages, 3 Helvetica, 4 Helvetica-Bold,
        //   5.. one ImageMask per mask (images.size objects),
        //   then per page: Page object, Contents stream.
        val firstPageObj = 5 + images.size
        val kids = pages.indices.joinToString(" ") { "${firstPageObj + it * 2} 0 R" }
        val xobjRes = if (images.isEmpty()) ""
            else " /XObject << " + images.indices.joinToString(" ") { "/Im${it + 1} ${5 + it} 0 R" } + " >>"

        writeText(out, "%PDF-1.4\n%\u00E2\u00E3\u00CF\u00D3\n")
        writeObj(offsets, out, "<< /Type /Catalog /Pages 2 0 R >>")
        writeObj(offsets, out, "<< /Type /Pages /Kids [$kids] /Count ${pages.size} >>")
        writeObj(offsets, out, "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica /Encoding /WinAnsiEncoding >>")
        writeObj(offsets, out, "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica-Bold /Encoding /WinAnsiEncoding >>")
        for (img in images) {
            val mask = maskBytes(img)
            writeObj(offsets, out,
                "<< /Type /XObject /Subtype /Image /Width ${img.width} /Height ${img.height} " +
                "/ImageMask true /BitsPerComponent 1 /Decode [0 1] /Interpolate true " +
                "/Filter /FlateDecode /Length ${mask.size} >>", stream = mask)
        }
        pages.forEachIndexed { i, sb ->
            val pageObj = firstPageObj + i * 2
            writeObj(offsets, out,
                "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 ${f(PAGE_W)} ${f(PAGE_H)}] " +
                "/Resources << /Font << /F1 3 0 R /F2 4 0 R >>$xobjRes >> /Contents ${pageObj + 1} 0 R >>")
            val content = sb.toString().toByteArray(Charsets.ISO_8859_1)
            val stream = deflate(content)
            writeObj(offsets, out, "<< /Length ${stream.size} /Filter /FlateDecode >>", stream = stream)
        }

        val xrefStart = out.size()
        writeText(out, "xref\n0 ${offsets.size + 1}\n")
        writeText(out, "0000000000 65535 f \n")
        offsets.forEach { writeText(out, String.format(Locale.US, "%010d 00000 n \n", it)) }
        writeText(out, "trailer\n<< /Size ${offsets.size + 1} /Root 1 0 R >>\nstartxref\n$xrefStart\n%%EOF\n")

        return out.toByteArray()
    }

    private fun writeText(out: ByteArrayOutputStream, s: String) {
        out.write(s.toByteArray(Charsets.ISO_8859_1))
    }

    private fun writeObj(offsets: MutableList<Int>, out: ByteArrayOutputStream,
                         dict: String, stream: ByteArray? = null) {
        offsets.add(out.size())
        writeText(out, "${offsets.size} 0 obj\n$dict\n")
        if (stream != null) {
            writeText(out, "stream\n")
            out.write(stream)
            writeText(out, "\nendstream\n")
        }
        writeText(out, "endobj\n")
    }

    private class TextImage(val image: MonoImage, val widthPt: Float)

    companion object {
        const val PAGE_W = 595f // A4 portrait, points
        const val PAGE_H = 842f
        private const val SCALE = 4f   // 4x supersample
        private const val ASCENT = 1.05f
        private const val LINE = 1.4f

        private fun f(v: Float): String = String.format(Locale.US, "%.3f", v).trimEnd('0').trimEnd('.')

        private fun rgb(color: Int): String {
            val r = ((color shr 16) and 0xFF) / 255f
            val g = ((color shr 8) and 0xFF) / 255f
            val b = (color and 0xFF) / 255f
            return "${f(r)} ${f(g)} ${f(b)}"
        }
    }
}
