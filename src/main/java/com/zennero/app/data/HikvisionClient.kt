/*
 * Reads attendance punches from a Hikvision terminal and registers users on it through its ISAPI
 * JSON endpoints over plain HTTP. fetchPunches builds paged AcsEvent search bodies, sends each
 * through post and hands each answer to parseEvents, which turns InfoList entries into PunchEvent
 * objects. post first sends a request without credentials; on a 401 it picks a Digest challenge,
 * builds the header with digestHeader and sends once more, while finish maps the status code to
 * the body or a readable IOException. login reuses fetchPunches as a credential check, and addUser
 * retries a failed create as a PUT to Modify. No state is kept between calls.
 */
package com.zennero.app.data

import java.io.IOException
import java.net.ConnectException
import java.net.HttpURLConnection
import java.net.SocketTimeoutException
import java.net.URL
import java.security.MessageDigest
import java.security.SecureRandom
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

/**
 * Talks to a Hikvision terminal over its ISAPI HTTP API (plain HTTP,
 * HTTP Digest login). Two operations with a JSON body:
 *  - fetchPunches: AcsEvent "search" over a time window (paged)
 *  - addUser:      UserInfo "Record" (create) with fallback to "Modify"
 */
object HikvisionClient {

    /**
     * PAGE_SIZE is sent as maxResults; MAX_PAGES caps one fetch at 200 requests, so with 30-event
     * pages at most 6000 events are read.
     */
    private const val PAGE_SIZE = 30
    private const val MAX_PAGES = 200

    // ---------- Attendance events ------------------------------------------

    fun fetchPunches(d: TerminalDevice, fromMs: Long, toMs: Long): List<PunchEvent> {
        // Created per call because SimpleDateFormat is not thread-safe; XXX writes the JVM's
        // default zone offset, such as +02:00.
        val iso = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX", Locale.US)
        val out = mutableListOf<PunchEvent>()
        // Cursor into the terminal's result set, for example 0, then 30, then 60 after two full
        // pages.
        var position = 0
        for (page in 0 until MAX_PAGES) {
            // Each page repeats the same window and searchID; only searchResultPosition changes.
            // major and minor are sent as 0.
            val body = JSONObject()
                .put(
                    "AcsEventCond",
                    JSONObject()
                        .put("searchID", "rpos")
                        .put("searchResultPosition", position)
                        .put("maxResults", PAGE_SIZE)
                        .put("major", 0)
                        .put("minor", 0)
                        .put("startTime", iso.format(Date(fromMs)))
                        .put("endTime", iso.format(Date(toMs)))
                )
                .toString()
            val json = post(d, "/ISAPI/AccessControl/AcsEvent?format=json", body)
            val (events, numOfMatches, more) = parseEvents(d.id, json)
            out += events
            position += numOfMatches
            // Stops when the terminal does not answer MORE, or when it reports zero matches, so a
            // page with no events cannot loop forever.
            if (!more || numOfMatches == 0) break
        }
        // Pages are appended in the order they arrive, so the final sort gives time order across
        // all pages.
        return out.sortedBy { it.timeMs }
    }

    /**
     * Returns (events, numOfMatches, more). numOfMatches advances the
     * search-position cursor; `more` tells the caller whether another page exists.
     */
    fun parseEvents(
        deviceId: String,
        json: String,
    ): Triple<List<PunchEvent>, Int, Boolean> {
        // Any parse failure becomes a single IOException with a readable message.
        val root = try {
            JSONObject(json)
        } catch (e: Exception) {
            throw IOException("The terminal sent something unexpected.")
        }
        // Without an AcsEvent object, the terminal's own statusString becomes the error text when
        // it is not blank.
        val acs = root.optJSONObject("AcsEvent")
            ?: throw IOException(root.optString("statusString").ifBlank { "No event list in the terminal's answer." })

        val info = acs.optJSONArray("InfoList")
        // When numOfMatches is absent, the InfoList length is used, or 0 when there is no list.
        val numOfMatches = acs.optInt("numOfMatches", info?.length() ?: 0)
        val more = acs.optString("responseStatusStrg").equals("MORE", ignoreCase = true)

        val isoFmt = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX", Locale.US)
        // Every character other than a letter, digit or underscore becomes an underscore, so
        // "dev-1.a" gives "dev_1_a".
        val safeDeviceId = deviceId.replace(Regex("[^A-Za-z0-9_]"), "_")

        val events = mutableListOf<PunchEvent>()
        for (i in 0 until (info?.length() ?: 0)) {
            val item = info?.optJSONObject(i) ?: continue
            // The string employee number wins; the numeric employeeNo is used only when the string
            // is blank and the field exists.
            val empStr = item.optString("employeeNoString").ifBlank {
                if (item.has("employeeNo")) item.optInt("employeeNo").toString() else ""
            }.trim()
            // Skip events without an employee number.
            if (empStr.isEmpty() || empStr == "0") continue

            val timeStr = item.optString("time")
            val timeMs = try {
                // An unparseable or missing time skips the event rather than failing the whole
                // page.
                isoFmt.parse(timeStr)?.time ?: continue
            } catch (e: Exception) {
                continue
            }

            // When serialNo is blank, fall back to employee+time for the uid.
            val serial = item.optString("serialNo").ifBlank { "${empStr}_${timeMs}" }
            // For example, device "dev-1" with serial "123" gives the key "dev_1_123"; with no
            // serial, employee 42 at 1700000000000 ms gives "dev_1_42_1700000000000".
            val safeSerial = serial.replace(Regex("[^A-Za-z0-9_]"), "_")
            // day comes from the terminal's raw time text, so it keeps the terminal's local date,
            // not the JVM's.
            events += PunchEvent(
                key = "${safeDeviceId}_$safeSerial",
                employeeNo = empStr,
                name = item.optString("name"),
                timeMs = timeMs,
                day = timeStr.take(10).replace("-", ""),   // yyyy-MM-dd -> yyyyMMdd
                status = item.optString("attendanceStatus"),
                mode = item.optString("currentVerifyMode"),
            )
        }
        return Triple(events, numOfMatches, more)
    }

