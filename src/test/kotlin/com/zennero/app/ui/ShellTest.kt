/*
 * Exercises the signed-in shell of MainActivity under Robolectric. It covers tabs by role,
 * language and right-to-left layout, theme colours read from screenshots, support links, the
 * header clock and pending bills, snack bar timing, the update download, the licence plans and
 * payment request, touch scrolling, phone-width scaling and function keys. ShellSteps gives a
 * polling wait that idles the main looper, used wherever a result comes from a worker thread or
 * the Firebase database, and a header sign-out sequence. Results are read from the view model's
 * uiState, the config LocalStore saves, started intents, screenshot pixels and the database. The
 * AppLook choice and the update files written here outlast a test, so putBack restores them after
 * each test.
 */
package com.zennero.app.ui

import android.content.Intent
import android.graphics.BitmapFactory
import android.os.Looper
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.assertIsNotDisplayed
import androidx.compose.ui.test.getUnclippedBoundsInRoot
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasAnyDescendant
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isFocused
import androidx.compose.ui.test.isPopup
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performKeyInput
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.pressKey
import androidx.compose.ui.test.swipeUp
import androidx.compose.ui.unit.height
import androidx.compose.ui.unit.width
import com.google.firebase.database.FirebaseDatabase
import com.zennero.app.MainActivity
import com.zennero.app.data.AppPaths
import com.zennero.app.data.LocalStore
import com.zennero.app.data.StaffMember
import com.zennero.app.data.StaffRole
import com.zennero.app.model.Localization
import com.zennero.app.model.MenuItem
import com.zennero.app.model.NavTab
import com.zennero.app.ui.theme.AppLook
import java.io.File
import java.time.Duration
import kotlin.random.Random
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog

/** Steps shared by the sign-in and shell tests. */
object ShellSteps {
    /** Lets the main looper run until [done] holds (cloud answers, worker threads), at most 60 s. */
    fun until(rule: AppRule, done: () -> Boolean) {
        // Each pass idles the UI, checks done, then sleeps 20 ms so background threads can
        // progress, until 60 s have passed.
        val end = System.currentTimeMillis() + 60_000
        while (System.currentTimeMillis() < end) {
            AppHarness.idle(rule)
            if (done()) return
            Thread.sleep(20)
        }
        // Reached only when done never held before the deadline, which fails the test.
        throw AssertionError("condition not met in time")
    }

    /** Staff chip → Sign out → confirm. */
    fun signOutFromHeader(rule: AppRule) {
        // Opens the staff chip's menu.
        rule.onNodeWithContentDescription("Staff Avatar").performClick()
        AppHarness.idle(rule)
        rule.onNode(hasText("Sign out") and hasClickAction()).performClick()
        AppHarness.idle(rule)
        // Same label a second time: the first click hit the menu item, this one hits the confirm
        // button, each after the UI settles.
        rule.onNode(hasText("Sign out") and hasClickAction()).performClick()
        AppHarness.idle(rule)
    }
}

