/*
 * Speaks a binary request-reply protocol over TCP to a time-attendance terminal. fetchPunches,
 * test and addUser each open their own socket and wrap it in a Session. They call connect first,
 * which authenticates with a key from commKey when the terminal asks, then run their commands and
 * exit before the socket closes. fetchPunches reads the record count and, only when it differs
 * from the count cached in lastCount, pulls the attendance buffer in chunks and turns it into
 * PunchEvents through parseAttendance and decodeTime. addUser disables the terminal, writes a user
 * record in one of two layouts, then refreshes and re-enables it.
 */
package com.zennero.app.data

import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.net.InetSocketAddress
import java.net.Socket
import java.net.SocketTimeoutException
import java.util.Calendar
import java.util.concurrent.ConcurrentHashMap

/**
 * Reads a ZKTeco terminal over its TCP port (usually 4370) and returns the
 * punches as [PunchEvent]s. Can also add users to the terminal.
 */
object ZkTecoClient {

    // -- protocol command codes ----------------------------------------------------
    private const val CMD_CONNECT = 1000
    private const val CMD_EXIT = 1001
    private const val CMD_ENABLEDEVICE = 1002
    private const val CMD_DISABLEDEVICE = 1003
    private const val CMD_AUTH = 1102
    private const val CMD_FREE_SIZES = 50
    private const val CMD_REFRESHDATA = 1013 // makes the terminal reload its data
    private const val CMD_USER_WRQ = 8   // write a user record
    private const val CMD_PREPARE_DATA = 1500
    private const val CMD_DATA = 1501
    private const val CMD_FREE_DATA = 1502 // done reading a buffer
    private const val CMD_PREPARE_BUFFER = 1503
    private const val CMD_READ_BUFFER = 1504
    /**
     * Reply codes, compared with Frame.cmd; while a buffer is streamed, CMD_DATA and
     * CMD_PREPARE_DATA can also arrive as replies.
     */
    private const val ACK_OK = 2000
    private const val ACK_ERROR = 2001
    private const val ACK_UNAUTH = 2005

    /**
     * Buffer type sent in the CMD_PREPARE_BUFFER request to select the attendance log.
     */
    private const val ATTENDANCE_LOG = 13
    /**
     * Largest byte count asked for in one CMD_READ_BUFFER request (65472).
     */
    private const val MAX_CHUNK = 0xFFC0

    // Last record count seen per device; the attendance log is only read again when it changes.
    private val lastCount = ConcurrentHashMap<String, Int>()

    /**
     * Returns punches in [fromMs, toMs] sorted by time, or an empty list when the count is zero or
     * equals the count stored for d.id by an earlier call; that cache is keyed by device id only,
     * so the range plays no part in the check.
     */
    fun fetchPunches(d: TerminalDevice, fromMs: Long, toMs: Long): List<PunchEvent> {
        val sock = Socket()
        try {
            // Any connect failure, including the 5-second timeout, becomes one reachability
            // message.
            try { sock.connect(InetSocketAddress(d.ip, d.port), 5000) }
            catch (e: Exception) { throw IOException("Could not reach the terminal (check its IP address and port, usually 4370).") }
            // Every later read waits at most 10 seconds; a SocketTimeoutException from the session
            // becomes the not-answering message below.
            sock.soTimeout = 10000
            val s = Session(sock)
            // A blank or non-numeric password becomes key 0.
            s.connect(d.password.trim().toIntOrNull() ?: 0)
            return try {
                val count = s.recordCount()
                if (count == 0) { lastCount[d.id] = 0; emptyList() }
                else if (lastCount[d.id] == count) emptyList()   // nothing new since the last poll
                else {
                    // The count is stored only after the log was read and parsed, so a failed read
                    // keeps the old value and the next poll tries again.
                    val punches = parseAttendance(d.id, s.readBuffer(ATTENDANCE_LOG), count)
                    lastCount[d.id] = count
                    // Both bounds are inclusive.
                    punches
                        .filter { it.timeMs in fromMs..toMs }
                        .sortedBy { it.timeMs }
                }
            } finally { try { s.exit() } catch (_: Exception) {} }
        } catch (e: SocketTimeoutException) {
            throw IOException("The terminal did not answer (check that it is switched on and on the network).")
        } finally { try { sock.close() } catch (_: Exception) {} }
    }

