/*
 * Calls backup scheduling, then QR menu publishing, synchronously on PosViewModel.
 */
package com.zennero.app.viewmodel

internal fun afterRemoteSettings(model: PosViewModel) {
    model.scheduleServerBackup()
    model.publishQrMenuIfChanged()
}
