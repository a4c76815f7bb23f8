/*
 * Robolectric test that starts MainActivity on a landscape 1280×800 dp tablet configuration and
 * checks that the setup wizard's welcome text is shown. It then saves a screenshot through
 * AppHarness.
 */
package com.zennero.app

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import com.zennero.app.ui.AppHarness
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** The README's start command: starts MainActivity and writes what the screen shows to start.png. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w1280dp-h800dp-xlarge-land")
class AppStartTest {
    /**
     * The rule launches MainActivity before the test body runs.
     */
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun startsOnTheSetupWizard() {
        rule.onNodeWithText("Welcome! Set up your store").assertExists()
        // Native graphics mode is what lets Robolectric render real pixels for this screenshot.
        val file = AppHarness.screenshot(rule, "start.png")
        println("start screen: ${file.absolutePath}")
    }
}