    /**
     * Checks the address, user and password by searching the last minute's events, which needs
     * the same sign-in as reading the punches. A failure carries the readable reason.
     */
    fun login(ip: String, port: Int, user: String, password: String): Result<Unit> = runCatching {
        // Searches only the last 60 seconds and discards the events; any thrown exception,
        // including the readable IOExceptions, becomes a failed Result.
        val now = System.currentTimeMillis()
        // A TerminalDevice is built just for this call from the given address and credentials.
        fetchPunches(TerminalDevice("login", "", ip, port, user, password, ""), now - 60_000L, now)
        Unit
    }

    // ---------- Add user ----------------------------------------------------

    /**
     * Creates the user on the terminal with "Record" and falls back to
     * "Modify" (PUT) when the terminal answers with error 400.
     */
    fun addUser(d: TerminalDevice, employeeNo: String, name: String) {
        // The name is cut to 32 characters.
        val body = JSONObject().put(
            "UserInfo",
            JSONObject()
                .put("employeeNo", employeeNo)
                .put("name", name.take(32))
                .put("userType", "normal")
                .put(
                    "Valid",
                    JSONObject()
                        .put("enable", true)
                        .put("beginTime", "2024-01-01T00:00:00")
                        .put("endTime", "2037-12-31T23:59:59")
                )
                .put("doorRight", "1")
                .put("RightPlan", JSONArray().put(JSONObject().put("doorNo", 1).put("planTemplateNo", "1")))
        ).toString()

        // The fallback fires only when the message contains "error 400", which finish produces,
        // for example "The terminal answered with error 400."; the same body is sent to Modify.
        try {
            post(d, "/ISAPI/AccessControl/UserInfo/Record?format=json", body)
        } catch (e: IOException) {
            if (e.message?.contains("error 400") == true) {
                post(d, "/ISAPI/AccessControl/UserInfo/Modify?format=json", body, method = "PUT")
            } else throw e
        }
    }

    // ---------- HTTP + Digest -----------------------------------------------

    private fun post(d: TerminalDevice, path: String, body: String, method: String = "POST"): String {
        // The URL always uses http, with the device's ip and port.
        val url = URL("http://${d.ip}:${d.port}$path")
        // A request that gets no 401 is answered in one round trip; after a 401 the body is sent a
        // second time.
        val first = send(url, body, authorization = null, method = method)
        if (first.first != 401) return finish(first)

        val challenges = first.third
        // Prefer a Digest challenge without SHA-256, since only MD5 is
        // implemented; otherwise take any Digest challenge.
        val wwwAuth = challenges.firstOrNull {
            // Both the "Digest" prefix and the SHA-256 check ignore case.
            it.startsWith("Digest", true) && !it.contains("SHA-256", ignoreCase = true)
        } ?: challenges.firstOrNull { it.startsWith("Digest", true) }
        ?: throw IOException("The terminal wants a sign-in type this app does not know.")

        // url.file is the path with its query, so the digest uri includes "?format=json" exactly
        // as requested.
        val auth = digestHeader(wwwAuth, d.username, d.password, method, url.file)
        return finish(send(url, body, authorization = auth, method = method))
    }

    /**
     * Only 200 counts as success; other 2xx codes fall into the generic error branch.
     */
    private fun finish(r: Triple<Int, String, List<String>>): String = when (r.first) {
        200 -> r.second
        401 -> throw IOException("Wrong user name or password for the terminal.")
        404 -> throw IOException("The terminal does not support this (check the model and firmware).")
        else -> throw IOException("The terminal answered with error ${r.first}.")
    }

