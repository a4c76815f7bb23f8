package com.zennero.app.ui.screens

// No-op callback for checkAllPrintersStatus when the counts are not needed.
internal object PrinterStatusCallback : Function2<Int, Int, Unit> {
    /**
     * Both counts are ignored; used where only the refresh matters.
     */
    override fun invoke(online: Int, total: Int) {}
}
