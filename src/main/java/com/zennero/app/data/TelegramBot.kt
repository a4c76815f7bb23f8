package com.zennero.app.data

import java.io.IOException
import java.io.OutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.net.UnknownHostException
import org.json.JSONArray
import org.json.JSONObject

/**
 * Sends a report to one Telegram chat through the Telegram Bot API, using the
 * bot token and chat id the owner typed in.
 *
 * Pictures are sent one at a time, each as its own message.
 */
object TelegramBot {

    // "1234567890:AA..." — a bot id, a colon, then at least twenty more characters.
    private val tokenShape = Regex("""\d{5,}:\S{20,}""")
    // The chat is either a number or an @name.
    private val chatShape = Regex("""-?\d{3,}|@[A-Za-z0-9_]{4,}""")

    // Drops whitespace, quotes and backticks pasted along with the token, and a
    // leading "bot" prefix, none of which belong to the token itself.
    private fun clean(token: String): String =
        token.filterNot { it.isWhitespace() || it == '"' || it == '`' }
            .removePrefix("bot")

    fun validToken(token: String): Boolean = tokenShape.matches(clean(token))

    private fun call(
        token: String,
        method: String,
        fields: Map<String, String> = emptyMap(),
        file: Pair<String, ByteArray>? = null,
        fileField: String = "photo",
        fileType: String = "image/jpeg",
    ): JSONObject {
        // The token goes into the URL path, so it is checked before any connection is opened.
        if (!validToken(token)) {
            throw IOException("The bot token is not valid. Copy it again from @BotFather.")
        }
        val connection = (URL("https://api.telegram.org/bot${clean(token)}/$method").openConnection() as HttpURLConnection)
        connection.requestMethod = "POST"
        // Connecting gives up after 10 s, while the answer may take up to 40 s to arrive.
        connection.connectTimeout = 10_000
        connection.readTimeout = 40_000
        connection.doOutput = true
        try {
            val boundary = "rpos" + System.currentTimeMillis()
            connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=$boundary")
            connection.outputStream.use { out ->
                for ((name, value) in fields) {
                    out.writeUtf8("--$boundary\r\nContent-Disposition: form-data; name=\"$name\"\r\n\r\n$value\r\n")
                }
                if (file != null) {
                    val (fileName, bytes) = file
                    // Quotes are removed so the file name cannot end the quoted header value
                    // early.
                    out.writeUtf8("--$boundary\r\nContent-Disposition: form-data; name=\"$fileField\"; filename=\"${fileName.replace("\"", "")}\"\r\nContent-Type: $fileType\r\n\r\n")
                    out.write(bytes)
                    out.writeUtf8("\r\n")
                }
                // The closing boundary ends with "--"; without it the form is incomplete.
                out.writeUtf8("--$boundary--\r\n")
            }

            // Reading the status sends the request. Error bodies come from errorStream, which can
            // be null; that leaves the answer null.
            val status = connection.responseCode
            val stream = if (status in 200..299) connection.inputStream else connection.errorStream
            val answer = stream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() }
            // An empty or non-JSON body becomes null and counts as a failure, the same as "ok":
            // false.
            val payload = runCatching { JSONObject(answer ?: "") }.getOrNull()
            if (payload == null || !payload.optBoolean("ok")) {
                // Telegram's own description is shown when it gives one.
                val telegramSays = payload?.optString("description")?.takeIf { it.isNotBlank() }
                throw IOException(
                    when (status) {
                        // These statuses always get this message, even if Telegram sent its own
                        // description.
                        401, 404 -> "Telegram does not know this bot token. Check it."
                        400, 403 -> telegramSays ?: "Telegram refused the message."
                        else -> telegramSays ?: "Telegram answered with error $status."
                    },
                )
            }
            return payload
        } catch (e: UnknownHostException) {
            throw IOException("No internet connection.")
        } finally {
            // Runs after the return too, so the connection is closed on success and on every
            // error.
            connection.disconnect()
        }
    }

    private fun OutputStream.writeUtf8(text: String) = write(text.toByteArray(Charsets.UTF_8))

    /** Asks Telegram for the username of the bot this token belongs to. */
    fun botName(token: String): String {
        val bot = call(token, "getMe").optJSONObject("result")
        return bot?.optString("username").orEmpty()
    }

    /**
     * Finds the chat id by reading what was sent to the bot: the owner sends a
     * message to their own bot, and this looks at the last private conversation.
     */
    fun detectChat(token: String): Pair<String, String> {
        // At most 20 updates, and a timeout of 0 answers at once instead of waiting for new
        // messages.
        val updates = call(token, "getUpdates", mapOf("limit" to "20", "timeout" to "0"))
        val results = updates.optJSONArray("result") ?: JSONArray()
        // Newest first.
        for (i in results.length() - 1 downTo 0) {
            val chat = results.optJSONObject(i)?.optJSONObject("message")?.optJSONObject("chat") ?: continue
            if (chat.optString("type") != "private") continue
            val name = listOf(chat.optString("first_name"), chat.optString("last_name"))
                .filter { it.isNotBlank() }.joinToString(" ")
                .ifBlank { chat.optString("username") }
                .ifBlank { "Telegram" }
            // optLong gives 0 when the chat has no id.
            return chat.optLong("id").toString() to name
        }
        throw IOException("Nothing found yet. Open your bot in Telegram, press Start (or send any message), then try again.")
    }

    /** One text message, cut to 4000 characters. */
    fun sendText(token: String, chatId: String, text: String) {
        checkChat(token, chatId)
        call(token, "sendMessage", mapOf("chat_id" to chatId.trim(), "text" to text.take(4000)))
    }

    /**
     * The whole report: the text of it, and its pictures, one message each. The
     * text rides as the caption of the first picture.
     */
    fun send(token: String, chatId: String, text: String, pictures: List<Pair<String, ByteArray>>) {
        checkChat(token, chatId)
        if (pictures.isEmpty()) {
            sendText(token, chatId, text)
            return
        }
        // One request per picture. If one fails, the rest are not sent, and the earlier ones have
        // already been delivered.
        pictures.forEachIndexed { index, (name, jpeg) ->
            call(
                token, "sendPhoto",
                mapOf("chat_id" to chatId.trim(), "caption" to (if (index == 0) text else name).take(1000)),
                name to jpeg,
            )
        }
    }

    /** One file (a PDF report) as a document message, with the caption cut to 1000 characters. */
    fun sendDocument(token: String, chatId: String, caption: String, fileName: String, bytes: ByteArray) {
        checkChat(token, chatId)
        call(
            token, "sendDocument",
            mapOf("chat_id" to chatId.trim(), "caption" to caption.take(1000)),
            fileName to bytes, "document", "application/octet-stream",
        )
    }

    private fun checkChat(token: String, chatId: String) {
        if (!chatShape.matches(chatId.trim())) {
            throw IOException("The Telegram ID is not valid. It is a number like 123456789.")
        }
        // The bot's own id is the part of the token before the colon.
        if (chatId.trim() == clean(token).substringBefore(':')) {
            throw IOException("That ID belongs to the bot itself. Open the bot in Telegram, press Start, then press Find my Telegram ID.")
        }
    }
}
