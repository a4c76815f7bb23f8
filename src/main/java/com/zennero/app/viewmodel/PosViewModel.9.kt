/*
 * Runs the server backup and restore flow for the signed-in store, keyed by its saved email. A
 * periodic loop and manual calls first get a cloud token, then send or fetch the catalog, shared
 * settings and orders. Results go into the shared UI state through atomic updates, and
 * finishServerBackup ends every run. A restore merges into local data rather than replacing it,
 * then pushes the merged data back out. lastSettingsPushAt marks a 12-second window in which
 * remote settings are taken as echoes of a local push.
 */
package com.zennero.app.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.zennero.app.data.AppPaths
import com.zennero.app.data.FirebaseManager
import com.zennero.app.data.LocalPosStorage
import com.zennero.app.data.LocalStore
import com.zennero.app.data.ServerBackup
import com.zennero.app.model.MenuItem
import com.zennero.app.model.OrderRecord
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import org.json.JSONObject

class PosViewModel : ViewModel() {

    @Volatile
    private var baseCatalogItems: List<MenuItem> = emptyList()

    /**
     * A restore resets this to 0 so the 12-second check cannot skip restored settings; for
     * example, a push made 5 s earlier gives 5000 < 12000, which would otherwise skip them.
     */
    @Volatile
    private var lastSettingsPushAt: Long = 0L

    /**
     * Set before launching so repeat calls never start a second loop for this view model.
     */
    private var periodicBackupStarted = false

    /**
     * Config keys that appPrefsJson copies out of the local config.
     */
    private val APP_PREF_KEYS: List<String>

    /**
     * Refreshes the last-backup time on every call, even when the loop is already running; the
     * loop lives in viewModelScope, so it stops when the view model is cleared.
     */
    private fun startPeriodicServerBackup() {
        _uiState.update { it.copy(lastServerBackupAt = ServerBackup.lastBackupAt(it.savedEmail)) }
        if (periodicBackupStarted) return
        periodicBackupStarted = true
        viewModelScope.launch {
            // First backup one minute after start, then every six hours.
            delay(60_000L)
            while (true) {
                backupToServerNow(false)
                delay(21_600_000L)
            }
        }
    }

    /**
     * Always clears the running flag. An automatic run keeps the previous message and shows no
     * snackbar, so only manual runs report to the user.
     */
    private fun finishServerBackup(message: String?, manual: Boolean) {
        _uiState.update {
            it.copy(
                serverBackupRunning = false,
                serverBackupMessage = if (manual) message else it.serverBackupMessage
            )
        }
        if (manual && message != null) {
            showSnackBar(message)
        }
    }

    /**
     * A blank email returns with no state change. Automatic runs never set the running flag, so
     * only manual runs show progress.
     */
    fun backupToServerNow(manual: Boolean = true) {
        val email = _uiState.value.savedEmail
        if (email.isBlank()) return
        if (manual) {
            _uiState.update { it.copy(serverBackupRunning = true, serverBackupMessage = null) }
        }
        FirebaseManager.backupToken { token ->
            if (token == null) {
                finishServerBackup(
                    "\u26a0\ufe0f Backup failed: not connected to the cloud. Check the internet.",
                    manual
                )
                return@backupToken
            }
            // The state is read again after the token arrives, so the upload reflects data current
            // at send time rather than at call time.
            val state = _uiState.value
            // The signed-in store changed while waiting for the token.
            if (state.savedEmail != email) return@backupToken
            ServerBackup.backup(
                email,
                token,
                if (AppPaths.dataRoot != null) "android" else "pc",
                LocalPosStorage.catalogToJson(
                    catalogCategoriesForPush(state),
                    catalogItemsForPush(state),
                    state.tables
                ),
                sharedSettings(state),
                state.ordersList
            ) { error: String? ->
                if (error == null) {
                    // The timestamp is refreshed only on success; a failure leaves the previous
                    // one in place.
                    _uiState.update { it.copy(lastServerBackupAt = ServerBackup.lastBackupAt(email)) }
                }
                finishServerBackup(
                    if (error == null) "\u2705 Backup saved on the server." else "\u26a0\ufe0f Backup failed: $error",
                    manual
                )
            }
        }
    }

