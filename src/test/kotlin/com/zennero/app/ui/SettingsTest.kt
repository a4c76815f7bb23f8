/*
 * SettingsUi gathers the steps the settings tests share: signing in and opening a section, finding
 * fields and switches, clicking with scroll and snackbar handling, waiting while the main looper
 * runs, answering the file picker and reading the saved config. SettingsTest then uses these on
 * the Restaurant section. It checks each change both on the screen and in LocalStore's config map,
 * and for some options also on the dashboard that the option affects.
 */
package com.zennero.app.ui

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Looper
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import com.zennero.app.MainActivity
import com.zennero.app.data.LocalStore
import com.zennero.app.data.PlatformHooks
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** The settings screen as the owner uses it: a section chip, then that section's controls. */
object SettingsUi {
    /** Signs in, opens the Settings tab and, when given, the section with the chip [section]. */
    fun open(rule: AppRule, section: String? = null) {
        AppHarness.signedIn(rule)
        rule.onAllNodesWithText("Settings").onFirst().performClick()
        AppHarness.idle(rule)
        // The section chip must already be on screen, because no scrolling is done here;
        // SettingsDevicesTest scrolls the chip row itself before clicking.
        if (section != null) {
            rule.onNodeWithText(section).performClick()
            AppHarness.idle(rule)
        }
    }

    /**
     * Matches an editable node that shows the label; it fails if more than one node matches.
     */
    fun field(rule: AppRule, label: String): SemanticsNodeInteraction =
        rule.onNode(hasSetTextAction() and hasText(label))

    fun click(rule: AppRule, text: String, substring: Boolean = false) {
        // Nodes outside a scrolling column (chips, lazy lists) need no scrolling.
        runCatching { rule.onAllNodesWithText(text, substring = substring).onFirst().performScrollTo() }
        // Every click first runs down any snackbar, which also moves the compose clock 11 seconds
        // forward.
        clearSnackbar(rule)
        // When several nodes carry the text, the first one is clicked.
        rule.onAllNodesWithText(text, substring = substring).onFirst().performClick()
        AppHarness.idle(rule)
    }

    /** Lets a shown snackbar time out, so it no longer covers the bottom of the screen. */
    fun clearSnackbar(rule: AppRule) {
        // Moves the compose test clock 11 seconds ahead, so timed UI such as a snackbar finishes
        // without a real wait.
        rule.mainClock.advanceTimeBy(11_000)
        AppHarness.idle(rule)
    }

    /** The switch of the card that shows [cardText]. */
    fun switchOf(rule: AppRule, cardText: String): SemanticsNodeInteraction =
        rule.onNode(isToggleable() and hasAnySibling(hasText(cardText)))

    /** Waits (running the main looper) until [done] holds. */
    fun await(rule: AppRule, done: () -> Boolean) {
        // Polls for up to 30 seconds; each poll idles the main looper so that posted results
        // arrive, and a timeout fails the test.
        rule.waitUntil(30_000) {
            shadowOf(Looper.getMainLooper()).idle()
            done()
        }
        AppHarness.idle(rule)
    }

    /** Answers the system file picker the app opened with [file]. */
    fun pick(rule: AppRule, file: File) {
        val activity = rule.activity
        // This is the intent the app last started for a result, so pick must follow the click that
        // opens the picker, or there is nothing to answer.
        val started = shadowOf(activity).nextStartedActivityForResult
        val uri = Uri.parse("content://picked/${file.name}")
        // The content resolver now serves the file's stream for this URI, so the app's read of the
        // picked file gets these bytes.
        shadowOf(activity.contentResolver).registerInputStream(uri, file.inputStream())
        // Delivers RESULT_OK with the URI as its data, the way the picker's reply reaches the
        // activity.
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, Intent().setData(uri))
        AppHarness.idle(rule)
    }

    /**
     * Read afresh from LocalStore on each call, so it includes every save made so far.
     */
    fun config(): Map<String, String> = LocalStore.loadConfig()
}

