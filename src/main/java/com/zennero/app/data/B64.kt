/*
 * Turns byte arrays into Base64 text and back with one shared alphabet, where a character's index
 * is its 6-bit value. Encoding walks the input three bytes at a time, while decoding streams bits
 * and needs no group alignment.
 */
package com.zennero.app.data

/** Standard Base64 encoder with '=' padding, and its decoder. */
object B64 {
    private const val CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/"
    fun encode(b: ByteArray): String {
        // Four output characters per started 3-byte group, so 5 bytes reserve 8 characters.
        val sb = StringBuilder(((b.size + 2) / 3) * 4)
        var i = 0
        while (i < b.size) {
            val b0 = b[i].toInt() and 0xff
            val b1 = if (i + 1 < b.size) b[i + 1].toInt() and 0xff else 0
            val b2 = if (i + 2 < b.size) b[i + 2].toInt() and 0xff else 0
            val triple = (b0 shl 16) or (b1 shl 8) or b2
            sb.append(CHARS[(triple shr 18) and 0x3F])
            sb.append(CHARS[(triple shr 12) and 0x3F])
            // With one byte left the last two positions become '=', and with two bytes left only
            // the last one does; e.g. the single byte 0x4D encodes to "TQ==".
            sb.append(if (i + 1 < b.size) CHARS[(triple shr 6) and 0x3F] else '=')
            sb.append(if (i + 2 < b.size) CHARS[triple and 0x3F] else '=')
            i += 3
        }
        return sb.toString()
    }

    /** Decodes standard Base64; characters outside the alphabet (padding, line breaks) are skipped. */
    fun decode(s: String): ByteArray {
        val out = java.io.ByteArrayOutputStream(s.length * 3 / 4)
        var bits = 0
        var count = 0
        for (ch in s) {
            val v = CHARS.indexOf(ch)
            if (v < 0) continue
            bits = (bits shl 6) or v
            count += 6
            // Emits a byte once 8 bits are buffered, and fewer than 8 left at the end are dropped,
            // so "TQ==" yields 12 bits and one byte.
            if (count >= 8) {
                count -= 8
                out.write((bits shr count) and 0xff)
            }
        }
        return out.toByteArray()
    }
}
