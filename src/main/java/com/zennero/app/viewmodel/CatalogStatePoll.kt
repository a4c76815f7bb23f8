/*
 * Wraps the callback-based token lookup and catalog fetch in one suspending call. The isActive
 * checks keep a cancelled or already-resumed caller from being resumed a second time.
 */
package com.zennero.app.viewmodel

import com.zennero.app.data.FirebaseManager
import com.zennero.app.data.ServerBackup
import kotlin.coroutines.resume
import kotlinx.coroutines.suspendCancellableCoroutine

/** Catalog state via a backup token and one catalog read; null when no token is available. */
internal suspend fun catalogStatePoll(email: String, version: Long): ServerBackup.CatalogState? =
    suspendCancellableCoroutine { cont ->
        FirebaseManager.backupToken { token ->
            if (token == null) { if (cont.isActive) cont.resume(null); return@backupToken }
            ServerBackup.fetchCatalog(email, token, version) { state ->
                if (cont.isActive) cont.resume(state)
            }
        }
    }