/** Restaurant section: profile, logo, time zone, start with the system, bell, auto-print, bill screen. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1280dp-h800dp-xlarge-land")
class SettingsTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun profileIsSaved() {
        SettingsUi.open(rule)
        AppHarness.screenshot(rule, "settings-restaurant.png")
        for ((label, value) in listOf(
            "Restaurant Name (e.g. Sample Grill)" to "Blue Lagoon", "Branch (e.g. Downtown)" to "Seafront",
            "Restaurant Name (Arabic)" to "البحيرة", "Contact Phone" to "+968 9123 4567",
            "Email Address" to "owner@lagoon.om", "Manager/Admin Password" to "4321",
            "Tax / Registration Number" to "OM1100223344", "Business Address" to "Way 12, Muscat",
            "Receipt Footer (Thank you message)" to "Come again"
        )) SettingsUi.field(rule, label).performScrollTo().performTextReplacement(value)
        // One save writes every field; the stored keys are checked below.
        SettingsUi.click(rule, "Save Changes")

        val c = SettingsUi.config()
        assertEquals("Blue Lagoon", c["restaurantName"])
        assertEquals("Seafront", c["branchName"])
        assertEquals("البحيرة", c["restaurantNameAr"])
        assertEquals("+968 9123 4567", c["phone"])
        assertEquals("owner@lagoon.om", c["email"])
        // The admin password field is stored under the key "pin".
        assertEquals("4321", c["pin"])
        assertEquals("OM1100223344", c["taxNumber"])
        assertEquals("Way 12, Muscat", c["address"])
        assertEquals("Come again", c["receiptFooter"])
    }

    @Test
    fun logoIsUploadedAndRemoved() {
        SettingsUi.open(rule)
        // Only four bytes; the test compares bytes, not image content.
        val png = File.createTempFile("brand", ".png").apply { writeBytes(byteArrayOf(0x89.toByte(), 'P'.code.toByte(), 'N'.code.toByte(), 'G'.code.toByte())) }
        SettingsUi.click(rule, "Upload Logo")
        SettingsUi.pick(rule, png)

        // getValue fails if the key is missing, so the upload must have stored a path.
        val saved = File(SettingsUi.config().getValue("logoPath"))
        assertTrue(saved.isFile)
        assertTrue(saved.readBytes().contentEquals(png.readBytes()))
        rule.onNodeWithText("Uploaded: ${saved.name}").assertExists()

        SettingsUi.click(rule, "Remove Logo")
        // Removing the logo stores an empty path, and the view model clears its logo path as well.
        assertEquals("", SettingsUi.config()["logoPath"])
        assertNull(AppHarness.viewModel(rule).uiState.value.logoImagePath)
    }

    @Test
    fun timeZoneIsLookedUpAndItsSwitchSaved() {
        SettingsUi.open(rule)
        SettingsUi.click(rule, "Check Location Now")
        // Waits until the button is back and a zone name is stored, so the lookup has finished.
        SettingsUi.await(rule) { rule.onAllNodesWithText("Check Location Now").fetchSemanticsNodes().isNotEmpty() &&
            SettingsUi.config()["geo_zone"].orEmpty().isNotBlank() }
        val zone = SettingsUi.config().getValue("geo_zone")
        rule.onNodeWithText("Showing time in: $zone", substring = true).assertExists()

        SettingsUi.click(rule, "Automatic: use this place's time zone")
        // Switching the option off stores "false", and the label says the device's own zone is
        // used.
        assertEquals("false", SettingsUi.config()["geo_auto"])
        rule.onNodeWithText("Off: use the device's own time zone").assertExists()
    }

    @Test
    fun startWithTheSystemIsNotOfferedOnAndroid() {
        SettingsUi.open(rule)
        // No auto-start hook is set on Android, so the switch has nothing to call.
        assertNull(PlatformHooks.setAutoStart)
        SettingsUi.switchOf(rule, "Start with Windows").performScrollTo()
        // Runs the snackbar down after scrolling, so it cannot take the click.
        SettingsUi.clearSnackbar(rule)
        SettingsUi.switchOf(rule, "Start with Windows").performClick()
        AppHarness.idle(rule)
        SettingsUi.switchOf(rule, "Start with Windows").assertExists()
        // The switch remains, but its "On" text never appears.
        rule.onNodeWithText("On: opens with Windows").assertDoesNotExist()
    }

    @Test
    fun bellSoundIsChosenAndRemoved() {
        SettingsUi.open(rule)
        val wav = File.createTempFile("ding", ".wav").apply { writeBytes(ByteArray(64) { it.toByte() }) }
        SettingsUi.click(rule, "Add bell sound")
        SettingsUi.pick(rule, wav)

        val bell = File(SettingsUi.config().getValue("bellSound"))
        assertTrue(bell.isFile)
        assertTrue(bell.readBytes().contentEquals(wav.readBytes()))
        SettingsUi.click(rule, "Remove custom sound")
        assertEquals("", SettingsUi.config()["bellSound"])
        // Removing the sound also deletes the copied file.
        assertFalse(bell.exists())
    }

    @Test
    fun autoPrintOfPhoneOrdersIsSwitchedOff() {
        SettingsUi.open(rule)
        // Auto-print of mobile orders starts on.
        assertTrue(AppHarness.viewModel(rule).autoPrintMobile)
        SettingsUi.switchOf(rule, "Auto-print Mobile Orders").performScrollTo()
        SettingsUi.clearSnackbar(rule)
        SettingsUi.switchOf(rule, "Auto-print Mobile Orders").performClick()
        AppHarness.idle(rule)
        assertEquals("false", SettingsUi.config()["autoPrintMobile"])
        assertFalse(AppHarness.viewModel(rule).autoPrintMobile)
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun billScreenOptionsAndShopHoursAreSaved() {
        SettingsUi.open(rule)
        // Each tile takes one click: the switches flip, and "Cash" hides the cash pay button.
        for (tile in listOf("Print bill when paid", "Table: kitchen ticket only", "Tables full page", "Cash", "Reprint a paid bill", "Use shop hours"))
            SettingsUi.click(rule, tile)
        SettingsUi.field(rule, "Opens").performScrollTo().performTextReplacement("11:00")
        // Closing at 04:00 comes before the 11:00 opening, so the shift runs past midnight.
        SettingsUi.field(rule, "Closes").performScrollTo().performTextReplacement("04:00")
        AppHarness.idle(rule)
        // From 11:00 to 04:00 the next day: 24 h − 11 h + 4 h = 17 hours.
        rule.onNodeWithText("Duty time: 17 hours").performScrollTo().assertExists()
        AppHarness.screenshot(rule, "settings-bill-screen.png")

        val c = SettingsUi.config()
        assertEquals("false", c["printBillOnPay"])
        assertEquals("false", c["kotOnlyForTables"])
        assertEquals("true", c["tablesFullPage"])
        assertEquals("cash", c["hiddenPayButtons"])
        assertEquals("reprint", c["pinOff"])
        // Times are stored as minutes after midnight: 11:00 gives 660 and 04:00 gives 240.
        assertEquals(listOf("true", "660", "240"), listOf(c["shopHoursOn"], c["shopOpenMin"], c["shopCloseMin"]))

        // Tables full page: the tables fill the dashboard until one is picked; then the bill
        // leaves out the hidden Cash button and keeps the others.
        SettingsUi.click(rule, "Dashboard")
        rule.onNodeWithText("Current Bill & Checkout").assertDoesNotExist()
        // With tables taking the full page, the bill appears only after a table is picked.
        SettingsUi.click(rule, "Table 3")
        rule.onNodeWithText("Table Management").assertExists()
        rule.onNodeWithText("Card Pay").assertExists()
        // Card Pay is still shown while the hidden Cash Pay is not.
        rule.onNodeWithText("Cash Pay").assertDoesNotExist()
    }

    @Test
    fun showTablesOffLeavesTheTablePanelOut() {
        SettingsUi.open(rule)
        // Turning Show tables off removes the table panel from the dashboard and shows the bill
        // straight away.
        SettingsUi.click(rule, "Show tables")
        SettingsUi.click(rule, "Dashboard")
        rule.onNodeWithText("Current Bill & Checkout").assertExists()
        rule.onNodeWithText("Table Management").assertDoesNotExist()
        // The bill's Dine-In then opens the table picker.
        SettingsUi.click(rule, "Dine-In")
        rule.onNodeWithText("Select Table").assertExists()
    }
}
