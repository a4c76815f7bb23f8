/*
 * Manages the point-of-sale screen's background work: checking for and installing app updates,
 * remembering login ids, polling the server for orders and catalog changes, and pushing catalog or
 * wipe requests to the server. Every result is written into the shared UI state flow with atomic
 * `update` calls, often from plain threads or the Default dispatcher rather than the main thread.
 * The update install runs as one sequence: a download on a worker thread reports progress into the
 * state, then the file goes to the platform installer. Each polling starter cancels its earlier
 * job first, so only one loop of each kind runs.
 */
package com.zennero.app.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.zennero.app.data.AppPaths
import com.zennero.app.data.AppUpdate
import com.zennero.app.data.FirebaseManager
import com.zennero.app.data.LocalPosStorage
import com.zennero.app.data.LocalStore
import com.zennero.app.data.OnlineOrder
import com.zennero.app.data.PlatformHooks
import com.zennero.app.data.ServerBackup
import com.zennero.app.model.Category
import com.zennero.app.model.MenuItem
import com.zennero.app.model.OrderRecord
import com.zennero.app.model.RestaurantTable
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import java.io.File

class PosViewModel : ViewModel() {

    val uiState: StateFlow<PosUiState> = _uiState.asStateFlow()

    // Assigned during construction elsewhere in this class.
    val onlineOrders: MutableStateFlow<List<OnlineOrder>>
    val clock: StateFlow<String>

    // ── Update ──────────────────────────────────────────────────────────────

private fun checkForUpdate() {
    if (PlatformHooks.storeBuild) return     // Play/App Store builds update via the store
    Thread {
        val update = AppUpdate.check()
        // A previously dismissed banner stays hidden only for the same version.
        _uiState.update {
            // The dismissed flag survives only when the new version matches the stored one. For
            // example, if 2.1 was dismissed and the check returns 2.1 again, it stays hidden; if
            // it returns 2.2, the flag resets to false.
            it.copy(
                availableUpdate = update,
                updateDismissed = if (update?.version == it.availableUpdate?.version) it.updateDismissed else false
            )
        }
    }.start()
}

fun dismissUpdate() {
    if (_uiState.value.availableUpdate?.required == true) return   // blocking upgrades can't be dismissed
    _uiState.update { it.copy(updateDismissed = true) }
}

fun installAvailableUpdate() {
    val update = _uiState.value.availableUpdate ?: return
    // A non-null progress means a download is running, so a second tap is ignored.
    if (_uiState.value.updateProgress != null) return
    // Progress is set to 0 before the thread starts, so the guard above already rejects a repeat
    // call made in the meantime.
    _uiState.update { it.copy(updateProgress = 0) }
    Thread {
        val ext = if (AppPaths.dataRoot != null) "apk" else "exe"   // Android vs Windows desktop
        // Files left from earlier downloads are deleted before the new file is written.
        val dir = AppPaths.dataDir("updates").apply { listFiles()?.forEach { it.delete() } }
        val dest = File(dir, "RPOS_Update_${update.version}.$ext")
        val ok = AppUpdate.download(update.url, dest) { pct ->
            _uiState.update { it.copy(updateProgress = pct.toInt()) }
        }
        // Progress is cleared before the result is checked, so the progress display ends and a
        // retry is allowed whether or not the download worked.
        _uiState.update { it.copy(updateProgress = null) }
        if (!ok) {
            showSnackBar("⚠️ Update download failed. Check the internet and try again.")
            return@Thread
        }
        // Hand the downloaded file to the platform installer; it returns an error text or null.
        val error = PlatformHooks.installUpdate.let { if (it == null) "Updating is not supported on this device." else it(dest) }
        showSnackBar(if (error == null) "Installing RPOS ${update.version}…" else "⚠️ $error")
    }.start()
}

    // ── “Remember login” ────────────────────────────────────────────────────

    internal fun rememberLogin(id: String) {
        _uiState.update { it.copy(savedEmail = id) }
        // Keep the 12 most recent distinct ids, newest first.
        val ids = (listOf(id) + knownLoginIds())
            .distinctBy { it.lowercase() }
            .take(12)
        // The ids are saved as one newline-joined string, which `knownLoginIds` splits again. For
        // example, "Bob" with stored "bob\nann" gives ["Bob", "ann"], because case-insensitive
        // dedupe keeps the first occurrence.
        LocalStore.updateConfig(mapOf(
            "lastLoginId" to id,
            "loginIds" to ids.joinToString("\n"),
        ))
    }