/**
 * The signed-in shell around the dashboard (tabs, language, theme, support, header,
 * messages, update, licence and plans, touch and phone layout, keyboard), through MainActivity.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1280dp-h800dp-xlarge-land")
@OptIn(ExperimentalTestApi::class)
class ShellTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    /**
     * A getter, so each use fetches the view model again through AppHarness.
     */
    private val vm get() = AppHarness.viewModel(rule)
    /**
     * Menu item used to fill carts and park bills.
     */
    private val tea = MenuItem("i_tea", "Tea", "c_hot", 1.5)
    /**
     * The update folder is under the standins.dir system property, or target/standins when it is
     * unset; the update test writes version.json here before signing in.
     */
    private val updates = File(System.getProperty("standins.dir") ?: "target/standins", "updates")
    private val version = File(updates, "version.json")
    /**
     * Bytes of any version.json present when the test instance is created, so putBack can restore
     * the file.
     */
    private val keptVersion = version.takeIf { it.exists() }?.readBytes()
    /**
     * Set only by the update test; putBack touches update files only when it is set.
     */
    private var installer: File? = null

    @After fun putBack() {
        // The look is kept by one object for the whole process.
        AppLook.choose(accentId = "blue", night = false)
        // Deletes the installer, then restores version.json to its earlier bytes, or removes it if
        // there was none before.
        installer?.let {
            it.delete()
            if (keptVersion != null) version.writeBytes(keptVersion) else version.delete()
        }
    }

    private fun tap(text: String) {
        // Clicks the clickable node with exactly this text and waits for the UI to settle.
        rule.onNode(hasText(text) and hasClickAction()).performClick()
        AppHarness.idle(rule)
    }

    private fun park(bills: Int) = rule.runOnUiThread {
        // Each round adds one tea, then starts a new bill, which sets the filled one aside;
        // park(2) leaves two pending bills.
        repeat(bills) { vm.addToCart(tea); vm.nextBill() }
    }

    private fun hasTextMatching(regex: Regex) = SemanticsMatcher("text matches $regex") { node ->
        node.config.getOrElse(SemanticsProperties.Text) { emptyList() }.any { regex.matches(it.text) }
    }

    @Test
    fun tabBarSwitchesTheScreen() {
        AppHarness.signedIn(rule)
        tap("Offers")
        assertEquals(NavTab.OFFERS, vm.uiState.value.activeTab)
        rule.onNodeWithText("Offer title (English)").assertExists()

        tap("Orders & KOT")
        assertEquals(NavTab.ORDERS, vm.uiState.value.activeTab)
        rule.onNodeWithText("Offer title (English)").assertDoesNotExist()

        tap("Dashboard")
        assertEquals(NavTab.DASHBOARD, vm.uiState.value.activeTab)
        // Back on the dashboard, the store name is shown.
        rule.onNodeWithText("Zen Cafe").assertExists()
    }

    @Test
    fun languageMenuTranslatesAndTurnsRightToLeft() {
        AppHarness.signedIn(rule)
        // Root width, used below to tell which half of the screen the title starts in.
        val width = rule.onRoot().getUnclippedBoundsInRoot().width
        // The chip shows the current language in its own script, so the label to tap changes after
        // each pick.
        var chip = "English"
        // Ends on English, so the last pass puts the language back to where it began.
        for ((lang, label) in listOf("Arabic" to "العربية", "Bengali" to "বাংলা", "English" to "English")) {
            tap(chip)
            // The menu offers exactly the languages Localization and the chip know.
            val offered = rule.onAllNodes(hasClickAction() and hasAnyAncestor(isPopup())).fetchSemanticsNodes()
            assertEquals(listOf("English", "Arabic", "Bengali"), offered.map { it.config[SemanticsProperties.Text].joinToString("") })
            rule.onNodeWithText(lang).performClick()
            AppHarness.idle(rule)
            chip = label
            assertEquals(lang, vm.uiState.value.currentLanguage)
            // The choice is also saved to the stored config under language.
            assertEquals(lang, LocalStore.loadConfig()["language"])
            // The Reports tab label in the chosen language shows the tab bar is translated.
            rule.onNodeWithText(Localization.getNavTabLabel(NavTab.REPORTS, lang)).assertExists()
            // The header's store name starts on the right for Arabic.
            val title = rule.onNodeWithText("Zen Cafe").getUnclippedBoundsInRoot()
            val rtl = lang == "Arabic"
            // Uses the language as the failure message: the title starts past mid-screen for
            // Arabic only.
            assertEquals(lang, rtl, title.left > width / 2)
        }
        // After switching back to English, the Arabic label no longer shows.
        rule.onNodeWithText("التقارير").assertDoesNotExist()
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun themePickerSetsColourAndNightMode() {
        AppHarness.signedIn(rule)
        rule.onNodeWithContentDescription("Theme").performClick()
        AppHarness.idle(rule)
        tap("🌙 Night")
        tap("Green")
        // AppLook changes at once.
        assertTrue(AppLook.dark)
        assertEquals("green", AppLook.accent.id)
        // The choice is stored as ui_accent and ui_dark.
        val config = LocalStore.loadConfig()
        assertEquals("green", config["ui_accent"])
        assertEquals("1", config["ui_dark"])

        val screen = AppHarness.screenshot(rule, "night-green.png").inputStream().use { BitmapFactory.decodeStream(it) }
        // 4 dp turned into pixels by the screen density, so the sampled points sit just inside the
        // top-left and bottom-left corners.
        val edge = (4 * rule.density.density).toInt()
        // The header takes the green accent; the tab bar is on the night card colour.
        assertEquals(Color(0xFF064E3B).toArgb(), screen.getPixel(edge, edge))
        // The bottom-left sample falls in the tab bar.
        assertEquals(Color(0xFF1E293B).toArgb(), screen.getPixel(edge, screen.height - edge))
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun supportDialogOpensWhatsAppAndMail() {
        AppHarness.signedIn(rule)
        AppHarness.screenshot(rule, "dashboard.png")
        rule.onNodeWithContentDescription("Help").performClick()
        AppHarness.idle(rule)
        rule.onNodeWithText("HELPDESK SUPPORT LLC").assertIsDisplayed()
        // The dialog has its own window, so its screenshot is taken from the latest dialog's
        // window.
        AppHarness.screenshot(rule, "support-dialog.png", ShadowDialog.getLatestDialog().window!!)

        tap("WhatsApp")
        // The next intent the activity started; none would fail here.
        val chat = AppHarness.nextStarted(rule)!!
        assertEquals(Intent.ACTION_VIEW, chat.action)
        assertEquals("whatsapp://send?phone=10005550100", chat.dataString)
        // The mail address is a link whose click starts a mailto intent.
        rule.onNodeWithText("support@helpdesk.example").performClick()
        AppHarness.idle(rule)
        assertEquals("mailto:support@helpdesk.example", AppHarness.nextStarted(rule)!!.dataString)
        tap("Close")
        // Close dismisses the dialog.
        rule.onNodeWithText("HELPDESK SUPPORT LLC").assertDoesNotExist()
    }

    @Test
    fun headerShowsClockStaffAndPendingBills() {
        AppHarness.signedIn(rule)
        // The clock reads as a three-letter month, two-digit day, four-digit year, a dash,
        // hh:mm:ss and AM or PM.
        rule.onNode(hasTextMatching(Regex("[A-Z][a-z]{2} \\d{2}, \\d{4} - \\d{2}:\\d{2}:\\d{2} [AP]M"))).assertIsDisplayed()
        // The avatar chip merges the active staff name with the role text; the signed-in user is
        // the Owner.
        rule.onNode(hasContentDescription("Staff Avatar") and hasText(vm.uiState.value.activeStaff.name) and hasText("Owner")).assertIsDisplayed()

        park(2)
        AppHarness.idle(rule)
        // The Notifications badge shows the number of parked bills.
        rule.onNode(hasContentDescription("Notifications") and hasText("2")).performClick()
        AppHarness.idle(rule)
        rule.onNodeWithText("Pending bills (2)").assertIsDisplayed()
        rule.onNodeWithText("Bill 2").assertIsDisplayed()
    }

    @Test
    fun snackBarShowsTheMessageThenClearsIt() {
        AppHarness.signedIn(rule)
        // A manual clock lets the snack bar timing be stepped.
        rule.mainClock.autoAdvance = false
        rule.runOnUiThread { vm.showSnackBar("Table 3 not found") }
        // One second in, the message is on screen.
        rule.mainClock.advanceTimeBy(1_000)
        AppHarness.idle(rule)
        rule.onNodeWithText("Table 3 not found").assertIsDisplayed()

        // By seven seconds in total, the message is gone and cleared from state.
        rule.mainClock.advanceTimeBy(6_000)
        AppHarness.idle(rule)
        rule.onNodeWithText("Table 3 not found").assertDoesNotExist()
        assertEquals(null, vm.uiState.value.snackBarMessage)
        rule.mainClock.autoAdvance = true
    }

    @Test
    fun updateBannerDownloadsAndHandsTheFileToTheInstaller() {
        // A unique name per run; recording it in installer makes putBack delete it.
        val file = File(updates, "rpos-ui-${System.nanoTime()}.apk").also { installer = it }
        // 150 000 random bytes, compared byte for byte after the download.
        val bytes = Random.nextBytes(150_000)
        updates.mkdirs()
        file.writeBytes(bytes)
        // Offers version 1.0.50, with both download links ending in the installer's file name.
        version.writeText("""{"latest":"1.0.50","notes":"Faster printing","android":"https://updates.example/${file.name}","windows":"https://updates.example/${file.name}"}""")
        AppHarness.signedIn(rule)
        // The first check runs 5 s after the start.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6))
        // Polls until the update check reports an update.
        ShellSteps.until(rule) { vm.uiState.value.availableUpdate != null }
        rule.onNodeWithText("New version 1.0.50 is available").assertIsDisplayed()
        rule.onNodeWithText("Faster printing").assertIsDisplayed()

        rule.mainClock.autoAdvance = false      // the result stays in the snack bar
        tap("Update")
        // Polls the started intents until a VIEW intent is queued, then takes it.
        ShellSteps.until(rule) { AppHarness.peekStarted(rule)?.action == Intent.ACTION_VIEW }
        val install = AppHarness.nextStarted(rule)!!
        assertEquals(Intent.ACTION_VIEW, install.action)
        assertEquals("application/vnd.android.package-archive", install.type)
        // The APK is handed over as a content URI from the app's file provider, named after the
        // version.
        assertEquals("content://com.zennero.app.fileprovider/files/updates/RPOS_Update_1.0.50.apk", install.dataString)
        // The copy in the data folder must equal the bytes written.
        assertArrayEquals(bytes, File(AppPaths.dataDir("updates"), "RPOS_Update_1.0.50.apk").readBytes())
        // The snack bar then reports the install with the version.
        ShellSteps.until(rule) { vm.uiState.value.snackBarMessage == "Installing RPOS 1.0.50…" }
        rule.mainClock.autoAdvance = true
    }

    @Test
    fun licenceBannerOpensThePlansAndSendsAPayRequest() {
        val email = AppHarness.signedIn(rule)
        // The platform's plan catalogue and payment methods, as the vendor keeps them.
        FirebaseDatabase.getInstance().reference.child("platform").updateChildren(mapOf(
            "packages" to mapOf(
                "p_month" to mapOf("name" to "Monthly", "price" to 12.5, "currency" to "OMR", "length" to 1, "unit" to "months", "order" to 1),
                "p_year" to mapOf("name" to "Yearly", "price" to 120, "currency" to "OMR", "length" to 12, "unit" to "months", "order" to 2, "popular" to true)
            ),
            "paymentMethods" to mapOf(
                "m_bank" to mapOf("name" to "Bank Muscat", "type" to "bank", "holder" to "Zennero LLC", "iban" to "OM12BMUS000123", "order" to 1)
            )
        ))
        // Waits for the licence check to finish.
        ShellSteps.until(rule) { vm.uiState.value.licenseChecked }
        rule.onNodeWithText("Free trial", substring = true).assertIsDisplayed()

        tap("View Plans")
        // Both packages from the database are loaded.
        ShellSteps.until(rule) { vm.uiState.value.planPackages.size == 2 }
        rule.onNodeWithText("Subscription & Plans").assertIsDisplayed()
        // The popular flag adds a star mark to the Yearly name.
        rule.onNodeWithText("Yearly  ★ Popular").assertExists()
        rule.onNodeWithText("Monthly").performClick()
        rule.onNodeWithText("Bank Muscat").performClick()
        rule.onNodeWithText("Payment reference").performTextInput("TX-991")
        // Sends the chosen package, method and reference.
        tap("Send Payment Request")
        ShellSteps.until(rule) { vm.uiState.value.payRequestMessage != null }
        rule.onNodeWithText("Sent. Your subscription is extended as soon as the payment is confirmed.").assertExists()

        @Suppress("UNCHECKED_CAST")
        val sent = FirebaseDatabase.getInstance().reference.child("payRequests/${email.replace(".", "_")}").get().result.value as Map<String, Map<String, Any>>
        val request = sent.values.single()
        assertEquals("Monthly", request["packageName"])
        // The price comes from the chosen package.
        assertEquals(12.5, request["price"])
        assertEquals("Bank Muscat", request["methodName"])
        assertEquals("TX-991", request["reference"])
        assertEquals("pending", request["status"])
        assertEquals(email, request["storeEmail"])
    }

    @Test
    fun touchDragScrollsTheList() {
        AppHarness.signedIn(rule)
        // Ten parked bills overflow the pending list, so Bill 10 starts off screen.
        park(10)
        AppHarness.idle(rule)
        rule.onNodeWithContentDescription("Notifications", substring = true).performClick()
        AppHarness.idle(rule)
        rule.onNodeWithText("Bill 10").assertIsNotDisplayed()
        // Swipes with touch input on the scrollable list that holds Bill 1.
        rule.onNode(hasScrollAction() and hasAnyDescendant(hasText("Bill 1"))).performTouchInput { swipeUp() }
        AppHarness.idle(rule)
        rule.onNodeWithText("Bill 10").assertIsDisplayed()
    }

    @Test
    @Config(qualifiers = "w360dp-h760dp-xhdpi")
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun phoneWidthScalesTheScreenToFit() {
        AppHarness.signedIn(rule)
        AppHarness.screenshot(rule, "phone.png")
        // Laid out for a 400 dp canvas and drawn into the 360 dp screen: the 20 dp staff icon takes 18 dp.
        val density = rule.activity.resources.displayMetrics.density
        // The unmerged tree gives the icon's own bounds rather than the merged chip's.
        val avatar = rule.onNodeWithContentDescription("Staff Avatar", useUnmergedTree = true).fetchSemanticsNode().boundsInRoot
        assertEquals(18f, avatar.height / density, 0.5f)
        // The root still spans the full 360 dp width.
        assertEquals(360f, rule.onRoot().fetchSemanticsNode().boundsInRoot.width / density, 0.5f)
    }

    @Test
    fun functionKeysAndTheirHelp() {
        AppHarness.signedIn(rule)
        // A non-empty cart gives F9 a bill to set aside.
        rule.runOnUiThread { vm.addToCart(tea) }
        AppHarness.idle(rule)
        // F12 on the focused node opens the keyboard help.
        rule.onNode(isFocused()).performKeyInput { pressKey(Key.F12) }
        AppHarness.idle(rule)
        rule.onNodeWithText("PgUp / PgDn").assertIsDisplayed()
        rule.onNodeWithText("New bill (sets this one aside)").assertIsDisplayed()
        tap("Close")
        rule.onNodeWithText("New bill (sets this one aside)").assertDoesNotExist()

        // F9 parks the bill, leaving one parked bill and an empty cart.
        rule.onNode(isFocused()).performKeyInput { pressKey(Key.F9) }
        AppHarness.idle(rule)
        assertEquals(1, vm.uiState.value.parkedBills.size)
        assertTrue(vm.uiState.value.activeCart.isEmpty())
    }

    // ── Rules the shell rests on ──

    @Test
    fun tabBarShowsOnlyTheTabsOfTheRole() {
        AppHarness.signedIn(rule)
        // The owner sees every tab.
        NavTab.entries.forEach { rule.onNodeWithText(it.label).assertExists() }
        rule.runOnUiThread {
            // saveStaff must return null; locking then lets a PIN switch the active staff.
            assertEquals(null, vm.saveStaff(StaffMember("st_c", "Omar", "96890000001", StaffRole.CASHIER, "8642")))
            vm.lockTerminal()
        }
        AppHarness.idle(rule)
        // Signs in as the cashier by PIN.
        AppHarness.typePin(rule, "8642")

        rule.onNodeWithText("Cashier").assertExists()
        listOf(NavTab.DASHBOARD, NavTab.ORDERS, NavTab.REPORTS).forEach { rule.onNodeWithText(it.label).assertExists() }
        // Inventory, Offers and Settings are hidden for a cashier.
        listOf(NavTab.INVENTORY, NavTab.OFFERS, NavTab.SETTINGS).forEach { rule.onNodeWithText(it.label).assertDoesNotExist() }
        // A tab the cashier does see still switches the screen.
        tap("Reports")
        assertEquals(NavTab.REPORTS, vm.uiState.value.activeTab)
    }
}
