/*
 * Keeps point-of-sale UI state for parking and resuming table orders, and for backing up each
 * device's printer list next to other devices' backups. Holding moves a table's cart into the held
 * list and frees the table, while resuming puts the items back on a table and marks it occupied.
 * Printer backups form one JSON object keyed by device key. applyPrinterBackup restores this
 * device's printers only while the local list is empty and unedited, and otherwise pushes local
 * changes. savePrinters sets printersEditedHere, so later remote data can no longer replace local
 * printers.
 */
package com.zennero.app.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.zennero.app.data.HealthLog
import com.zennero.app.data.LocalStore
import com.zennero.app.data.PlatformHooks
import com.zennero.app.data.SettingsCodec
import com.zennero.app.model.HeldOrder
import com.zennero.app.model.PrinterConfig
import com.zennero.app.model.PrinterUtils
import com.zennero.app.model.TableStatus
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import org.json.JSONObject

class PosViewModel : ViewModel() {
    /**
     * Guards startPrinterWatch so its two endless loops are launched only once per ViewModel.
     */
    private var printerWatchStarted = false
    /**
     * Once true, applyPrinterBackup never restores remote printers, and encodePrinterBackups
     * writes this device's entry even for an empty list, so removing every printer is also backed
     * up.
     */
    @Volatile private var printersEditedHere = false
    /**
     * Last parsed remote backups keyed by device key; keys whose value is not a JSON object are
     * dropped.
     */
    @Volatile private var remotePrinterBackups: Map<String, JSONObject> = emptyMap()

    fun closeHoldOrderDialog() { _uiState.update { it.copy(showHoldOrderDialog = false) } }

    fun holdCurrentOrder() {
        val state = _uiState.value
        val selectedTable = state.selectedTable
        if (selectedTable != null && state.activeCart.isNotEmpty()) {
            val heldOrder = HeldOrder("HOLD-" + System.currentTimeMillis(), selectedTable.number, selectedTable.name, state.activeCart, SimpleDateFormat("hh:mm a", Locale.ENGLISH).format(Date()), state.subtotal, state.grandTotal)
            _uiState.update {
                // Dropping the table's order and resetting it to AVAILABLE with zero guests frees
                // it; selectedTable is re-read from the new list so it carries that status.
                val newTableOrders = it.tableOrders.toMutableMap(); newTableOrders.remove(selectedTable.id)
                val newTables = it.tables.map { t -> if (t.id == selectedTable.id) t.copy(status = TableStatus.AVAILABLE, guestCount = 0) else t }
                it.copy(tables = newTables, selectedTable = newTables.find { t -> t.id == selectedTable.id }, tableOrders = newTableOrders, activeCart = emptyList(), heldOrders = it.heldOrders + heldOrder)
            }
            showSnackBar("Order for ${selectedTable.name} held successfully")
        } else { showSnackBar("No active order to hold") }
    }

    fun resumeHeldOrder(heldOrder: HeldOrder) {
        _uiState.update {
            // Prefer the table with the held order's number, then the selected table
            val targetTable = it.tables.firstOrNull { t -> t.number == heldOrder.tableNumber } ?: it.selectedTable
            // With no matching number and no selected table, the order lands on table id "t1".
            val targetId = targetTable?.id ?: "t1"
            val newTableOrders = it.tableOrders.toMutableMap(); newTableOrders[targetId] = heldOrder.items
            val currentTables = it.tables.map { t -> if (t.id == targetId) t.copy(status = TableStatus.OCCUPIED, guestCount = 1) else t }
            it.copy(tables = currentTables, selectedTable = currentTables.find { t -> t.id == targetId }, tableOrders = newTableOrders, activeCart = heldOrder.items, heldOrders = it.heldOrders.filter { ho -> ho.id != heldOrder.id }, showHoldOrderDialog = false)
        }
        showSnackBar("Resumed order for Table ${heldOrder.tableNumber}")
    }