    /** The login ids remembered on this machine (most recent first), plus the saved email
     *  and the branch login id when they are set. */
    fun knownLoginIds(): List<String> {
        val s = _uiState.value
        // Stored ids come first, then the saved email and branch id, and duplicates are removed
        // ignoring case, so earlier entries win.
        return ((LocalStore.getConfig("loginIds") ?: "").split("\n").map { it.trim() }.filter { it.isNotBlank() } +
            listOf(s.savedEmail, s.branchLoginId).filter { it.isNotBlank() }).distinctBy { it.lowercase() }
    }

    // ── Background order and catalog polling ──

    private var orderPollJob: Job? = null
    private var catalogPollJob: Job? = null
    /**
     * These flags are read by the polling loops on the Default dispatcher while other code writes
     * them, which is why they are marked volatile.
     */
    @Volatile internal var catalogDirty = false
    @Volatile var addItemOnly = false
    @Volatile internal var catalogEditedAt = 0L

    private fun startOrderPolling(
        email: String,
        onReset: (Long, String) -> Unit,
        onOrdersUpdated: (List<OrderRecord>) -> Unit
    ) {
        // Cancelling the old job first ensures that a restart, for example with another email,
        // never leaves two loops polling.
        orderPollJob?.cancel()
        orderPollJob = viewModelScope.launch(kotlinx.coroutines.Dispatchers.Default) {
            orderPollingLoop(onReset, onOrdersUpdated, email)
        }
    }

    /**
     * Polls the server's catalog every 5s (each fetch limited to 30s) and applies it when its
     * version changes. Pending local catalog edits are synced first.
     */
    private fun startCatalogPolling(
        email: String,
        onCatalog: (List<Category>, List<MenuItem>, List<RestaurantTable>) -> Unit
    ) {
        catalogPollJob?.cancel()
        catalogPollJob = viewModelScope.launch(Dispatchers.Default) {
            // The version starts at 0, so the first fetch that returns a catalog with a non-zero
            // version is applied.
            var lastVersion = 0L
            while (true) {
                if (catalogDirty) {
                    try {
                        // A failed sync is swallowed so that the loop keeps polling.
                        syncCatalogWithCloud(false)
                    } catch (e: Exception) {
                    }
                }
                // A timeout gives null here, which turns into version 0 and no catalog, so nothing
                // is applied on that pass.
                val state = kotlinx.coroutines.withTimeoutOrNull(30_000) {
                    fetchCatalogState(email, lastVersion)
                }
                val version = state?.version ?: 0L
                val catalog = state?.catalog
                // With lastVersion 7, a fetch returning version 7 is skipped, while version 8 is
                // applied and becomes the new lastVersion.
                if (catalog != null && version != lastVersion) {
                    lastVersion = version
                    // Tables decoded from the JSON are dropped, and the callback always receives
                    // an empty table list.
                    val (cats, items, _) = LocalPosStorage.catalogFromJson(catalog)
                    onCatalog(cats, items, emptyList())
                }
                delay(5_000)
            }
        }
    }

    /** Catalog JSON with its last edit time, for the LAN server. */
    internal fun lanCatalogJson(s: PosUiState) =
        LocalPosStorage.catalogToJson(catalogCategoriesForPush(s), catalogItemsForPush(s), s.tables)
            .put("at", catalogEditedAt)

    /**
     * The platform label sent with the catalog follows the same dataRoot test that picks the
     * update file type.
     */
    private fun pushCatalogToServer(email: String, s: PosUiState, onDone: (Boolean) -> Unit = {}) {
        val catalog = LocalPosStorage.catalogToJson(catalogCategoriesForPush(s), catalogItemsForPush(s), s.tables)
        // Sends the catalog with the backup token; reports false when there is no token.
        FirebaseManager.backupToken { token ->
            if (token != null) ServerBackup.sendCatalogNow(email, token, if (AppPaths.dataRoot != null) "android" else "pc", catalog, onDone)
            else onDone(false)
        }
    }

    private fun wipeOrdersEverywhere(
        email: String,
        at: Long,
        what: String,
        deleteOrders: Boolean,
        onDone: (Boolean) -> Unit
    ) {
        // Without a backup token, the wipe reports false and no request is sent.
        FirebaseManager.backupToken { token ->
            if (token == null) { onDone(false); return@backupToken }
            com.zennero.app.data.ServerBackup.wipeOrders(email, token, at, what, deleteOrders, onDone)
        }
    }

}
