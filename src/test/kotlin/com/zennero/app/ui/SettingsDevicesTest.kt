/*
 * Drives the IP Cameras settings section through the real MainActivity under Robolectric at a
 * large landscape size, and checks both the screen text and what is written to disk. Each test
 * signs in through openSection or openCameras, types into fields found by label and presses
 * buttons by their text. For network work it polls with waitFor, which idles the main looper
 * between short sleeps so that background replies reach the UI. Results are then read back from
 * CameraSettingsStore, TerminalSettingsStore and files under StandIns.dir or AppPaths. They are
 * compared with values taken from StandIns.config, so the expected credentials are not written out
 * twice.
 */
package com.zennero.app.ui

import android.os.Looper
import androidx.compose.ui.test.hasAnyDescendant
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToIndex
import androidx.compose.ui.test.performTextReplacement
import com.zennero.app.MainActivity
import com.zennero.app.data.AppPaths
import com.zennero.app.data.CameraConfig
import com.zennero.app.data.CameraSettingsStore
import com.zennero.app.data.IpCamera
import com.zennero.app.data.StandIns
import com.zennero.app.data.TerminalClients
import com.zennero.app.data.TerminalSettingsStore
import com.zennero.app.ui.screens.SettingsCategoryTab
import java.io.File
import kotlin.random.Random
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** Settings > IP Cameras: the password gate, cameras, their pictures by e-mail and Telegram, attendance terminals. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1280dp-h800dp-xlarge-land")
class SettingsDevicesTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    /**
     * The two bytes that every JPEG file starts with; picture checks compare only these, so any
     * JPEG passes but an empty or non-JPEG file fails.
     */
    private val jpegStart = byteArrayOf(0xFF.toByte(), 0xD8.toByte())
    /**
     * Counts the matching nodes at this moment, without waiting; with substring true, a node
     * matches when its text contains the given text anywhere.
     */
    private fun count(text: String, substring: Boolean = false) = rule.onAllNodesWithText(text, substring = substring).fetchSemanticsNodes().size
    private fun field(label: String) = rule.onAllNodes(hasSetTextAction() and hasText(label))
    /**
     * Always takes the last field with that label, so after "+ Add terminal" the newest card's
     * field gets the text and not an earlier card's field with the same label;
     * performTextReplacement replaces the whole value rather than appending to it.
     */
    private fun type(label: String, value: String) = field(label).onLast().performScrollTo().performTextReplacement(value)
    private fun click(text: String) = SettingsUi.click(rule, text)

    /** Lets background work (scans, cameras, mail, Telegram, terminals) finish while the main looper runs. */
    private fun waitFor(text: String, substring: Boolean = false, times: Int = 1) {
        // Up to 1200 rounds of a looper idle plus a 50 ms sleep, about a minute in all; it returns
        // as soon as at least times matching nodes exist, so the check also runs once before the
        // first idle.
        repeat(1200) {
            if (count(text, substring) >= times) return
            // Idling the main looper delivers results that background threads have posted back;
            // without it the awaited text would never be composed.
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(50)
        }
        throw AssertionError("timed out waiting for \"$text\"")
    }

    /** Signs in and opens the IP Cameras section (its chip lies past the chip row's right edge). */
    private fun openSection() {
        SettingsUi.open(rule)
        // The chip row is found as the scrollable node holding the "Restaurant Profile" chip, then
        // scrolled by the CAMERAS tab's ordinal so that the "IP Cameras" chip is composed and can
        // be clicked.
        rule.onNode(hasScrollToIndexAction() and hasAnyDescendant(hasText("Restaurant Profile"))).performScrollToIndex(SettingsCategoryTab.CAMERAS.ordinal)
        click("IP Cameras")
    }

    /** Signs in, opens IP Cameras and unlocks it with the store's admin password (set in the wizard). */
    private fun openCameras(tab: String? = null) {
        openSection()
        // The gate must be unlocked before any tab can be chosen, hence this order.
        type("Password", "secret1")
        click("Unlock")
        // tab is a tab label such as "✈️ Telegram"; null leaves the section on whichever tab it
        // opens with.
        if (tab != null) click(tab)
    }

    /**
     * A getter, so each use reads StandIns.config again; its user and password are the values the
     * camera tests expect the app to keep unchanged.
     */
    private val cam get() = StandIns.config.getJSONObject("camera")

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun gateRefusesAWrongPasswordThenCameraIsAddedTestedAndSaved() {
        openSection()
        // The master PIN's hash matches no PIN: a guess is refused like any wrong password.
        type("Password", "1234")
        click("Unlock")
        // Exactly one error line is shown and the save button is still absent, so the wrong
        // password left the gate closed.
        assertEquals(1, count("Wrong admin password."))
        assertEquals(0, count("Save camera settings"))
        // Also asks the view model directly, so the refusal does not rest only on the message
        // shown.
        assertFalse(AppHarness.viewModel(rule).checkMasterPin("1234"))
        type("Password", "secret1")
        click("Unlock")

        // The scan stays on this machine's loopback-only network: nothing is found, the camera is added by hand.
        click("🔎 Search")
        waitFor("No camera found", substring = true)
        click("+ Add camera")
        type("IP address", "127.0.0.1")
        type("User", cam.getString("user"))
        type("Password", cam.getString("password"))
        click("Test")
        // The Test button fetches a picture before anything is saved; the test_<id>.jpg file read
        // below comes from this step.
        waitFor("✅ Camera 1: picture received", substring = true)
        AppHarness.screenshot(rule, "settings-cameras.png")
        // Turning this switch on is what makes the saved config enabled, which cfg.enabled checks
        // below.
        SettingsUi.switchOf(rule, "📷 Photos from the cameras").performScrollTo().performClick()
        click("Save camera settings")

        val cfg = CameraSettingsStore.load()
        assertTrue(cfg.enabled)
        // single fails if the scan or the add left zero cameras, or more than one.
        val saved = cfg.cameras.single()
        // The name, brand "hikvision" and port 80 were never typed, so this also checks the
        // defaults that a hand-added camera gets.
        assertEquals(listOf("Camera 1", "hikvision", "127.0.0.1", 80, cam.getString("user"), cam.getString("password")),
            listOf(saved.name, saved.brand, saved.ip, saved.port, saved.user, saved.password))
        // The Test press stored its picture as test_<camera id>.jpg in the order-photos data
        // folder.
        val picture = File(AppPaths.dataDir("order-photos"), "test_${saved.id}.jpg").readBytes()
        assertArrayEquals(jpegStart, picture.copyOf(2))
    }

    /** A camera at the camera stand-in, saved as Connect or Save would keep it. */
    private fun savedCamera() = CameraSettingsStore.save(CameraConfig(true,
        listOf(IpCamera("cam_till", "Till", ip = "127.0.0.1", user = cam.getString("user"), password = cam.getString("password")))))

    @Test
    fun testEmailCarriesTheCameraPicture() {
        // The camera is stored before the section opens, so the e-mail test finds one camera with
        // a picture to attach.
        savedCamera()
        openCameras("✉️ Send Message")
        type("QUESTION: e-mail to this address", "boss@shop.om")
        val outbox = File(StandIns.dir, "outbox")
        // Folder names already in the outbox before sending; the sent mail is the only new one,
        // and single fails if sending left none or more than one.
        val before = outbox.list()?.toSet() ?: emptySet()
        click("Send test e-mail")
        // The expected line includes "(1 picture attached)", matching the single saved camera.
        waitFor("✅ Test e-mail sent to boss@shop.om (1 picture attached).")
        val sent = outbox.listFiles()!!.single { it.name !in before }
        val eml = File(sent, "message.eml").readText()
        assertTrue(eml, eml.contains("To: boss@shop.om") && eml.contains("Subject: RPOS test e-mail"))
        // The attachment is named after the camera's name "Till", not its id "cam_till".
        assertArrayEquals(jpegStart, File(sent, "test_Till.jpg").readBytes().copyOf(2))
        click("Save camera settings")
        // The test sends before it saves, so sending works from the typed address, and only the
        // save writes that address to the store.
        assertEquals("boss@shop.om", CameraSettingsStore.load().mail.to)
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun telegramChatIsFoundTestedAndSaved() {
        // StandIns.cli returns the new bot's token; the part before ':' names the file where the
        // bot's sent messages are kept, which is read further down.
        val token = StandIns.cli("tg-bot", "Shop Cam Bot")
        // A random nine-digit chat id from 100,000,000 to 999,999,998, so a match cannot come from
        // an earlier run's messages.
        val chat = Random.nextLong(100_000_000, 999_999_999).toString()
        // The "/start" from Boss in that chat must exist before "Find my Telegram ID" is pressed,
        // since the lookup reports that sender.
        StandIns.cli("tg-message", token, chat, "Boss", "/start")
        openCameras("✈️ Telegram")
        type("Bot token", token)
        click("Find my Telegram ID")
        waitFor("✅ Found Boss (ID $chat). Press Save camera settings.")
        AppHarness.screenshot(rule, "settings-telegram.png")
        // The bot name "Shop Cam Bot" is shown as @Shop_Cam_Bot, with its spaces turned into
        // underscores.
        assertEquals(1, count("🤖 Bot: @Shop_Cam_Bot"))
        click("Send test")
        waitFor("✅ Test message sent to Telegram.")
        val bot = JSONObject(File(StandIns.dir, "telegram/${token.substringBefore(':')}.json").readText()).getJSONArray("sent")
        // Only the last entry of the "sent" array is checked: the message caused by the Send test
        // button.
        val last = bot.getJSONObject(bot.length() - 1)
        // get("id").toString() makes the id compare as text, whatever number type the JSON holds.
        assertEquals(chat, last.getJSONObject("chat").get("id").toString())
        assertEquals("✅ RPOS test message. Order pictures from your shop will arrive here.", last.getString("text"))
        click("Save camera settings")
        val mail = CameraSettingsStore.load().mail
        // Token and chat id are compared as one pair, so a failure shows both values together.
        assertEquals(token to chat, mail.botToken to mail.chatId)
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun terminalsAreFoundAddedTestedAndSavedAndTheirPunchesRead() {
        openCameras("🖐 Fingerprint")
        // Loopback only: the search finds nothing, so both terminals are added by hand.
        click("🔍 Search")
        waitFor("Nothing found", substring = true)
        val conf = StandIns.config
        click("+ Add terminal")
        type("Terminal network address", "127.0.0.1")
        type("Password", conf.getJSONObject("hikvision").getString("password"))
        click("Test")
        waitFor("✅ Connected successfully.")
        click("+ Add terminal")
        // The brand option of the second card is the last such node; choosing it switches that
        // card to port 4370 and a Comm Key field.
        rule.onAllNodesWithText("ZKTeco / eSSL / other (port 4370)").onLast().performScrollTo().performClick()
        type("Terminal network address", "127.0.0.1")
        type("Device password (Comm Key)", conf.getJSONObject("zkteco").get("commKey").toString())
        // onLast presses the second card's Test, because the first card has a Test button too.
        rule.onAllNodesWithText("Test").onLast().performScrollTo().performClick()
        // times = 2 waits until at least two nodes contain this text, rather than one.
        waitFor("✅ Connection ·", substring = true, times = 2)
        click("Save")
        assertEquals(1, count("✅ Saved. This PC reads the terminals every minute."))
        AppHarness.screenshot(rule, "settings-terminals.png")

        val saved = TerminalSettingsStore.load()
        // The list keeps the order in which the cards were added; each port is its brand's
        // default, 80 and then 4370.
        assertEquals(listOf("hikvision" to 80, "zkteco" to 4370), saved.map { it.type to it.port })
        // status(...) must be non-null, and its first value true, for the first terminal after its
        // successful test.
        assertTrue(TerminalSettingsStore.status(saved[0].id)!!.first)
        // A person on each terminal punches; the PC reads them with the saved settings, as its minute pull does.
        val no = Random.nextInt(1000, 65000).toString()
        for (d in saved) {
            // The user must exist on the terminal before a punch for that number is made.
            TerminalClients.addUser(d, no, "Sam")
            StandIns.cli("punch", d.type, no)
            // Reads punches from one hour before now to one minute after it; exactly one must
            // carry the number, and the assert message names the terminal type.
            val punches = TerminalClients.fetchPunches(d, System.currentTimeMillis() - 3_600_000L, System.currentTimeMillis() + 60_000L)
            assertEquals(d.type, 1, punches.count { it.employeeNo == no })
        }
    }

    @Test
    fun terminalTestRefusesWrongSignInAndKeepsTheStore() {
        openCameras("🖐 Fingerprint")
        click("+ Add terminal")
        type("Terminal network address", "127.0.0.1")
        type("Password", "wrong")
        click("Test")
        // The Hikvision sign-in is refused, and nothing is written to the terminal store.
        waitFor("❌ Wrong user name or password for the terminal.")
        assertTrue(TerminalSettingsStore.load().isEmpty())
        // The same card is switched to ZKTeco, so the address already typed stays and only the
        // Comm Key changes.
        rule.onAllNodesWithText("ZKTeco / eSSL / other (port 4370)").onLast().performScrollTo().performClick()
        type("Device password (Comm Key)", "9")
        click("Test")
        waitFor("❌ Wrong Comm Key", substring = true)
        assertTrue(TerminalSettingsStore.load().isEmpty())
    }
}