    fun restoreFromServerBackup() {
        val email = _uiState.value.savedEmail
        if (email.isBlank()) return
        // A restore is always treated as manual, so its outcome is always shown.
        _uiState.update { it.copy(serverBackupRunning = true, serverBackupMessage = null) }
        FirebaseManager.backupToken { token ->
            if (token == null) {
                finishServerBackup(
                    "\u26a0\ufe0f Restore failed: not connected to the cloud. Check the internet.",
                    true
                )
                return@backupToken
            }
            ServerBackup.restore(email, token) { restored, error ->
                if (restored == null || _uiState.value.savedEmail != email) {
                    // When the store changed, error may be null, so the fallback text names the
                    // cause.
                    finishServerBackup("\u26a0\ufe0f Restore failed: " + (error ?: "store changed"), true)
                    return@restore
                }
                val (categories, items, tables) = LocalPosStorage.catalogFromJson(restored.catalog)
                val hasCatalog = categories.isNotEmpty() || items.isNotEmpty() || tables.isNotEmpty()
                // This is assigned inside the update lambda. Because update can rerun the lambda
                // on contention, the value left after it returns matches the state that was
                // actually committed.
                var missingOrders: List<OrderRecord> = emptyList()
                _uiState.update { current ->
                    // Only orders this device doesn't have yet (and, on a branch device, only its branch's).
                    val knownIds = current.ordersList.map { it.id }.toSet()
                    missingOrders = restored.orders.filter { record ->
                        !knownIds.contains(record.id) &&
                            (!current.isBranchDevice || record.branchId == current.branchId)
                    }
                    if (hasCatalog) {
                        baseCatalogItems = items
                    }
                    val withCatalog = if (hasCatalog) {
                        current.copy(catalogCategories = categories, catalogItems = items)
                    } else {
                        current
                    }
                    // Without a restored catalog, the current derived lists are kept unchanged.
                    val visible = if (hasCatalog) visibleCategories(categories, current) else current.categories
                    val effective = if (hasCatalog) effectiveItems(items, withCatalog) else current.allMenuItems
                    // Restored tables keep the live status of matching local tables.
                    val mergedTables = if (hasCatalog) {
                        tables.map { table ->
                            current.tables.firstOrNull { it.id == table.id }?.let { existing ->
                                table.copy(
                                    status = existing.status,
                                    occupiedDurationMinutes = existing.occupiedDurationMinutes,
                                    activeOrderId = existing.activeOrderId
                                )
                            } ?: table
                        }
                    } else {
                        current.tables
                    }
                    // Missing orders are placed before existing ones in the list.
                    withCatalog.copy(
                        tables = mergedTables,
                        categories = visible,
                        allMenuItems = effective,
                        ordersList = missingOrders + current.ordersList
                    )
                }
                // After the atomic update, the filtered menu is refreshed and the restored catalog
                // is pushed to the cloud.
                updateFilteredMenuItems()
                if (hasCatalog) {
                    syncCatalogWithCloud()
                }
                if (missingOrders.isNotEmpty()) {
                    // Orders are saved locally first, then each restored order is pushed
                    // individually under the captured email.
                    LocalPosStorage.saveOrders(_uiState.value.savedEmail, _uiState.value.ordersList)
                    for (record in missingOrders) {
                        pushOrderEverywhere(email, record)
                    }
                }
                if (restored.settings.isNotEmpty()) {
                    lastSettingsPushAt = 0L
                    applyRemoteSettings(restored.settings)
                    syncSettingsToCloud()
                }
                // The counts are the restored totals, not the changes; missing orders counts only
                // orders that were newly added.
                finishServerBackup(
                    "\u2705 Restored " + categories.size + " categories, " + items.size +
                        " items, " + tables.size + " tables and " + missingOrders.size +
                        " missing orders.",
                    true
                )
            }
        }
    }

    /**
     * When remote is empty, local settings are pushed only if at least one local setting is set.
     * Otherwise, remote values are applied unless a local push happened within 12 s.
     */
    private fun applyRemoteSettings(remote: Map<String, String>) {
        val state = _uiState.value
        if (remote.isEmpty()) {
            // Nothing in the cloud yet: push local settings if there are any.
            if (state.staffMembers.isNotEmpty() || state.customers.isNotEmpty() ||
                state.restaurantNameAr.isNotBlank() || state.logoImagePath != null ||
                state.branches.isNotEmpty() || state.qrId.isNotBlank()
            ) {
                syncSettingsToCloud()
            }
        } else if (System.currentTimeMillis() - lastSettingsPushAt >= 12_000L) {
            // Remote settings arriving within 12 s of a local push are ignored.
            val remoteQrId = remote["qrId"] ?: ""
            if (remoteQrId.isNotBlank() && remoteQrId != state.qrId) {
                setQrId(remoteQrId)
            }
            // Computed from the snapshot taken before setQrId. A blank remote ID with a local ID
            // set means the local ID gets pushed after applying.
            val pushLocalQrId = remoteQrId.isBlank() && state.qrId.isNotBlank()
            applySharedSettings(remote, state)
            if (pushLocalQrId) {
                syncSettingsToCloud()
            }
        }
    }

    /**
     * Builds JSON from only the keys present in the config; absent keys are omitted, so an empty
     * key list yields "{}".
     */
    private fun appPrefsJson(): String {
        val config = LocalStore.loadConfig()
        val json = JSONObject()
        for (key in APP_PREF_KEYS) {
            val value = config[key]
            if (value != null) {
                json.put(key, value)
            }
        }
        return json.toString()
    }
}
