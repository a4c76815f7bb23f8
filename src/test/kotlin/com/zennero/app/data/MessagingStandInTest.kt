package com.zennero.app.data

import android.os.Looper
import java.io.File
import java.io.IOException
import kotlin.concurrent.thread
import kotlin.random.Random
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** TelegramBot and ServerMail against the Telegram Bot API's and the mail relay's stand-ins. */
@RunWith(RobolectricTestRunner::class)
class MessagingStandInTest {
    @get:Rule val tmp = TemporaryFolder()
    private val jpeg = byteArrayOf(0xFF.toByte(), 0xD8.toByte(), 1, 2, 3, 0xFF.toByte(), 0xD9.toByte())
    private val pdf = "%PDF-1.4 day report".toByteArray()

    @Before fun dataFolder() { AppPaths.dataRoot = tmp.root }

    /**
     * Passes only when call throws an IOException whose message contains the text; a normal return
     * fails, and other exception types propagate.
     */
    private fun refused(message: String, call: () -> Unit) {
        try { call(); fail("not refused") } catch (e: IOException) { assertTrue(e.message, e.message!!.contains(message)) }
    }

    @Test
    fun telegramFindsTheChatAndSendsTextPicturesAndFiles() {
        val token = StandIns.cli("tg-bot", "Till Bot")
        // A random nine-digit id, from 100000000 up to but not including 999999999.
        val chat = Random.nextLong(100_000_000, 999_999_999).toString()
        refused("Nothing found yet") { TelegramBot.detectChat(token) }
        StandIns.cli("tg-message", token, chat, "Sam", "/start", "--last-name", "Lee")

        // The bot's display name comes back with its space turned into an underscore.
        assertEquals("Till_Bot", TelegramBot.botName(token))
        // detectChat pairs the chat id with the first and last name joined by one space.
        assertEquals(chat to "Sam Lee", TelegramBot.detectChat(token))
        TelegramBot.sendText(token, chat, "hello")
        TelegramBot.send(token, chat, "Order 7", listOf("cam1.jpg" to jpeg, "cam2.jpg" to jpeg))
        TelegramBot.sendDocument(token, chat, "Day report", "day.pdf", pdf)

        val botDir = File(StandIns.dir, "telegram")
        val sent = JSONObject(File(botDir, token.substringBefore(':') + ".json").readText()).getJSONArray("sent")
        val got = (0 until sent.length()).map { sent.getJSONObject(it) }
        // Four entries: the text, the first picture captioned with the message, the second picture
        // captioned with its own file name, and the document with its caption.
        assertEquals(listOf("hello", "Order 7", "cam2.jpg", "Day report"), got.map { it.optString("text").ifEmpty { it.optString("caption") } })
        assertArrayEquals(jpeg, File(botDir, got[1].getString("file")).readBytes())
        assertArrayEquals(pdf, File(botDir, got[3].getString("file")).readBytes())
        // A chat id the bot never heard from is refused.
        refused("chat not found") { TelegramBot.sendText(token, "123456", "to nobody") }
        refused("does not know this bot token") { TelegramBot.botName(token.dropLast(3) + "abc") }
    }

    /** ServerMail waits for the Firebase token, which comes on the main looper: run it beside the looper. */
    private fun mail(send: () -> Unit): Throwable? {
        // Anything the worker throws is kept and returned, so the caller can assert on it.
        var error: Throwable? = null
        val t = thread { try { send() } catch (e: Throwable) { error = e } }
        // Drains the main looper every 20 ms until the worker ends, so the token callback can run;
        // there is no time limit.
        while (t.isAlive) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(20) }
        return error
    }

    @Test
    fun mailRelayKeepsEachMessageWithItsAttachments() {
        val outbox = File(StandIns.dir, "outbox")
        // Names already in the outbox are remembered so only this test's messages are checked.
        val before = outbox.list()?.toSet() ?: emptySet()
        assertEquals(null, mail { ServerMail.send("owner@shop.om", "pc", listOf("boss@shop.om"), "Order 7", "Pictures", listOf("cam1.jpg" to jpeg)) })
        assertEquals(null, mail { ServerMail.sendDocuments("owner@shop.om", "pc", listOf("boss@shop.om", "acc@shop.om"), "Day", "Report", listOf("day.pdf" to pdf)) })
        // Sorting by name must put the first send first; the index checks below depend on that.
        val kept = outbox.listFiles()!!.filter { it.name !in before }.sortedBy { it.name }
        assertEquals(2, kept.size)
        assertArrayEquals(jpeg, File(kept[0], "cam1.jpg").readBytes())
        assertArrayEquals(pdf, File(kept[1], "day.pdf").readBytes())
        val eml = File(kept[1], "message.eml").readText()
        // Several recipients end up in one To header, joined by a comma and a space.
        assertTrue(eml, eml.contains("To: boss@shop.om, acc@shop.om") && eml.contains("Subject: Day"))
        // A recipient with no address form makes send throw; mail returns that exception instead
        // of raising it.
        val e = mail { ServerMail.send("owner@shop.om", "pc", listOf("boss"), "x", "y", emptyList()) }
        assertTrue("$e", e is IOException && e.message!!.contains("Not an e-mail address"))
    }
}
