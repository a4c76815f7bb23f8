package com.zennero.app.data

import java.io.File
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Locale
import kotlin.random.Random
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** ZkTecoClient and HikvisionClient against the attendance terminals' stand-ins (127.0.0.1:4370, :80). */
@RunWith(RobolectricTestRunner::class)
class TerminalStandInTest {
    private val no = Random.nextInt(1000, 65000)
    // Whole seconds, an hour ago: the terminals keep times to the second.
    private val at = (System.currentTimeMillis() / 1000 - 3600) * 1000

    /**
     * The time is formatted in the JVM's default time zone, with no zone in the text.
     */
    private fun punch(terminal: String, id: Int, time: Long, vararg extra: String) =
        StandIns.cli("punch", terminal, id.toString(), "--time",
            SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US).format(time), *extra)

    /**
     * Passes only when call throws an IOException whose message contains the text.
     */
    private fun assertRefused(message: String, call: () -> Unit) {
        try { call(); fail("not refused") } catch (e: IOException) { assertTrue(e.message, e.message!!.contains(message)) }
    }

    @Test
    fun zkTecoTakesTheUserAndGivesItsPunchesOnce() {
        val key = StandIns.config.getJSONObject("zkteco").getInt("commKey").toString()
        // A nanoTime-based id makes a fresh device each run; the comm key is passed as the
        // password, which the refusal check alters.
        val d = TerminalDevice("zk${System.nanoTime()}", "Door", "127.0.0.1", 4370, "", key, "b1", TerminalClients.ZKTECO)
        ZkTecoClient.addUser(d, no.toString(), "Müller Ahmed")
        // Status 1 and mode 1 are expected back as checkOut and fingerprint.
        punch("zkteco", no, at, "--status", "1", "--mode", "1")

        // A window one second either side of the punch.
        val got = ZkTecoClient.fetchPunches(d, at - 1000, at + 1000).filter { it.employeeNo == no.toString() }
        assertEquals(listOf(Triple(at, "checkOut", "fingerprint")), got.map { Triple(it.timeMs, it.status, it.mode) })
        // The log is read again only when the terminal's record count changed.
        assertEquals(emptyList<PunchEvent>(), ZkTecoClient.fetchPunches(d, at - 1000, at + 1000))
        // Status 0 with mode 15 is expected back as checkIn.
        punch("zkteco", no, at + 60_000, "--status", "0", "--mode", "15")
        // Starting the window a second after the first punch leaves it out.
        assertEquals(listOf(at + 60_000 to "checkIn"),
            ZkTecoClient.fetchPunches(d, at + 1000, at + 61_000).filter { it.employeeNo == no.toString() }.map { it.timeMs to it.status })

        val users = JSONObject(File(StandIns.dir, "terminals/zkteco.json").readText()).getJSONObject("users")
        assertEquals("Müller Ahmed", users.getJSONObject(no.toString()).getString("name"))
        // The key plus one is a key the terminal does not accept.
        assertRefused("Comm Key") { ZkTecoClient.fetchPunches(d.copy(password = (key.toInt() + 1).toString()), 0, at) }
    }

    @Test
    fun hikvisionTakesTheUserThenItsChangeAndGivesItsPunches() {
        val cfg = StandIns.config.getJSONObject("hikvision")
        // No client type is passed here, unlike the ZKTeco device; the credentials come from
        // config.
        val d = TerminalDevice("hk1", "Gate", "127.0.0.1", 80, cfg.getString("user"), cfg.getString("password"), "b1")
        HikvisionClient.addUser(d, no.toString(), "Sara")
        HikvisionClient.addUser(d, no.toString(), "Sara Ali")   // already there: Record is refused, Modify takes it
        punch("hikvision", no, at, "--status", "breakOut", "--mode", "face")

        // single() requires exactly one punch for this number, and it carries the changed name.
        val got = HikvisionClient.fetchPunches(d, at - 1000, at + 1000).single { it.employeeNo == no.toString() }
        assertEquals(listOf<Any>(at, "Sara Ali", "breakOut", "face"), listOf(got.timeMs, got.name, got.status, got.mode))
        assertRefused("Wrong user name or password") { HikvisionClient.fetchPunches(d.copy(password = "nope"), 0, at) }
    }
}