    /** Connects with the Comm Key (the password) and reads the record count; a failure carries the reason. */
    fun test(ip: String, port: Int, password: String): Result<Unit> = runCatching {
        // use closes the socket, and runCatching turns every exception, timeouts included, into a
        // failed Result carrying its message.
        Socket().use { sock ->
            try { sock.connect(InetSocketAddress(ip, port), 5000) }
            catch (e: Exception) { throw IOException("Could not reach the terminal (check its IP address and port, usually 4370).") }
            sock.soTimeout = 10000
            val s = Session(sock)
            s.connect(password.trim().toIntOrNull() ?: 0)
            // The count itself is discarded; a successful reply shows that the connection and key
            // work.
            try { s.recordCount() } finally { try { s.exit() } catch (_: Exception) {} }
            Unit
        }
    }

    /**
     * Add a user without fingerprint to the terminal.
     * The 72-byte record layout is tried first; if the terminal does not accept it, the
     * 28-byte layout is tried.
     */
    fun addUser(d: TerminalDevice, employeeNo: String, name: String) {
        val uid = employeeNo.trim().toIntOrNull()
        // The number is written into a 16-bit field, hence the range.
        if (uid == null || uid !in 1..65535) throw IOException("The terminal number must be between 1 and 65535.")
        val sock = Socket()
        try {
            try { sock.connect(InetSocketAddress(d.ip, d.port), 5000) }
            catch (e: Exception) { throw IOException("Could not reach the terminal (check its IP address and port, usually 4370).") }
            sock.soTimeout = 10000
            val s = Session(sock)
            s.connect(d.password.trim().toIntOrNull() ?: 0)
            try {
                // Disable the terminal while the user is written, re-enable it afterwards.
                s.command(CMD_DISABLEDEVICE)
                try {
                    // Only a non-OK reply to the 72-byte layout leads to the 28-byte one; an
                    // exception from the first write skips the fallback and goes straight to the
                    // finally block.
                    if (s.send2(CMD_USER_WRQ, userRecord72(uid, name)).cmd != ACK_OK) {
                        val r = s.send2(CMD_USER_WRQ, userRecord28(uid, name))
                        if (r.cmd != ACK_OK) throw IOException("The terminal would not accept the user (answer ${r.cmd}).")
                    }
                    // Make the terminal reload its data so the new user is used.
                    s.command(CMD_REFRESHDATA)
                } finally {
                    // Always re-enable the terminal, also when the write throws.
                    try { s.command(CMD_ENABLEDEVICE) } catch (_: Exception) {}
                }
                // Exit on the normal path; the catch below exits on the error path before
                // rethrowing, and exit failures are ignored in both cases.
                try { s.exit() } catch (_: Exception) {}
            } catch (e: Throwable) { try { s.exit() } catch (_: Exception) {}; throw e }
        } catch (e: SocketTimeoutException) {
            throw IOException("The terminal did not answer (check that it is switched on and on the network).")
        } finally { try { sock.close() } catch (_: Exception) {} }
    }

    /** 72-byte user record -- 24-byte name at offset 11, 24-byte id text at offset 48. */
    internal fun userRecord72(no: Int, name: String): ByteArray {
        // Bytes 2-10 and 35-47 stay zero; fixed caps each text field at 23 bytes.
        val b = ByteArray(72)
        le16Bytes(no).copyInto(b, 0)        // pin2 (numeric uid)
        fixed(name, 24).copyInto(b, 11)      // Name[24]
        fixed(no.toString(), 24).copyInto(b, 48) // employeeNo[24]
        return b
    }