    /**
     * Name falls back from the platform hook to the COMPUTERNAME variable, then to "POS PC".
     */
    private fun getThisDeviceName(): String = PlatformHooks.deviceName ?: System.getenv("COMPUTERNAME") ?: "POS PC"
    /**
     * For example, a name of " Front Desk " gives the key "pc:front desk".
     */
    private fun getThisDeviceKey(): String = PlatformHooks.deviceKey ?: ("pc:" + getThisDeviceName().trim().lowercase())

    private fun encodePrinterBackups(s: PosUiState): String {
        val all = JSONObject(); remotePrinterBackups.forEach { (k, v) -> all.put(k, v) }
        // Other devices' entries are copied first, so this device's entry replaces any older copy
        // under its own key.
        if (s.printersList.isNotEmpty() || printersEditedHere) all.put(getThisDeviceKey(), JSONObject().put("name", getThisDeviceName()).put("printers", SettingsCodec.encodePrinters(s.printersList)))
        return all.toString()
    }

    private fun applyPrinterBackup(remote: Map<String, String>) {
        remotePrinterBackups = try {
            // A missing or blank field parses as an empty object, and any parse failure leaves an
            // empty map.
            val all = JSONObject(remote["devicePrinters"].orEmpty().ifBlank { "{}" })
            all.keys().asSequence().mapNotNull { k -> all.optJSONObject(k)?.let { k to it } }.toMap()
        } catch (e: Exception) { emptyMap() }
        // Falls back to a case-insensitive name match, so a device whose key changed can still
        // find its backup.
        val mine = remotePrinterBackups[getThisDeviceKey()] ?: remotePrinterBackups.values.firstOrNull { it.optString("name").equals(getThisDeviceName(), true) }
        val currentPrinters = _uiState.value.printersList
        if (currentPrinters.isEmpty() && !printersEditedHere) {
            val restored = SettingsCodec.decodePrinters(mine?.optString("printers"))
            if (restored.isNotEmpty()) {
                _uiState.update { it.copy(printersList = restored) }
                LocalStore.updateConfig(mapOf("printers" to SettingsCodec.encodePrinters(restored)))
                checkAllPrintersStatus { _, _ -> }
                showSnackBar("✅ Your printers are connected again.")
            }
        } else if (currentPrinters.isNotEmpty()) {
            val currentEncoded = SettingsCodec.encodePrinters(currentPrinters)
            // Pushes only when the stored copy differs from the current encoding, which avoids a
            // sync on every read.
            if (remotePrinterBackups[getThisDeviceKey()]?.optString("printers") != currentEncoded) syncSettingsToCloud()
        }
    }

    private fun startPrinterWatch() {
        if (printerWatchStarted) return
        printerWatchStarted = true
        // Checks printer status every 30 seconds, skipping the check while no printers exist.
        viewModelScope.launch { while (true) { if (_uiState.value.printersList.isNotEmpty()) checkAllPrintersStatus { _, _ -> }; delay(30_000) } }
        // Every 30 minutes on the IO dispatcher, printers whose maintain call returns false are
        // logged by name; exceptions are swallowed so the loop keeps running.
        viewModelScope.launch(Dispatchers.IO) { while (true) { delay(30 * 60 * 1000L); try { val silent = _uiState.value.printersList.filter { !PrinterUtils.maintain(it.address) }; if (silent.isNotEmpty()) HealthLog.error("Printer reset: no answer from " + silent.joinToString { it.name }) } catch (e: Exception) { /* retried on the next round */ } } }
    }

    private fun savePrinters() { printersEditedHere = true; publishPictureStyles(); LocalStore.updateConfig(mapOf("printers" to SettingsCodec.encodePrinters(_uiState.value.printersList))); syncSettingsToCloud() }
    /**
     * The printer is appended and saved before its status is refreshed.
     */
    fun addPrinter(printer: PrinterConfig) { _uiState.update { it.copy(printersList = it.printersList + printer) }; savePrinters(); refreshPrinterStatus(printer.id) }
}
