package com.zennero.app.ui

import android.graphics.Bitmap
import android.os.Handler
import android.os.Looper
import android.view.PixelCopy
import android.view.Window
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.ViewModelProvider
import androidx.test.ext.junit.rules.ActivityScenarioRule
import com.zennero.app.MainActivity
import com.zennero.app.viewmodel.PosViewModel
import java.io.File
import java.util.UUID
import org.junit.Assert.assertEquals
import org.robolectric.Shadows.shadowOf

typealias AppRule = AndroidComposeTestRule<ActivityScenarioRule<MainActivity>, MainActivity>

/** Drives MainActivity as a user would: the first-run wizard, the PIN pad, screenshots. */
object AppHarness {
    const val PIN = "1234"

    fun idle(rule: AppRule) {
        rule.waitForIdle()
        shadowOf(Looper.getMainLooper()).idle()
        rule.waitForIdle()
    }

    fun viewModel(rule: AppRule): PosViewModel = ViewModelProvider(rule.activity)[PosViewModel::class.java]

    /** Sets up a new store through the wizard (a fresh e-mail each time: the Firebase stand-in lives per process). */
    fun setUpStore(rule: AppRule, email: String = "s${UUID.randomUUID().toString().take(8)}@shop.om"): String {
        // FileProvider keeps its paths per process; each Robolectric test has new app folders.
        androidx.core.content.FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.let { (it.get(null) as MutableMap<*, *>).clear() }
        for ((field, value) in listOf("Restaurant Name" to "Zen Cafe", "Branch Name" to "Main", "Email" to email,
                "Password" to "secret1", "Store PIN (4 digits)" to PIN))
            rule.onNodeWithText(field).performTextInput(value)
        rule.onNodeWithText("Start").performClick()
        idle(rule)
        return email
    }

    /** Types [pin] on the PIN pad. */
    fun typePin(rule: AppRule, pin: String = PIN) {
        pin.forEach { rule.onNodeWithText(it.toString()).performClick() }
        idle(rule)
    }

    /** Sets up the store, locks the till and signs in again with the PIN: the dashboard shows. */
    fun signedIn(rule: AppRule): String {
        val email = setUpStore(rule)
        rule.runOnUiThread { viewModel(rule).lockTerminal() }
        idle(rule)
        typePin(rule)
        return email
    }

    /** The next activity the app started, past the notification-permission request MainActivity makes. */
    fun peekStarted(rule: AppRule): android.content.Intent? {
        val shadow = shadowOf(rule.activity)
        while (shadow.peekNextStartedActivity()?.action == "android.content.pm.action.REQUEST_PERMISSIONS") shadow.nextStartedActivity
        return shadow.peekNextStartedActivity()
    }

    /** The next started activity; waits up to 60 s, as hooks start them from worker threads through the main thread. */
    fun nextStarted(rule: AppRule): android.content.Intent? {
        val end = System.currentTimeMillis() + 60_000
        while (peekStarted(rule) == null && System.currentTimeMillis() < end) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(20) }
        return peekStarted(rule)?.let { shadowOf(rule.activity).nextStartedActivity }
    }

    fun screenshot(rule: AppRule, name: String, window: Window = rule.activity.window): File {
        idle(rule)
        val bitmap = Bitmap.createBitmap(window.decorView.width, window.decorView.height, Bitmap.Config.ARGB_8888)
        var status = -1
        PixelCopy.request(window, bitmap, { status = it }, Handler(Looper.getMainLooper()))
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(PixelCopy.SUCCESS, status)
        val file = File(System.getProperty("screenshotDir") ?: "target/screenshots", name)
        file.parentFile.mkdirs()
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        return file
    }
}