    /** 28-byte user record -- 8-byte name at offset 8, uid as 32-bit value at offset 24. */
    internal fun userRecord28(no: Int, name: String): ByteArray {
        // The name is capped at 7 bytes; every byte not written stays zero.
        val b = ByteArray(28)
        le16Bytes(no).copyInto(b, 0)             // pin2 (numeric uid)
        fixed(name, 8).copyInto(b, 8)             // Name[8]
        b[21] = 0x01                              // flag byte set to 1
        le32Bytes(no).copyInto(b, 24)            // uid again, 32-bit
        return b
    }

    /** A fixed-size, zero-padded raw byte field for a text value.
     *  Codepoint-aware (not UTF-16 units) so a surrogate pair isn't split.
     *  Reserves 1 byte for the NUL terminator, then encodes each whole code point as UTF-8
     *  only while the whole codepoint still fits. */
    private fun fixed(s: String, size: Int): ByteArray {
        // Example: "ABCDEFé" with size 8 writes A-F (6 bytes); é needs 2 more, 6+2 > 7, so the
        // loop stops and bytes 6-7 stay zero.
        val out = ByteArray(size); var p = 0
        for (cp in s.trim().codePoints().toArray()) {
            val chunk = String(Character.toChars(cp)).toByteArray(Charsets.UTF_8)
            if (p + chunk.size > size - 1) break          // keep the NUL terminator, stop at a boundary
            chunk.copyInto(out, p); p += chunk.size
        }
        return out
    }

    // -- wire helpers ---------------------------------------------------------------
    internal fun checksum(p: ByteArray): Int {
        // Adds the bytes as little-endian 16-bit words, folding the sum below 0x10000, then
        // inverts it. Example: bytes 01 02 03 give 0x0201 = 513, plus the odd last byte 3 = 516;
        // inv gives -517, and one added 0xFFFF yields 65018.
        var s = 0; var i = 0
        while (i + 1 < p.size) { s += (p[i].toInt() and 0xFF) or ((p[i + 1].toInt() and 0xFF) shl 8); if (s > 0xFFFF) s -= 0xFFFF; i += 2 }
        if (i < p.size) s += p[i].toInt() and 0xFF
        while (s > 0xFFFF) s -= 0xFFFF
        var v = s.inv(); while (v < 0) v += 0xFFFF
        return v
    }

    /**
     * Builds the 4-byte authentication answer from the numeric key, the session id from the
     * connect reply, and a tick byte (50 unless given).
     */
    internal fun commKey(key: Int, session: Int, ticks: Int = 50): ByteArray {
        var k = 0
        // Mirrors the 32 key bits: bit i moves to bit 31-i, so key 1 becomes 0x80000000.
        for (i in 0 until 32) { k = k shl 1; if (key and (1 shl i) != 0) k = k or 1 }
        // Plain Int addition, so overflow wraps.
        k += session
        val kb = le32Bytes(k)
        kb[0] = (kb[0].toInt() xor 0x5A).toByte(); kb[1] = (kb[1].toInt() xor 0x4B).toByte()
        kb[2] = (kb[2].toInt() xor 0x53).toByte(); kb[3] = (kb[3].toInt() xor 0x4F).toByte()
        // Swaps the two 16-bit halves.
        val bb = byteArrayOf(kb[2], kb[3], kb[0], kb[1])
        val t = ticks and 0xFF
        // Bytes 0, 1 and 3 are XORed with the tick byte, and byte 2 is the tick byte itself.
        return byteArrayOf((bb[0].toInt() xor t).toByte(), (bb[1].toInt() xor t).toByte(), t.toByte(), (bb[3].toInt() xor t).toByte())
    }

