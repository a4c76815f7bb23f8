package com.zennero.app.viewmodel

/**
 * Starts a server backup by delegating to scheduleServerBackup.
 */
internal fun PosViewModel.scheduleBackupAfterPush() {
        scheduleServerBackup()
}
