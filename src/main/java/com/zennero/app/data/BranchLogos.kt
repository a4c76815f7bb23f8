/*
 * Turns a branch's hex logo text into bytes and back, and writes it once to a PNG file named from
 * the hex string's hash so later calls reuse that file.
 */
package com.zennero.app.data

import java.io.File

/** Branch logos are stored hex-encoded in [Branch.logoHex] and cached as files on demand. */
object BranchLogos {
    /**
     * Two hex characters make one byte and an odd trailing character is ignored, e.g. "ff0" gives
     * the single byte 0xff.
     */
    fun hexToBytes(h: String): ByteArray = ByteArray(h.length / 2) {
        h.substring(it * 2, it * 2 + 2).toInt(16).toByte()
    }

    /**
     * Each byte becomes two lower-case hex digits, the form hexToBytes reads back.
     */
    fun bytesToHex(b: ByteArray): String = buildString(b.size * 2) { for (x in b) append("%02x".format(x)) }

    /** Writes (and caches) the branch's logo as a PNG file and returns its path,
     *  or null if the branch has no logo or it could not be written. */
    fun pathFor(branch: Branch): String? {
        if (branch.logoHex.isBlank()) return null
        return try {
            val f = File(AppPaths.dataDir("logo"), "branch_${kotlin.math.abs(branch.logoHex.hashCode())}.png")
            if (!f.exists()) f.writeBytes(hexToBytes(branch.logoHex))
            f.absolutePath
        } catch (_: Exception) { null }
    }
}
