/*
 * Drives MainActivity's sign-in screens on a large landscape screen. Each test taps and types
 * through the Compose tree, then checks three things: what is shown, the view model's uiState, and
 * what was saved in LocalStore's config and the FirebaseDatabase tree. Taps are followed by an
 * idle so the next check sees the settled UI. State that settles later is awaited with
 * ShellSteps.until. Emails and branch login IDs carry random parts, so a store written by one test
 * is not found by another.
 */
package com.zennero.app.ui

import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import com.google.firebase.database.FirebaseDatabase
import com.zennero.app.MainActivity
import com.zennero.app.data.Branch
import com.zennero.app.data.FirebaseManager
import com.zennero.app.data.LocalStore
import com.zennero.app.data.StaffMember
import com.zennero.app.data.StaffRole
import com.zennero.app.model.AuthMode
import com.zennero.app.model.MenuItem
import java.util.UUID
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/**
 * Setting up, registering, the four sign-ins, lock and sign out, through MainActivity from a
 * fresh data folder, and the rules they rest on (the PIN pad, the form checks).
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1280dp-h800dp-xlarge-land")
class SignInTest {
    /**
     * Starts MainActivity before every test; vm, the taps and the checks all go through this rule.
     */
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    /**
     * A getter, not a stored value, so each use asks AppHarness for the view model afresh.
     */
    private val vm get() = AppHarness.viewModel(rule)
    private val tea = MenuItem("i_tea", "Tea", "c_hot", 1.5)

    private fun tap(text: String) {
        // Matching on text and on a click action together picks the button over plain text with
        // the same words; onNode fails when more than one node matches.
        rule.onNode(hasText(text) and hasClickAction()).performClick()
        AppHarness.idle(rule)
    }

    private fun type(field: String, value: String, clear: Boolean = false) {
        // performTextInput adds to what the field holds, so a field already filled must be cleared
        // first or the old text stays in front.
        if (clear) rule.onNodeWithText(field).performTextClearance()
        rule.onNodeWithText(field).performTextInput(value)
    }

    /**
     * The shown DatabaseReference.get completes its Task before returning, so result can be read
     * at once. value gives a plain Map, List, String, Long, Double or Boolean, or null.
     */
    private fun cloud(path: String): Any? = FirebaseDatabase.getInstance().reference.child(path).get().result.value

    private fun storeKey(email: String) = email.replace(".", "_")

    /** The dashboard is up: the header names the store and the tab bar shows. */
    private fun assertDashboard(store: String) {
        // Waits for sign-in to finish before looking for the header, which is only drawn once
        // authenticated.
        ShellSteps.until(rule) { vm.uiState.value.isAuthenticated }
        rule.onNodeWithText(store).assertExists()
        rule.onNodeWithText("Dashboard").assertExists()
    }

    @Test
    fun setupWizardOpensTheStore() {
        // A fresh data folder has no saved config, so the first screen is the setup wizard.
        rule.onNodeWithText("Welcome! Set up your store").assertExists()
        val email = AppHarness.setUpStore(rule)

        assertDashboard("Zen Cafe")
        // The header shows the restaurant and branch joined by " - "; the wizard's branch here is
        // Main.
        rule.onNodeWithText("Zen Cafe - Main").assertExists()
        val config = LocalStore.loadConfig()
        // The config holds strings, so the flag is compared with "true", not with a Boolean.
        assertEquals("true", config["isSetupComplete"])
        assertEquals(email, config["email"])
        assertEquals(AppHarness.PIN, config["pin"])
        assertEquals("Zen Cafe", cloud("stores/${storeKey(email)}/config/restaurantName"))
        // A new store starts with ten tables and a trial licence.
        assertEquals(10, vm.uiState.value.tables.size)
        // Waited for rather than read once.
        ShellSteps.until(rule) { cloud("licenses/${storeKey(email)}/plan") == "trial" }
    }

    @Test
    fun registerAStoreFromTheLoginScreen() {
        // Eight UUID characters make the address new on every run.
        val email = "r${UUID.randomUUID().toString().take(8)}@shop.om"
        tap("Already have a store account? Login")
        tap("Register New Store")
        type("Restaurant Name", "Karak House")
        type("Branch Name", "Souq")
        type("Email", email)
        type("Password", "secret1")
        type("Store PIN (4 digits)", "2468")
        tap("Register Store")

        assertDashboard("Karak House")
        // Compared as a whole map, so registration must write exactly these five keys under
        // config.
        assertEquals(
            mapOf("email" to email, "restaurantName" to "Karak House", "branchName" to "Souq", "pin" to "2468", "password" to "secret1"),
            cloud("stores/${storeKey(email)}/config")
        )
        assertEquals("2468", LocalStore.loadConfig()["pin"])
    }

    @Test
    fun pinLoginRefusesAWrongPinAndOpensWithTheRightOne() {
        AppHarness.setUpStore(rule)
        // Locking is run on the main thread, as a tap would be.
        rule.runOnUiThread { vm.lockTerminal() }
        AppHarness.idle(rule)
        rule.onNodeWithText("Enter PIN").assertExists()

        // Any four digits other than the store PIN are refused; the screen stays on the PIN pad.
        AppHarness.typePin(rule, "9999")
        rule.onNodeWithText("Incorrect PIN!").assertExists()
        rule.onNodeWithText("Enter PIN").assertExists()
        assertFalse(vm.uiState.value.isAuthenticated)

        AppHarness.typePin(rule)
        assertDashboard("Zen Cafe")
        rule.onNodeWithText("Owner").assertExists()
    }

    @Test
    fun emailLoginOnANewDeviceFetchesTheStore() {
        // The store was registered on another device: its config is in the cloud only.
        val email = "e${UUID.randomUUID().toString().take(8)}@shop.om"
        // Only the cloud holds this store, so the app still opens on the setup wizard and the test
        // goes to the login screen.
        FirebaseManager.saveStoreConfig(email, "Cloud Cafe", "Harbour", "1357", "pass1234")
        AppHarness.idle(rule)

        tap("Already have a store account? Login")
        type("Email / Login ID", email)
        type("Password", "pass1234")
        tap("Login")

        assertDashboard("Cloud Cafe")
        rule.onNodeWithText("Cloud Cafe - Harbour").assertExists()
        val config = LocalStore.loadConfig()
        assertEquals(email, config["email"])
        assertEquals("1357", config["pin"])
        // The one ID this device has signed in with.
        assertEquals(listOf(email), vm.knownLoginIds())
    }

    @Test
    fun forgotPasswordSetsANewOne() {
        val email = AppHarness.setUpStore(rule)
        rule.runOnUiThread { vm.lockTerminal() }
        AppHarness.idle(rule)
        tap("Login with Email & Password")
        tap("Forgot Password?")
        type("Email", email)
        type("Store PIN (4 digits)", AppHarness.PIN)
        type("New Password", "fresh77")
        tap("Reset Password")

        // Back on the password login, which now takes the new password.
        rule.onNodeWithText("Store Login").assertExists()
        assertEquals("fresh77", LocalStore.loadConfig()["password"])
        ShellSteps.until(rule) { cloud("stores/${storeKey(email)}/config/password") == "fresh77" }
        type("Password", "fresh77")
        tap("Login")
        assertDashboard("Zen Cafe")
    }

    @Test
    fun branchLoginEntersAsTheBranch() {
        AppHarness.setUpStore(rule)
        // The owner adds a branch (the call Settings makes), then the till is locked.
        rule.runOnUiThread {
            // The call is expected to return null for an accepted branch. The login ID gets six
            // random characters so it is new on every run.
            assertEquals(null, vm.saveBranch(Branch("b_air", "Airport", "airport.${UUID.randomUUID().toString().take(6)}", "branch1", "4321")))
            vm.lockTerminal()
        }
        AppHarness.idle(rule)
        // single() also checks that exactly one branch exists after the save.
        val loginId = vm.uiState.value.branches.single().loginId

        tap("Login with Email & Password")
        // The login field already holds text after the lock, so it is cleared before the branch ID
        // is typed.
        type("Email / Login ID", loginId, clear = true)
        type("Password", "branch1")
        tap("Login")

        assertDashboard("Zen Cafe")
        rule.onNodeWithText("Zen Cafe - Airport").assertExists()
        // The role label for a branch sign-in.
        rule.onNodeWithText("Branch Manager").assertExists()
        // A branch device has no Inventory tab.
        rule.onNodeWithText("Settings").assertExists()
        rule.onNodeWithText("Inventory").assertDoesNotExist()
        assertEquals("b_air", LocalStore.loadConfig()["branchId"])
        assertEquals(loginId, LocalStore.loadConfig()["branchLoginId"])
    }

    @Test
    fun lockKeepsTheOpenBillForTheNextUnlock() {
        AppHarness.signedIn(rule)
        // The cart is filled straight through the view model. The header sign-out then only locks,
        // and the unlock shows the same bill.
        rule.runOnUiThread { vm.addToCart(tea) }
        ShellSteps.signOutFromHeader(rule)

        rule.onNodeWithText("Enter PIN").assertExists()
        assertFalse(vm.uiState.value.isAuthenticated)
        AppHarness.typePin(rule)
        assertDashboard("Zen Cafe")
        assertEquals(listOf("Tea"), vm.uiState.value.activeCart.map { it.menuItem.name })
    }

    @Test
    fun signOutAsksFirstThenTheNextPersonSignsIn() {
        AppHarness.signedIn(rule)
        // No branchId is given, so the waiter's PIN counts on this main-branch device.
        rule.runOnUiThread { assertEquals(null, vm.saveStaff(StaffMember("st_w", "Wafa", "96891234567", StaffRole.WAITER, "5678"))) }

        // Cancel keeps the owner signed in.
        rule.onNodeWithContentDescription("Staff Avatar").performClick()
        AppHarness.idle(rule)
        tap("Sign out")
        // Sign out first asks for confirmation.
        rule.onNodeWithText("Sign out?").assertExists()
        tap("Cancel")
        assertTrue(vm.uiState.value.isAuthenticated)

        ShellSteps.signOutFromHeader(rule)
        rule.onNodeWithText("Enter PIN").assertExists()
        AppHarness.typePin(rule, "5678")
        assertDashboard("Zen Cafe")
        // The avatar node carries the name and role text together, so all three matchers hit one
        // node.
        rule.onNode(hasContentDescription("Staff Avatar") and hasText("Wafa") and hasText("Waiter")).assertExists()
    }

    // ── Rules the sign-in rests on ──

    @Test
    fun pinPadBackAndClearEditTheDigitsAndStaffPinsCountInTheirBranchOnly() {
        AppHarness.setUpStore(rule)
        rule.runOnUiThread {
            // A cashier of another branch: that PIN does not open this (main) device.
            assertEquals(null, vm.saveStaff(StaffMember("st_c", "Omar", "96890000001", StaffRole.CASHIER, "8642", branchId = "b_other")))
            vm.lockTerminal()
        }
        AppHarness.idle(rule)

        AppHarness.typePin(rule, "8642")
        rule.onNodeWithText("Incorrect PIN!").assertExists()
        // A refused four-digit entry empties the pad.
        assertEquals("", vm.uiState.value.pinInput)

        // Tapping a digit clears the error; ⌫ drops the last digit, Clear drops them all.
        AppHarness.typePin(rule, "19")
        rule.onNodeWithText("Incorrect PIN!").assertDoesNotExist()
        tap("⌫")
        assertEquals("1", vm.uiState.value.pinInput)
        tap("Clear")
        assertEquals("", vm.uiState.value.pinInput)
        // Pad steps: "12", then ⌫ leaves "1", then "234" makes "1234". That entry is expected to
        // open the store.
        AppHarness.typePin(rule, "12")
        tap("⌫")
        AppHarness.typePin(rule, "234")
        assertDashboard("Zen Cafe")
    }

    @Test
    fun setupRefusesMissingFieldsAndAShortPin() {
        // No store is set up here, so the wizard shows. Password and PIN are left empty, which
        // gives the fill-in-all-fields message.
        type("Restaurant Name", "Zen Cafe")
        type("Email", "short@shop.om")
        tap("Start")
        rule.onNodeWithText("Please fill in all store registration fields!").assertExists()

        type("Password", "secret1")
        // Three characters, one of them a letter: refused as not a 4-digit PIN.
        type("Store PIN (4 digits)", "12a")
        tap("Start")
        rule.onNodeWithText("Please set a 4-digit PIN.").assertExists()
        // Tapping the message dismisses it; nothing was saved.
        rule.onNodeWithText("Please set a 4-digit PIN.").performClick()
        AppHarness.idle(rule)
        rule.onNodeWithText("Please set a 4-digit PIN.").assertDoesNotExist()
        assertEquals(AuthMode.SETUP_WIZARD, vm.uiState.value.authMode)
        // The setup flag is absent because nothing was saved.
        assertEquals(null, LocalStore.loadConfig()["isSetupComplete"])
    }

    @Test
    fun wrongPasswordAndAWrongResetPinAreRefused() {
        val email = AppHarness.setUpStore(rule)
        rule.runOnUiThread { vm.lockTerminal() }
        AppHarness.idle(rule)
        tap("Login with Email & Password")
        // No login ID is typed; the field is left as it stands after the lock.
        type("Password", "not-it")
        tap("Login")
        // Not this device's password: the cloud is asked (store, then branch logins) and says no.
        ShellSteps.until(rule) { vm.uiState.value.authErrorMessage == "Invalid Email or Password!" }
        rule.onNodeWithText("Invalid Email or Password!").assertExists()
        assertFalse(vm.uiState.value.isAuthenticated)

        tap("Forgot Password?")
        type("Email", email)
        type("Store PIN (4 digits)", "9999")
        type("New Password", "fresh77")
        tap("Reset Password")
        rule.onNodeWithText("Email or Store PIN does not match this device's store account.").assertExists()
        // A wrong PIN leaves the password that setUpStore saved unchanged.
        assertEquals("secret1", LocalStore.loadConfig()["password"])
    }
}
