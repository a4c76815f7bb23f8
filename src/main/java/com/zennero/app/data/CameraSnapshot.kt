/*
 * Downloads one still picture from a camera over HTTP and returns its bytes, or throws an
 * IOException with a message meant for the user. fetch builds the URL and sends a first request
 * without credentials. On a 401 it picks a scheme from the WWW-Authenticate values and sends one
 * more request with an Authorization header. get sends each request, turns timeouts and network
 * errors into readable messages and disconnects in every case. The reply must be a 200 whose body
 * starts with the JPEG marker.
 */
package com.zennero.app.data

import java.io.IOException
import java.net.HttpURLConnection
import java.net.SocketTimeoutException
import java.net.URL

/**
 * Fetches a JPEG snapshot from a camera. Handles camera password logins:
 * HTTP Digest (a non-SHA-256 challenge is preferred, SHA-256 is the fallback)
 * and plain Basic.
 */
object CameraSnapshot {

    fun fetch(cam: IpCamera): ByteArray {
        // Every brand except "url" needs an IP. For "url", a missing address is caught by the
        // blank check after the address is built.
        if (cam.brand != "url" && cam.ip.isBlank())
            throw IOException("Enter the camera's IP address.")
        var raw = if (cam.brand == "ezviz") EzvizOnvif.snapshotUrl(cam) else cam.snapshotUrl
        if (raw.isBlank()) throw IOException("Enter the camera's IP address.")

        val url = try {
            URL(if (raw.startsWith("http", true)) raw else "http://$raw")
        } catch (e: Exception) {
            throw IOException("This address is not valid.")
        }

        var resp = get(url, null)
        if (resp.code == 401) {
            val challenges = resp.challenges
            // Digest challenges that name SHA-256 come last, and one of them is used only if there
            // is no other Digest challenge.
            val digest = challenges.firstOrNull {
                it.startsWith("Digest", true) && !it.contains("SHA-256", true)
            } ?: challenges.firstOrNull { it.startsWith("Digest", true) }
            val authorization = when {
                digest != null ->
                    HikvisionClient.digestHeader(digest, cam.user, cam.password, "GET", url.file)
                challenges.any { it.startsWith("Basic", true) } -> {
                    val b = (cam.user + ":" + cam.password).toByteArray()
                    "Basic " + B64.encode(b)
                }
                else -> throw IOException("The camera wants a sign-in type this app does not know.")
            }
            // Only one retry is made, and a second 401 is reported below as a wrong login.
            resp = get(url, authorization)
        }
        if (resp.code == 401) throw IOException("Wrong user name or password for the camera.")
        if (resp.code != 200) throw IOException("The camera answered with error ${resp.code}.")
        // A JPEG starts with the bytes FF D8.
        if (resp.body.size < 4 || resp.body[0] != 0xFF.toByte() || resp.body[1] != 0xD8.toByte())
            throw IOException("The camera did not send a picture (check the snapshot address).")
        return resp.body
    }

    private class Reply(val code: Int, val body: ByteArray, val challenges: List<String>)

    private fun get(url: URL, auth: String?): Reply {
        val conn = (url.openConnection() as HttpURLConnection)
        try {
            conn.connectTimeout = 4_000
            conn.readTimeout = 7_000
            if (auth != null) conn.setRequestProperty("Authorization", auth)
            val code = conn.responseCode
            // Header names are matched without regard to case. All values of the header are kept,
            // one per challenge.
            val challenges = conn.headerFields.entries
                .firstOrNull { it.key.equals("WWW-Authenticate", true) }?.value ?: emptyList()
            // Error replies are read from errorStream, which can be null, and that gives an empty
            // body.
            val stream = if (code in 200..299) conn.inputStream else conn.errorStream
            val body = stream?.use { it.readBytes() } ?: ByteArray(0)
            return Reply(code, body, challenges)
        } catch (e: SocketTimeoutException) {
            throw IOException("The camera did not answer (check its IP address and that it is switched on).")
        } catch (e: IOException) {
            throw IOException("Cannot reach the camera (${e.message ?: "no answer"}). Check the IP address and that this device is on the camera's network.")
        } finally {
            conn.disconnect()
        }
    }
}