    /**
     * Little-endian reads: bytes 34 12 give 0x1234. le32 is negative when the top bit is set, so
     * callers mask with 0xFFFFFFFFL where they need the unsigned value.
     */
    internal fun le16(b: ByteArray, i: Int) = (b[i].toInt() and 0xFF) or ((b[i + 1].toInt() and 0xFF) shl 8)
    internal fun le32(b: ByteArray, i: Int) = (b[i].toInt() and 0xFF) or ((b[i + 1].toInt() and 0xFF) shl 8) or
            ((b[i + 2].toInt() and 0xFF) shl 16) or ((b[i + 3].toInt() and 0xFF) shl 24)
    private fun le16Bytes(v: Int) = byteArrayOf((v and 0xFF).toByte(), ((v shr 8) and 0xFF).toByte())
    private fun le32Bytes(v: Int) = byteArrayOf(
        (v and 0xFF).toByte(), ((v shr 8) and 0xFF).toByte(), ((v shr 16) and 0xFF).toByte(), ((v shr 24) and 0xFF).toByte())

    /** ZKTeco's packed timestamp -> a Calendar (Y/M/D/H/Min/S packed). */
    internal fun decodeTime(t0: Long): Calendar {
        // Peels off seconds, minutes, hours, a 31-day month, 12 months, then years since 2000.
        // Example: 90061 gives 1 s, t=1501; 1 min, t=25; 1 h, t=1; day 2, t=0; month 0 (January);
        // year 2000, so 2 January 2000 01:01:01.
        var t = t0
        val sec = (t % 60).toInt(); t /= 60
        val min = (t % 60).toInt(); t /= 60
        val hour = (t % 24).toInt(); t /= 24
        val day = (t % 31).toInt() + 1; t /= 31
        val month = (t % 12).toInt(); t /= 12
        val year = t.toInt() + 2000
        // clear() zeros the milliseconds, and the fields are taken in the default time zone of
        // Calendar.getInstance.
        return Calendar.getInstance().apply { clear(); set(year, month, day, hour, min, sec) }
    }

