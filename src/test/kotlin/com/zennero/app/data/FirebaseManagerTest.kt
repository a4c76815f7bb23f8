/*
 * Checks FirebaseManager against the in-process database that FirebaseDatabase.getInstance()
 * returns. After useCredentials, each write or listener step is followed by idle(), which drains
 * the main looper so queued callbacks run before the asserts. The first test joins a store, pushes
 * settings twice and checks the stored member entry and the settings listener's latest map. The
 * second checks that the licence listener first reports null, then the trial written by
 * createTrialLicense. Both tests end with stopListening.
 */
package com.zennero.app.data

import android.os.Looper
import com.google.firebase.database.FirebaseDatabase
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** FirebaseManager's own writes and listeners, on the in-process Firebase stand-in (stubs/). */
@RunWith(RobolectricTestRunner::class)
class FirebaseManagerTest {
    /**
     * Each test gets a fresh folder, which dataFolder makes the app's data root before the test
     * runs.
     */
    @get:Rule val tmp = TemporaryFolder()
    private val email = "owner@shop.om"
    private val root = FirebaseDatabase.getInstance().reference

    @Before fun dataFolder() { AppPaths.dataRoot = tmp.root }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * Registers a completion listener and drains the looper so it runs; returns null if the node
     * holds nothing.
     */
    private fun read(path: String): Any? {
        var value: Any? = null
        root.child(path).get().addOnCompleteListener { value = it.result?.value }
        idle()
        return value
    }

    @Test
    fun joinsTheStoreThenPushesAndListensToSettings() {
        FirebaseManager.useCredentials(email, "secret", "")
        val seen = mutableListOf<Map<String, String>>()
        FirebaseManager.listenForSettings(email) { seen += it }
        FirebaseManager.pushSettings(email, mapOf("currency" to "OMR", "tax" to "5"))
        idle()
        @Suppress("UNCHECKED_CAST")
        val members = read("stores/owner@shop_om/members") as Map<String, Map<String, Any?>>
        assertEquals("owner", members.values.single()["role"])
        assertEquals("secret", members.values.single()["key"])
        assertEquals(mapOf("currency" to "OMR", "tax" to "5"), seen.last())

        // The second push replaces the whole map instead of merging: the listener's last value has
        // no tax key left.
        FirebaseManager.pushSettings(email, mapOf("currency" to "USD"))
        idle()
        assertEquals(mapOf("currency" to "USD"), seen.last())
        FirebaseManager.stopListening()
    }

    @Test
    fun licenceIsNullUntilATrialIsWritten() {
        FirebaseManager.useCredentials(email, "secret", "")
        val seen = mutableListOf<Map<String, String>?>()
        FirebaseManager.listenForLicense(email) { seen += it }
        idle()
        // single() also proves the listener fired exactly once, with null, before any trial
        // existed.
        assertNull(seen.single())
        FirebaseManager.createTrialLicense(email, "Shop", expiresAt = 5_000L)
        idle()
        assertEquals("trial", seen.last()?.get("plan"))
        // The number passed as expiresAt comes back as text, since the listener hands over a map
        // of strings.
        assertEquals("5000", seen.last()?.get("expiresAt"))
        FirebaseManager.stopListening()
    }
}
