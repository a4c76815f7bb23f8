/*
 * Wraps the callback-based token lookup and catalog fetch in one suspending call. The isActive
 * checks keep a cancelled or already-resumed caller from being resumed a second time.
 */
package com.zennero.app.viewmodel

import com.zennero.app.data.FirebaseManager
import com.zennero.app.data.ServerBackup
import kotlin.coroutines.resume
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.suspendCancellableCoroutine

/** Catalog state via a backup token and one catalog read; null when no token is available. */
private suspend fun catalogStatePoll(email: String, version: Ref.LongRef): ServerBackup.CatalogState? =
    suspendCancellableCoroutine { cont ->
        FirebaseManager.backupToken { token ->
            if (token == null) { if (cont.isActive) cont.resume(null); return@backupToken }
            // The shared version is read only once the token arrives, so it reflects any change
            // made while the token was pending.
            ServerBackup.fetchCatalog(email, token, version.element) { state ->
                if (cont.isActive) cont.resume(state)
            }
        }
    }
