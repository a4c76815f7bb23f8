/*
 * Implements the function type, so it can be passed directly as a completion callback that resumes
 * a suspended caller.
 */
package com.zennero.app.viewmodel

import com.zennero.app.data.ServerBackup
import kotlin.coroutines.resume
import kotlinx.coroutines.CancellableContinuation

/** Callback that resumes [cont] with the received order changes while it is still active. */
private class OrderChangesResume(
    private val cont: CancellableContinuation<ServerBackup.OrderChanges?>
) : (ServerBackup.OrderChanges?) -> Unit {
    /**
     * After the first resume the continuation is no longer active, so repeat calls are ignored.
     */
    override fun invoke(changes: ServerBackup.OrderChanges?) {
        if (cont.isActive) cont.resume(changes)
    }
}
