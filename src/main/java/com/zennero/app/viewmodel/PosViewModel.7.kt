/*
 * Holds the POS screen state and ties it to local storage and the cloud for three jobs: data
 * wipes, license handling and shared table status. A wipe starts in wipeData, which validates the
 * request, wipes orders remotely and finishes on the main thread, while applyDataReset clears each
 * named part from the UI state and persists it. applyLicense creates a trial once, starts one
 * heartbeat coroutine and mirrors license fields into state and config. pushTableStatusChanges
 * always records local change times, but pushes only once tableStatusReady is set and an email
 * exists.
 */
package com.zennero.app.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.zennero.app.data.CustomerCodec
import com.zennero.app.data.FirebaseManager
import com.zennero.app.data.LocalPosStorage
import com.zennero.app.data.LocalStore
import com.zennero.app.model.TableStatus
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class PosViewModel : ViewModel() {

    /**
     * Limits trial creation in applyLicense to one attempt per view model instance.
     */
    private var licenseCreateTried = false
    private var licenseHeartbeat: Job? = null
    /**
     * Ensures the license heartbeat coroutine is launched only once.
     */
    private var licenseTouched = false
    /**
     * Chooses the trial length: 15 days if the account registered this session, otherwise 30.
     */
    private var registeredThisSession = false

    /**
     * Until this is set, pushTableStatusChanges only records local changes and sends nothing.
     */
    @Volatile
    private var tableStatusReady = false

    /**
     * Last status pushed per table id, compared so unchanged statuses are not pushed again.
     */
    private val sharedTableStatus = ConcurrentHashMap<String, String>()
    /**
     * Last status seen locally per table id, used to tell a real change from a first sighting.
     */
    private val lastLocalTableStatus = ConcurrentHashMap<String, String>()
    private val localTableChangedAt = ConcurrentHashMap<String, Long>()
    /**
     * A plain mutable set, so it is accessed under synchronized(cloudOrderIds).
     */
    private val cloudOrderIds: MutableSet<String> = mutableSetOf()

    /**
     * Delete the chosen data with the master PIN, across every linked device.
     */
    fun wipeData(pin: String, parts: Set<String>, onResult: (String) -> Unit) {
        val s = _uiState.value
        // The checks run in this order, so a wrong PIN is reported before the branch or
        // empty-selection messages.
        if (!checkMasterPin(pin)) { onResult("Wrong master PIN."); return }
        if (s.isBranchDevice) { onResult("Data can only be deleted from the main store's device."); return }
        if (parts.isEmpty()) { onResult("Tick at least one thing to delete."); return }
        val eid = s.savedEmail
        val at = System.currentTimeMillis()
        // setOf("orders", "cash") becomes "orders,cash", the same format applyDataReset splits.
        val what = parts.joinToString(",")
        // The wipe callback is moved to the main dispatcher so finishWipe runs on the main thread.
        wipeOrdersEverywhere(eid, at, what, parts.contains("orders")) { ok ->
            viewModelScope.launch(Dispatchers.Main) { finishWipe(ok, onResult, parts, at, what, eid) }
        }
    }

    /**
     * Applies a data reset once per timestamp. `what` is a comma-separated list of the parts
     * to clear ("orders", "cash", "customers", "credit", "stock").
     */
    internal fun applyDataReset(at: Long, what: String, fromThisDevice: Boolean = false) {
        // A missing or unparsable marker counts as 0, so any positive reset time is applied.
        val seen = LocalStore.loadConfig()["dataResetSeen"]?.toLongOrNull() ?: 0L
        // With seen = 1000, a reset at 1000 is skipped and one at 1500 proceeds and stores 1500,
        // so a repeated reset does nothing.
        if (at <= seen) return
        LocalStore.updateConfig(mapOf("dataResetSeen" to at.toString()))
        // Names are trimmed, so "orders, cash" also works; unknown names match no branch below.
        val parts = what.split(',').map { it.trim() }.toSet()
        val email = _uiState.value.savedEmail

        if (parts.contains("orders")) {
            FirebaseManager.dropPendingOrders(email)
            synchronized(cloudOrderIds) {
                cloudOrderIds.clear()
            }
            _uiState.update { s ->
                s.copy(
                    tables = s.tables.map { it.copy(status = TableStatus.AVAILABLE, guestCount = 0, activeOrderId = null) },
                    currentOrder = null,
                    paymentDrafts = emptyMap(),
                    cartItems = emptyList(),
                    discount = 0.0,
                    serviceCharge = 0.0,
                    heldOrders = emptyList(),
                    selectedHistoryOrder = null,
                    customerDrafts = emptyMap(),
                    // Orders created after the reset instant are kept.
                    ordersList = s.ordersList.filter { it.createdAt >= at }
                )
            }
            // Persists only the orders kept by the createdAt filter.
            LocalPosStorage.saveOrders(email, _uiState.value.ordersList)
        }

        if (parts.contains("cash")) {
            _uiState.update {
                it.copy(
                    openingCash = 0.0,
                    cashIn = 0.0,
                    cashOut = 0.0,
                    cashTransactions = emptyList()
                )
            }
            saveCashDrawer()
        }

        // "credit" alone keeps customers but empties their credit entries, while "customers"
        // removes every customer and clears the selection.
        if (parts.contains("customers") || parts.contains("credit")) {
            _uiState.update { s ->
                s.copy(
                    customers = if (parts.contains("customers")) emptyList()
                    else s.customers.map { it.copy(creditEntries = emptyList()) },
                    selectedCustomerId = if (parts.contains("customers")) null else s.selectedCustomerId
                )
            }
            // Only the device that started the reset calls saveCustomers; other devices rewrite
            // just the local config copy.
            if (fromThisDevice) {
                saveCustomers()
            } else {
                LocalStore.updateConfig(mapOf("customers" to CustomerCodec.encode(_uiState.value.customers)))
            }
        }

        if (parts.contains("stock")) {
            // Only items that track stock are zeroed; the rest keep their stock.
            _uiState.update { s ->
                s.copy(allMenuItems = s.allMenuItems.map { if (it.trackStock) it.copy(stock = 0) else it })
            }
            updateFilteredMenuItems()
            if (fromThisDevice) {
                // Only the device that started the reset syncs the catalog to the cloud.
                syncCatalogWithCloud()
            }
        }

        // The backup and snack bar always run, even when no known part name was given.
        scheduleServerBackup()
        showSnackBar(
            if (fromThisDevice) "\uD83D\uDDD1 The chosen data was deleted."
            else "\uD83D\uDDD1 Data was deleted with the master PIN on another device. This device is cleared too."
        )
    }

    /**
     * A null license means none exists yet; only a non-branch device tries to create a trial, and
     * only once.
     */
    private fun applyLicense(email: String, license: Map<String, String>?) {
        val s = _uiState.value
        if (license == null) {
            // No license yet: the main device creates a trial once.
            if (!s.isBranchDevice && !licenseCreateTried) {
                licenseCreateTried = true
                // A 15-day trial adds 15 × 86_400_000 = 1_296_000_000 ms to the current time.
                val days = if (registeredThisSession) 15L else 30L
                FirebaseManager.createTrialLicense(email, s.restaurantName, System.currentTimeMillis() + days * 86_400_000L)
            }
            return
        }

        // resetAt is parsed as a double and then a long, so a value such as "1500.0" works;
        // missing, zero or negative values skip the account reset.
        license["resetAt"]?.toDoubleOrNull()?.toLong()?.takeIf { it > 0L }?.let { applyAccountReset(email, it) }

        if (!licenseTouched) {
            licenseTouched = true
            FirebaseManager.touchLicense(email)
            // Heartbeat: first report after 20 s, then every 5 minutes.
            licenseHeartbeat = viewModelScope.launch {
                delay(20_000L)
                reportDeviceHealth(email)
                shareTimeZoneIfChanged()
                while (true) {
                    delay(300_000L)
                    FirebaseManager.touchLicense(email)
                    reportDeviceHealth(email)
                    shareTimeZoneIfChanged()
                }
            }
        }

        // Any value except exactly "false", including a missing one, counts as active.
        val active = license["active"] != "false"
        // A missing or unparsable expiry becomes 0.
        val expiresAt = license["expiresAt"]?.toDoubleOrNull()?.toLong() ?: 0L
        val plan = license["plan"] ?: ""
        // State and config are written on the first check or when any field differs, which avoids
        // redundant writes.
        if (!s.licenseChecked || s.licenseActive != active || s.licenseExpiresAt != expiresAt || s.licensePlan != plan) {
            _uiState.update {
                it.copy(
                    licenseChecked = true,
                    licenseActive = active,
                    licenseExpiresAt = expiresAt,
                    licensePlan = plan
                )
            }
            LocalStore.updateConfig(
                mapOf(
                    "licenseChecked" to "true",
                    "licenseActive" to active.toString(),
                    "licenseExpiresAt" to expiresAt.toString(),
                    "licensePlan" to plan
                )
            )
        }
    }

    /**
     * Returns true and shows a snack bar when the license blocks new bills; the message depends on
     * whether the license is inactive or expired.
     */
    private fun licenseBlocks(): Boolean {
        val s = _uiState.value
        if (!s.isLicenseBlocked()) return false
        val contact = if (s.supportPhone.isNotBlank()) " Contact: ${s.supportPhone}" else ""
        showSnackBar(
            if (!s.licenseActive) "\u26D4 This POS subscription is not active. New bills are disabled.$contact"
            else "\u26D4 Subscription expired. New bills are disabled until it is renewed.$contact"
        )
        return true
    }

    /** Branch key for shared table status; characters not allowed in database keys become "_". */
    private fun tableStatusBranchKey(): String =
        _uiState.value.branchId.ifBlank { "main" }.replace(Regex("[.#$\\[\\]/]"), "_")

    /** Records local table status changes and pushes the ones that differ from the shared state. */
    internal fun pushTableStatusChanges(current: Map<String, String>) {
        // A first sighting (previous == null) is stored without a change time; only a different
        // later status stamps localTableChangedAt.
        val now = System.currentTimeMillis()
        for ((tableId, status) in current) {
            val previous = lastLocalTableStatus.put(tableId, status)
            if (previous != null && previous != status) {
                localTableChangedAt[tableId] = now
            }
        }
        // Before readiness, the change times above are still recorded, so nothing local is lost.
        if (!tableStatusReady) return
        val email = _uiState.value.savedEmail
        if (email.isBlank()) return
        // A branch id of "north.1" gives the key "north_1", and a blank id gives "main".
        val branchKey = tableStatusBranchKey()
        for ((tableId, status) in current) {
            // If shared says "FREE" and current says "BUSY", shared is updated first and one push
            // is sent; matching entries send nothing.
            if (sharedTableStatus[tableId] != status) {
                sharedTableStatus[tableId] = status
                FirebaseManager.pushTableStatus(email, branchKey, tableId, status, System.currentTimeMillis())
            }
        }
    }
}