    // -- attendance parsing ----------------------------------------------------------
    internal fun parseAttendance(deviceId: String, data: ByteArray, records: Int): List<PunchEvent> {
        if (data.size < 4 || records <= 0) return emptyList()
        val total = le32(data, 0)
        // Record size is the prefix value over the record count, e.g. 400 / 10 = 40; a zero or
        // negative prefix falls back to 40.
        val size = if (total > 0) total / records else 40
        val safeDev = deviceId.replace(Regex("[^A-Za-z0-9_]"), "_")
        val out = ArrayList<PunchEvent>()
        var off = 4
        // Stops at the first record that would not fit completely; sizes below 8 read nothing.
        while (off + size <= data.size && size >= 8) {
            val next = off + size
            var uid: String
            var verify: Int
            var timeRaw: Long
            when (size) {
                // 8-byte layout: 16-bit uid at 0, verify at 2, time at 3-6, status at 7.
                8 -> { uid = le16(data, off).toString(); verify = data[off + 2].toInt() and 0xFF; timeRaw = le32(data, off + 3).toLong() and 0xFFFFFFFFL; off += 7 }
                // 16-byte layout: 32-bit uid at 0, time at 4-7, verify at 8, status at 9.
                16 -> { uid = (le32(data, off).toLong() and 0xFFFFFFFFL).toString(); timeRaw = le32(data, off + 4).toLong() and 0xFFFFFFFFL; verify = data[off + 8].toInt() and 0xFF; off += 9 }
                else -> {
                    // Any other size: uid as NUL-terminated ASCII in bytes 2-25, verify at 26,
                    // time at 27-30, status at 31.
                    val field = data.copyOfRange(off + 2, off + 2 + 24)
                    uid = field.takeWhile { it.toInt() != 0 }.let { String(ByteArray(it.size) { i -> field[i] }, Charsets.US_ASCII) }
                    verify = data[off + 26].toInt() and 0xFF
                    timeRaw = le32(data, off + 27).toLong() and 0xFFFFFFFFL
                    off += 31
                }
            }
            // off now points at the status byte; next still holds the start of the following
            // record.
            val status = data[off].toInt() and 0xFF
            if (uid.isBlank() || uid == "0") { off = next; continue }
            val cal = decodeTime(timeRaw)
            val ts = cal.timeInMillis
            val day = "%04d%02d%02d".format(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH) + 1, cal.get(Calendar.DAY_OF_MONTH))
            // Characters outside A-Z, a-z, 0-9 and _ become _, and the same device, user and
            // second always give the same id, also on a later poll.
            val id = safeDev + "_" + uid.replace(Regex("[^A-Za-z0-9_]"), "_") + "_" + ts
            // Unlisted status or verify codes map to an empty string.
            val punch = when (status) { 0 -> "checkIn"; 1 -> "checkOut"; 2 -> "breakOut"; 3 -> "breakIn"; 4 -> "overtimeIn"; 5 -> "overtimeOut"; else -> "" }
            val method = when (verify) { 1 -> "fingerprint"; 3 -> "card"; 15 -> "face"; 0 -> "password"; else -> "" }
            out += PunchEvent(id, uid, "", ts, day, punch, method)
            off = next
        }
        return out
    }

    // -- a tiny connected session ------------------------------------------------------
    private class Frame(val cmd: Int, val session: Int, val data: ByteArray)

    /**
     * connect must run first because it sets sessionId, which every later frame carries.
     */
    private class Session(private val sock: Socket) {
        private val out: OutputStream = sock.getOutputStream()
        private val inp: InputStream = sock.getInputStream()
        private var sessionId = 0
        /**
         * send advances this before writing the body and wraps 0xFFFF to 0, so the first frame
         * carries 0.
         */
        private var replyId = 0xFFFE

        fun connect(commKey: Int) {
            send(CMD_CONNECT)
            val ack = readFrame()
            sessionId = ack.session
            // ACK_UNAUTH means a key is required; ACK_OK means none is.
            when (ack.cmd) {
                ACK_UNAUTH -> {
                    send(CMD_AUTH, ZkTecoClient.commKey(commKey, sessionId))
                    val a = readFrame()
                    if (a.cmd != ACK_OK) throw IOException("Wrong Comm Key for the terminal (enter it as the password; 0 when none is set).")
                }
                ACK_OK -> {}
                else -> throw IOException("The terminal refused the connection (answer ${ack.cmd}).")
            }
        }

        /**
         * Waits for the reply so the terminal has handled the exit before the socket closes.
         */
        fun exit() { send(CMD_EXIT); readFrame() }

        /** Send a command and return the raw reply frame (any code) -- for per-format probing. */
        fun send2(cmd: Int, data: ByteArray = ByteArray(0)): Frame { send(cmd, data); return readFrame() }

        /** Send a command and require an ACK_OK reply. */
        fun command(cmd: Int, data: ByteArray = ByteArray(0)) {
            val ack = send2(cmd, data)
            if (ack.cmd != ACK_OK) throw IOException("The terminal refused a command (answer ${ack.cmd}).")
        }

        fun recordCount(): Int {
            send(CMD_FREE_SIZES)
            val r = readFrame()
            // The count is the 32-bit value at data offset 32, so at least 36 bytes are needed.
            if (r.cmd != ACK_OK || r.data.size < 36) throw IOException("The terminal sent no record count.")
            return le32(r.data, 32)
        }

        fun readBuffer(ft: Int): ByteArray {
            // Request: byte 0 is 1, bytes 1-2 hold the buffer type little-endian, and the other 8
            // bytes are zero.
            val req = ByteArray(11); req[0] = 1; req[1] = (ft and 0xFF).toByte(); req[2] = (ft shr 8).toByte()
            send(CMD_PREPARE_BUFFER, req)
            val r = readFrame()
            if (r.cmd == CMD_DATA) return r.data               // small buffer -- eager, no streaming
            if (r.cmd != ACK_OK || r.data.size < 5) throw IOException("The terminal would not give its attendance log.")
            // An ACK_OK reply carries the total size at data offset 1.
            val size = le32(r.data, 1)
            val buf = ByteArrayOutputStream()
            var off = 0
            while (off < size) {
                // Example: 100000 bytes are asked for as 65472 at offset 0, then 34528 at offset
                // 65472.
                val n = minOf(MAX_CHUNK, size - off)
                send(CMD_READ_BUFFER, le32Bytes(off) + le32Bytes(n))
                buf.write(readChunk(n))
                off += n
            }
            // Release the terminal's read buffer.
            send(CMD_FREE_DATA)
            readFrame()
            return buf.toByteArray()
        }

        /**
         * Collects DATA frames until the expected length is reached: PREPARE_DATA replaces that
         * length, ACK_OK returns once enough bytes arrived, ACK_ERROR aborts, and other codes are
         * ignored.
         */
        private fun readChunk(size: Int): ByteArray {
            var expected = size
            val buf = ByteArrayOutputStream()
            var f = readFrame()
            while (true) {
                when (f.cmd) {
                    CMD_PREPARE_DATA -> if (f.data.size >= 4) expected = le32(f.data, 0)
                    CMD_DATA -> buf.write(f.data)
                    ACK_OK -> if (buf.size() >= expected) return buf.toByteArray()
                    ACK_ERROR -> throw IOException("The terminal stopped while sending its log.")
                }
                if (buf.size() >= expected) break
                f = readFrame()
            }
            // A trailing frame may follow the last chunk; read it only if it arrives quickly.
            return try {
                // A missing trailing frame costs at most 600 ms; the 10-second timeout is restored
                // in every case.
                sock.soTimeout = 600; readFrame()
                buf.toByteArray()
            } catch (e: Exception) { buf.toByteArray() } finally { sock.soTimeout = 10000 }
        }

        fun send(cmd: Int, data: ByteArray = ByteArray(0)) {
            // The checksum covers the header with a zero checksum field and the current replyId,
            // plus the data.
            val payload = le16Bytes(cmd) + le16Bytes(0) + le16Bytes(sessionId) + le16Bytes(replyId) + data
            val cksum = checksum(payload)
            replyId++; if (replyId >= 0xFFFF) replyId -= 0xFFFF
            val body = le16Bytes(cmd) + le16Bytes(cksum) + le16Bytes(sessionId) + le16Bytes(replyId) + data
            // Outer frame: four fixed prefix bytes, the body length as 32-bit little-endian, then
            // the body.
            val frame = byteArrayOf(0x50, 0x50, 0x82.toByte(), 0x7D) + le32Bytes(body.size) + body
            out.write(frame); out.flush()
        }

        fun readFrame(): Frame {
            val hdr = readFully(8)
            if (hdr[0].toInt() != 0x50 || hdr[1].toInt() != 0x50 || hdr[2] != 0x82.toByte() || hdr[3].toInt() != 0x7D)
                throw IOException("This does not look like a ZKTeco terminal (wrong answer on this port).")
            val msgSize = le32(hdr, 4)
            // Rejects lengths shorter than the 8-byte header or above 16,000,000 before
            // allocating.
            if (msgSize < 8 || msgSize > 16_000_000) throw IOException("The terminal sent a broken answer.")
            val payload = readFully(msgSize)
            // Command comes from payload offset 0 and session from 4; bytes 2-3 and 6-7 are not
            // used.
            return Frame(le16(payload, 0), le16(payload, 4), payload.copyOfRange(8, payload.size))
        }

        private fun readFully(n: Int): ByteArray {
            val b = ByteArray(n); var o = 0
            // InputStream.read may return fewer bytes than asked, so this loops until n arrive;
            // end of stream (-1) raises an error.
            while (o < n) { val r = inp.read(b, o, n - o); if (r < 0) throw IOException("The terminal closed the connection."); o += r }
            return b
        }
    }
}
