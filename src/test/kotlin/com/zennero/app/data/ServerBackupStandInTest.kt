package com.zennero.app.data

import com.zennero.app.model.OrderItemRecord
import com.zennero.app.model.OrderRecord
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** ServerBackup and RecordSync against the backup server's stand-in (https://backup.example). */
@RunWith(RobolectricTestRunner::class)
class ServerBackupStandInTest {
    /**
     * Fresh folder per test, made the app's data root in dataFolder.
     */
    @get:Rule val tmp = TemporaryFolder()
    private val email = "owner${System.nanoTime()}@shop.om"

    @Before fun dataFolder() { AppPaths.dataRoot = tmp.root }

    /**
     * Everything but id and total is fixed, so restored orders can be compared to sent ones as
     * whole records.
     */
    private fun order(id: String, total: String) = OrderRecord(id = id, source = "Table 2", itemsSummary = "1x Tea",
        itemsList = listOf(OrderItemRecord("Tea", 1, 0.2)), totalAmount = total, paymentMode = "Cash", isPaid = true,
        statusText = "Paid", timeAgo = "09:00", createdAt = 1_000L)

    /**
     * Returns the callback's error text, or null when the backup went through.
     */
    private fun backup(catalog: JSONObject, settings: Map<String, String>, orders: List<OrderRecord>): String? =
        StandIns.await { done -> ServerBackup.backup(email, "token", "pc", catalog, settings, orders) { done(it) } }

    /**
     * Carries result and error as one pair through await, then requires no error and a result.
     */
    private fun restore(): ServerBackup.Restored =
        StandIns.await<Pair<ServerBackup.Restored?, String?>> { done -> ServerBackup.restore(email, "token") { r, e -> done(r to e) } }
            .let { (r, e) -> assertNull(e); r!! }

    @Test
    fun backupThenRestoreGivesBackWhatWasSent() {
        val catalog = JSONObject().put("items", JSONArray().put(JSONObject().put("id", "m1").put("name", "Tea")))
        val first = order("#A-1", "OMR 0.200")
        assertNull(backup(catalog, mapOf("currency" to "OMR"), listOf(first, order("#A-2", "OMR 0.400"))))
        // A successful backup records a positive time for this e-mail.
        assertTrue(ServerBackup.lastBackupAt(email) > 0)

        // Only the changed order goes up again; the restore holds its new version and the other one.
        assertNull(backup(catalog, mapOf("currency" to "OMR"), listOf(first.copy(totalAmount = "OMR 0.300"), order("#A-2", "OMR 0.400"))))
        val r = restore()
        // Catalogs are compared by their JSON text.
        assertEquals(catalog.toString(), r.catalog.toString())
        assertEquals(mapOf("currency" to "OMR"), r.settings)
        // Sorted by id, as the restore's order is not part of the check.
        assertEquals(listOf(first.copy(totalAmount = "OMR 0.300"), order("#A-2", "OMR 0.400")), r.orders.sortedBy { it.id })

        // Other devices read the catalog version and the changed orders.
        val state = StandIns.await<ServerBackup.CatalogState?> { ServerBackup.fetchCatalog(email, "token", 0L, it) }!!
        // Version 0 asks for everything, so the full catalog comes back together with its current
        // version.
        assertEquals(catalog.toString(), state.catalog.toString())
        // Asking with the current version yields no catalog, as nothing is newer.
        assertNull(StandIns.await<ServerBackup.CatalogState?> { ServerBackup.fetchCatalog(email, "token", state.version, it) }!!.catalog)
        // Of the ids given, only those the server does not hold come back.
        assertEquals(listOf("#B-9"), ServerBackup.missingOrders(email, "token", listOf("#A-1", "#B-9")))
    }

    @Test
    fun recordsGoUpAndComeBack() {
        RecordSync.enqueue(RecordSync.Rec("expense", "e1", "b1", 1L, false, "{\"amount\":2}"))
        // Same kind and id again with v 2; only this later version should survive.
        RecordSync.enqueue(RecordSync.Rec("expense", "e1", "b1", 2L, false, "{\"amount\":3}"))
        RecordSync.enqueue(RecordSync.Rec("cash", "c1", "b1", 5L, true, "{}"))
        // flush reports success and leaves nothing queued.
        assertTrue(RecordSync.flush(email, "token"))
        assertEquals(0, RecordSync.pendingCount())
        // Pulling since 0 for expense alone leaves out the cash record; the second value is the
        // server's time.
        val (recs, now) = RecordSync.pull(email, "token", 0L, listOf("expense"))!!
        assertEquals(listOf("e1" to 2L), recs.map { it.id to it.v })
        assertEquals("{\"amount\":3}", recs.single().data)
        assertTrue(now > 0)
    }
}