    /** Returns (statusCode, body, WWW-Authenticate header values). */
    private fun send(
        url: URL,
        body: String,
        authorization: String?,
        method: String,
    ): Triple<Int, String, List<String>> {
        // Each request uses its own connection, which the finally block disconnects.
        val conn = url.openConnection() as HttpURLConnection
        try {
            conn.requestMethod = method
            conn.connectTimeout = 5000
            conn.readTimeout = 15000
            conn.doOutput = true
            conn.setRequestProperty("Content-Type", "application/json")
            if (authorization != null) conn.setRequestProperty("Authorization", authorization)
            // The body must be written before responseCode is read, because reading the code
            // completes the request.
            conn.outputStream.use { it.write(body.toByteArray(Charsets.UTF_8)) }

            val code = conn.responseCode
            // The header name is matched ignoring case, and all of its values are kept so post can
            // choose among several challenges.
            val auth = conn.headerFields
                .entries
                .firstOrNull { it.key.equals("WWW-Authenticate", ignoreCase = true) }
                ?.value ?: emptyList()
            // Non-2xx bodies come from errorStream, which may be null; the text is then empty.
            val stream = if (code in 200..299) conn.inputStream else conn.errorStream
            val text = stream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() } ?: ""
            return Triple(code, text, auth)
        } catch (e: SocketTimeoutException) {
            throw IOException("The terminal did not answer (check its IP address and that it is switched on).")
        } catch (e: ConnectException) {
            throw IOException("Could not reach the terminal (check its IP address and port).")
        } finally {
            conn.disconnect()
        }
    }

    /**
     * Each byte becomes two lowercase hex digits, giving 32 characters.
     */
    private fun md5Hex(s: String): String =
        MessageDigest.getInstance("MD5").digest(s.toByteArray(Charsets.UTF_8))
            .joinToString("") { "%02x".format(it) }

    /** Pulls a value out of `Digest key="value", key=value,...`. */
    private fun digestHeaderField(header: String, key: String): String? {
        // Group 1 holds a quoted value and group 2 a bare one: `qop="auth,auth-int"` yields
        // "auth,auth-int", and `algorithm=MD5` yields "MD5".
        val re = Regex("$key\\s*=\\s*(?:\"([^\"]*)\"|([^,\\s]+))", RegexOption.IGNORE_CASE)
        val m = re.find(header) ?: return null
        return m.groupValues[1].ifEmpty { m.groupValues[2] }
    }

    /**
     * Builds an `Authorization: Digest ...` value (RFC 2617, MD5). `cnonce`
     * and `nc` are only included when the terminal offered `qop`. `cnonce`
     * is a parameter (default: random).
     */
    internal fun digestHeader(
        challenge: String,
        user: String,
        pass: String,
        method: String,
        uri: String,
        cnonce: String = randomNonce(),
    ): String {
        // A missing realm or nonce becomes an empty string, and the hash is still computed.
        val realm = digestHeaderField(challenge, "realm") ?: ""
        val nonce = digestHeaderField(challenge, "nonce") ?: ""
        val qopRaw = digestHeaderField(challenge, "qop")
        val opaque = digestHeaderField(challenge, "opaque")

        // From a list such as "auth,auth-int", "auth" is chosen; otherwise the first token is
        // used.
        val qop = qopRaw?.split(",")?.map { it.trim() }
            ?.let { tokens -> tokens.firstOrNull { it == "auth" } ?: tokens.firstOrNull() }

        // HA1 hashes user, realm and password; HA2 hashes the method and uri.
        val ha1 = md5Hex("$user:$realm:$pass")
        val ha2 = md5Hex("$method:$uri")
        val response = if (qop != null)
            // nc is fixed at 00000001 because each post uses a fresh challenge for exactly one
            // signed request.
            md5Hex("$ha1:$nonce:00000001:$cnonce:$qop:$ha2")
        else
            md5Hex("$ha1:$nonce:$ha2")

        return buildString {
            // algorithm=MD5 is always stated, since only MD5 hashes are computed.
            append("Digest username=\"$user\", realm=\"$realm\", nonce=\"$nonce\", uri=\"$uri\", algorithm=MD5")
            if (qop != null) append(", qop=$qop, nc=00000001, cnonce=\"$cnonce\"")
            append(", response=\"$response\"")
            if (opaque != null) append(", opaque=\"$opaque\"")
        }
    }

    /**
     * Eight random bytes give a 16-character hex cnonce.
     */
    private fun randomNonce(): String =
        ByteArray(8).also { SecureRandom().nextBytes(it) }.joinToString("") { "%02x".format(it) }
}
