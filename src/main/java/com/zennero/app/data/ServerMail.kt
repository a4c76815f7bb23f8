package com.zennero.app.data

import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.net.UnknownHostException
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import org.json.JSONArray
import org.json.JSONObject

/**
 * Sends an e-mail with text and pictures to the server in a single JSON POST.
 *
 * Calls block on the network and on the token lookup, so run them off the main thread.
 */
object ServerMail {

    /**
     * Posts one message. Throws [IOException] with something a person can
     * read when there is no token, no connection, or the server does not
     * take it, so the caller can show that rather than a stack trace.
     */
    fun send(
        email: String,
        device: String,
        to: List<String>,
        subject: String,
        text: String,
        pictures: List<Pair<String, ByteArray>>,
    ) = postMessage("order-photo.php", "images", email, device, to, subject, text, pictures)

    /**
     * Posts one message with files attached (a PDF report, a text file), in
     * the same way as [send]. Throws [IOException] with a readable reason.
     */
    fun sendDocuments(
        email: String,
        device: String,
        to: List<String>,
        subject: String,
        text: String,
        files: List<Pair<String, ByteArray>>,
    ) = postMessage("send-files.php", "files", email, device, to, subject, text, files)

    private fun postMessage(
        page: String,
        field: String,
        email: String,
        device: String,
        to: List<String>,
        subject: String,
        text: String,
        pictures: List<Pair<String, ByteArray>>,
    ) {
        val token = tokenOrNull()
            ?: throw IOException("This device is not signed in to the cloud yet. Check the internet and try again.")

        val imgArr = JSONArray()
        for ((name, bytes) in pictures) {
            // Each picture is sent inline as Base64 text, so the whole body is built in memory
            // first.
            imgArr.put(JSONObject().put("name", name).put("data", B64.encode(bytes)))
        }

        val payload = JSONObject()
            .put("store", email.trim().replace(".", "_"))
            .put("token", token)
            .put("device", device)
            .put("to", JSONArray(to))
            .put("subject", subject)
            .put("text", text)
            .put(field, imgArr)

        post(page, payload)
    }

    private fun post(page: String, body: JSONObject): JSONObject {
        val conn = (URL("https://pos-server.example/rpos-api/" + page).openConnection() as HttpURLConnection)
        conn.requestMethod = "POST"
        conn.connectTimeout = 10_000
        conn.readTimeout = 60_000
        conn.doOutput = true
        conn.setRequestProperty("Content-Type", "application/json; charset=utf-8")
        try {
            conn.outputStream.use { it.write(body.toString().toByteArray()) }

            val code = conn.responseCode
            // Non-2xx answers put their body on the error stream, which may be null, leaving raw
            // null.
            val stream = if (code in 200..299) conn.inputStream else conn.errorStream
            val raw = stream?.bufferedReader()?.use { it.readText() }

            // An empty or non-JSON body gives null instead of throwing, so it gets the generic
            // message below.
            val json = runCatching { JSONObject(raw ?: "") }.getOrNull()

            // Success needs status exactly 200 and "ok": true; otherwise the server's "error"
            // text, or the code, is thrown.
            if (code != 200 || json == null || !json.optBoolean("ok")) {
                val reason = json?.optString("error")?.takeIf { it.isNotBlank() }
                    ?: "The server answered with error $code."
                throw IOException(reason)
            }
            return json
        } catch (e: UnknownHostException) {
            throw IOException("No internet connection.")
        } finally {
            conn.disconnect()
        }
    }

    /** Waits up to 20 seconds for the backup token; null if none arrived. */
    private fun tokenOrNull(): String? {
        val latch = CountDownLatch(1)
        var token: String? = null
        FirebaseManager.backupToken { t -> token = t; latch.countDown() }
        // A timeout is not an error here, so token just stays null.
        latch.await(20, TimeUnit.SECONDS)
        return token
    }
}
