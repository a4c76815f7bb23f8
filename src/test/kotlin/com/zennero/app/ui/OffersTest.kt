/*
 * Walks the Offers tab of `MainActivity` the way a user would: saving, renaming and deleting an
 * offer, saving its poster and copying its order link, sending it on WhatsApp to picked customers
 * and stopping partway, and sharing the menu link. Each test signs in through `AppHarness`, drives
 * the screen by visible text and then checks the view model's state, files in the reports folder,
 * the clipboard, or the intents the activity started. The small helpers let any message on screen
 * time out before a click, and poll until a background job finishes within 20 seconds of wall
 * time. `PlatformHooks.isDesktop` is global state, so the test that sets it is undone after every
 * test.
 */
package com.zennero.app.ui

import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import com.zennero.app.MainActivity
import com.zennero.app.data.AppPaths
import com.zennero.app.data.PlatformHooks
import com.zennero.app.data.TableQr
import com.zennero.app.model.OfferPosterLayout
import java.io.DataInputStream
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** Offers jobs (jobs.md F1–F4) from the Offers tab of MainActivity. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1280dp-h800dp-xlarge-land")
class OffersTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    /**
     * Looked up again on each use, so it always reflects the activity the rule currently holds.
     */
    private val vm get() = AppHarness.viewModel(rule)

    /**
     * Runs after every test so the desktop flag set in f3 cannot leak into later tests.
     */
    @After fun phoneAgain() { PlatformHooks.isDesktop = false }

    /** Clicks [text] once the last message has gone from over the page (5 s of screen time). */
    private fun click(text: String) {
        // Five seconds of screen clock is enough for any message shown by the previous step to
        // leave, so it cannot cover the button.
        rule.mainClock.advanceTimeBy(5_000)
        AppHarness.idle(rule)
        rule.onNodeWithText(text).performScrollTo().performClick()
        AppHarness.idle(rule)
    }

    /** The next activity MainActivity started with [action]. */
    private fun started(action: String): Intent =
        generateSequence { shadowOf(rule.activity).nextStartedActivity }.first { it.action == action }

    /** Waits (the looper idled, and [clockMs] of screen time passed, between looks) until [done] holds. */
    private fun waitFor(what: String, clockMs: Long = 0, done: () -> Boolean) {
        // The limit is 20 seconds of real time, because the work being waited on can run off the
        // screen's test clock.
        val end = System.currentTimeMillis() + 20_000
        while (!done()) {
            // Fails with the waited-for name instead of looping forever.
            check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
            Thread.sleep(50)
            // Moving the screen clock lets delayed UI work, such as the preview drawn after typing
            // pauses, run between checks.
            rule.mainClock.advanceTimeBy(clockMs)
            AppHarness.idle(rule)
        }
    }

    /** Signs in, opens the Offers tab and types an offer's title and price. */
    private fun draftOffer(title: String = "Family Deal", price: String = "5") {
        // Signs in before the tab is opened.
        AppHarness.signedIn(rule)
        rule.onNodeWithText("Offers").performClick()
        AppHarness.idle(rule)
        rule.onNodeWithText("Offer title (English)").performTextInput(title)
        rule.onNodeWithText("Offer price").performTextInput(price)
        AppHarness.idle(rule)
    }

    @Test
    fun f1_createEditDeleteOffer() {
        draftOffer()
        // Saving the draft creates exactly one offer with the typed title and a price of 5.0.
        click("Save offer")
        val offer = vm.uiState.value.offers.single()
        assertEquals(listOf("Family Deal", 5.0), listOf(offer.title, offer.price))

        rule.onNodeWithText("Offer title (English)").performTextReplacement("Family Feast")
        // Saving again after renaming updates the same offer: the id is unchanged and only the
        // title differs.
        click("Save offer")
        assertEquals(listOf(offer.id to "Family Feast"), vm.uiState.value.offers.map { it.id to it.title })

        click("Delete offer")
        assertTrue(vm.uiState.value.offers.isEmpty())
        // Once the offer is deleted, its Delete button is gone as well.
        rule.onNodeWithText("Delete offer").assertDoesNotExist()
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun f2_posterAndOrderLink() {
        draftOffer()
        // The preview is drawn once typing pauses.
        waitFor("the preview", clockMs = 400) { rule.onAllNodes(hasContentDescription("Offer poster")).fetchSemanticsNodes().isNotEmpty() }
        click("Save picture")
        // The poster is saved under the reports folder as "RPOS Offers/<title>.png".
        val poster = File(AppPaths.reportsDir(), "RPOS Offers/Family Deal.png")
        waitFor("the poster") { rule.onAllNodesWithText("Poster saved: ${poster.absolutePath}").fetchSemanticsNodes().isNotEmpty() }
        // The PNG's header: the poster's width and height.
        val size = DataInputStream(poster.inputStream()).use { it.skipBytes(16); it.readInt() to it.readInt() }
        assertEquals(OfferPosterLayout.WIDTH to OfferPosterLayout.HEIGHT, size)

        click("Copy offer link")
        val offer = vm.uiState.value.offers.single()
        val clip = (rule.activity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).primaryClip!!.getItemAt(0).text
        // The copied text must be exactly the order link built from the store's QR id, the branch
        // key and the offer id.
        assertEquals(TableQr.offerUrl(vm.uiState.value.qrId, vm.qrBranchKey(), offer.id), clip.toString())
        // Saved under the given name for the screenshot record.
        AppHarness.screenshot(rule, "offers.png")
    }

    @Test
    fun f3_sendOfferOnWhatsAppAndStop() {
        // Sending to many customers is the PC app's path (the code gates it on isDesktop).
        PlatformHooks.isDesktop = true
        AppHarness.signedIn(rule)
        rule.runOnUiThread {
            // Both customers are added unselected, so the "Select all" click is what picks them.
            vm.addCustomer("Salim", "91234567", select = false)
            vm.addCustomer("Aisha", "92345678", select = false)
        }
        rule.onNodeWithText("Offers").performClick()
        AppHarness.idle(rule)
        rule.onNodeWithText("Offer title (English)").performTextInput("Family Deal")
        rule.onNodeWithText("Offer price").performTextInput("5")
        click("Select all")
        // The button's count, 2, shows that both customers were selected.
        click("Send on WhatsApp to 2 customer(s)")

        waitFor("the first send") { vm.offerSend.value.done == 1 }
        // Stopping after the first send ends the run with one sent and none failed, even though
        // two were picked.
        click("Stop after this one")
        waitFor("the end of the run") { vm.offerSend.value.finished }
        rule.onNodeWithText("Finished: 1 sent, 0 failed").assertExists()

        // The poster went to the share sheet with the offer text and its order link.
        val chooser = started(Intent.ACTION_CHOOSER)
        val send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        val offer = vm.uiState.value.offers.single()
        // The message holds the order link with the customer's name and number; the eight-digit
        // number typed earlier appears in the link with 968 in front.
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT)!!.contains(TableQr.offerUrl(vm.uiState.value.qrId, vm.qrBranchKey(), offer.id, "Salim", "96891234567")))
        // The shared image is a per-offer file named "send_<offer id>.png".
        assertTrue(send.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java).toString().endsWith("send_${offer.id}.png"))
        // Dismissing the result clears the finished line.
        click("Dismiss")
        rule.onNodeWithText("Finished: 1 sent, 0 failed").assertDoesNotExist()
    }

    @Test
    fun f4_shareMenuLink() {
        AppHarness.signedIn(rule)
        rule.onNodeWithText("Offers").performClick()
        AppHarness.idle(rule)
        click("Share menu link on WhatsApp")
        // The menu link opens WhatsApp through a wa.me view intent, not a chooser.
        val view = started(Intent.ACTION_VIEW)
        val link = view.data!!
        assertEquals("wa.me", link.host)
        // The prefilled text ends with the menu link on its own last line.
        assertTrue(link.getQueryParameter("text")!!.endsWith("\n" + vm.menuLinkUrl()))
    }
}
