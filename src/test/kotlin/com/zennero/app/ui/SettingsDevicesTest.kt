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

    private val jpegStart = byteArrayOf(0xFF.toByte(), 0xD8.toByte())
    private fun count(text: String, substring: Boolean = false) = rule.onAllNodesWithText(text, substring = substring).fetchSemanticsNodes().size
    private fun field(label: String) = rule.onAllNodes(hasSetTextAction() and hasText(label))
    private fun type(label: String, value: String) = field(label).onLast().performScrollTo().performTextReplacement(value)
    private fun click(text: String) = SettingsUi.click(rule, text)

    /** Lets background work (scans, cameras, mail, Telegram, terminals) finish while the main looper runs. */
    private fun waitFor(text: String, substring: Boolean = false) {
        repeat(1200) {
            if (count(text, substring) > 0) return
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(50)
        }
        throw AssertionError("timed out waiting for \"$text\"")
    }

    /** Signs in and opens the IP Cameras section (its chip lies past the chip row's right edge). */
    private fun openSection() {
        SettingsUi.open(rule)
        rule.onNode(hasScrollToIndexAction() and hasAnyDescendant(hasText("Restaurant Profile"))).performScrollToIndex(SettingsCategoryTab.CAMERAS.ordinal)
        click("IP Cameras")
    }

    /** Signs in, opens IP Cameras and unlocks it with the store's admin password (set in the wizard). */
    private fun openCameras(tab: String? = null) {
        openSection()
        type("Password", "secret1")
        click("Unlock")
        if (tab != null) click(tab)
    }

    private val cam get() = StandIns.config.getJSONObject("camera")

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun gateRefusesAWrongPasswordThenCameraIsAddedTestedAndSaved() {
        openSection()
        // The master PIN's hash matches no PIN: a guess is refused like any wrong password.
        type("Password", "1234")
        click("Unlock")
        assertEquals(1, count("Wrong admin password."))
        assertEquals(0, count("Save camera settings"))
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
        waitFor("✅ Camera 1: picture received", substring = true)
        AppHarness.screenshot(rule, "settings-cameras.png")
        SettingsUi.switchOf(rule, "📷 Photos from the cameras").performScrollTo().performClick()
        click("Save camera settings")

        val cfg = CameraSettingsStore.load()
        assertTrue(cfg.enabled)
        val saved = cfg.cameras.single()
        assertEquals(listOf("Camera 1", "hikvision", "127.0.0.1", 80, cam.getString("user"), cam.getString("password")),
            listOf(saved.name, saved.brand, saved.ip, saved.port, saved.user, saved.password))
        val picture = File(AppPaths.dataDir("order-photos"), "test_${saved.id}.jpg").readBytes()
        assertArrayEquals(jpegStart, picture.copyOf(2))
    }
}
