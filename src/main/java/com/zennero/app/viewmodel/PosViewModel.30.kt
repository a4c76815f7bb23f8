/*
 * Keeps the printer list and orders in a shared UI state flow. It also checks whether printers are
 * reachable and builds a device health report for Firebase. Printer edits go through
 * `_uiState.update` and then call `savePrinters`. Status checks run on the IO dispatcher and write
 * "Online" or "Unavailable" back into the entry with the same id, re-reading the latest state. The
 * health report and order ids are built from a snapshot of the current state.
 */
package com.zennero.app.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.zennero.app.data.DeviceLocation
import com.zennero.app.data.FirebaseManager
import com.zennero.app.data.HealthLog
import com.zennero.app.data.PlatformHooks
import com.zennero.app.model.OrderRecord
import com.zennero.app.model.PrinterConfig
import com.zennero.app.model.PrinterUtils
import com.zennero.app.model.dailyOrderNo
import java.net.InetAddress
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

class PosViewModel : ViewModel() {

    // Hand the print module a lookup that resolves a printer address to its
    // picture style, defaulting to "Bands".
    private fun publishPictureStyles() {
        // The lambda reads `_uiState.value` each time it is called, so later printer edits are
        // seen without publishing it again.
        PrinterUtils.setStyleLookup { addr ->
            _uiState.value.printersList.firstOrNull { it.address == addr }?.pictureStyle ?: "Bands"
        }
    }

    fun updatePrinter(updatedPrinter: PrinterConfig) {
        // Only the entry with a matching id is replaced. If no id matches, the list stays the same
        // but is still saved, and the status refresh returns early.
        _uiState.update { s -> s.copy(printersList = s.printersList.map { if (it.id == updatedPrinter.id) updatedPrinter else it }) }
        savePrinters()
        // This must run after the update so the refresh reads the new address, port and connection
        // type.
        refreshPrinterStatus(updatedPrinter.id)
    }

    fun removePrinter(printerId: String) {
        _uiState.update { s -> s.copy(printersList = s.printersList.filter { it.id != printerId }) }
        savePrinters()
    }

    fun updatePrintersList(newList: List<PrinterConfig>) {
        _uiState.update { it.copy(printersList = newList) }
        savePrinters()
    }

    // Re-check one printer's reachability and store the result.
    private fun refreshPrinterStatus(printerId: String) {
        // A printer removed before this call ends the refresh here without starting any work.
        val p = _uiState.value.printersList.firstOrNull { it.id == printerId } ?: return
        viewModelScope.launch(Dispatchers.IO) {
            // USB printers are counted as online without a network check.
            val online = p.connectionType == "usb" ||
                PrinterUtils.checkPrinterOnlineStatus(p.address, p.port, p.connectionType)
            // The result is mapped onto the latest state by id, so a printer removed during the
            // check is not added back.
            _uiState.update { s -> s.copy(printersList = s.printersList.map { pr ->
                if (pr.id == printerId) pr.copy(lastStatus = if (online) "Online" else "Unavailable") else pr
            }) }
        }
    }

    // Check all printers with per-printer feedback: each one is pinged
    // individually, the results are stored in printersList and the counts
    // are reported to the UI via [onDone].
    fun checkAllPrintersStatus(onDone: (online: Int, total: Int) -> Unit) {
        // The list is captured before launching. Printers added later are not checked, and `total`
        // is the size of this snapshot.
        val list = _uiState.value.printersList
        viewModelScope.launch(Dispatchers.IO) {
            var online = 0
            // Printers are checked one after another, and each result is stored as soon as it
            // arrives, so the UI updates printer by printer.
            list.forEach { p ->
                val ok = p.connectionType == "usb" ||
                    PrinterUtils.checkPrinterOnlineStatus(p.address, p.port, p.connectionType)
                if (ok) online++
                _uiState.update { s -> s.copy(printersList = s.printersList.map { pr ->
                    if (pr.id == p.id) pr.copy(lastStatus = if (ok) "Online" else "Unavailable") else pr
                }) }
            }
            // The callback runs on the IO dispatcher, not on the main thread.
            onDone(online, list.size)
        }
    }

    // Daily order number for orderId, computed from the ids of all stored orders.
    private fun dailyOrderNo(orderId: String): String {
        // The ids are passed in the order `ordersList` holds them.
        val oldestFirst = _uiState.value.ordersList.map { it.id }
        return dailyOrderNo(orderId, oldestFirst)
    }

    // Build the health report on the IO dispatcher and publish it to Firebase;
    // failures are logged.
    private suspend fun reportDeviceHealth(email: String) {
        try {
            // Building the report pings every printer, so it runs off the caller's thread. An
            // exception from the build or the push is logged, not rethrown.
            val h = withContext(Dispatchers.IO) { buildHealthJson() }
            FirebaseManager.pushDeviceHealth(email, h)
        } catch (e: Exception) {
            HealthLog.error("Health report failed: ${e.message}")
        }
    }

    // Builds the structured health report: OS, memory, branch, printer status,
    // app version, plus a list of issues.
    private fun buildHealthJson(): JSONObject {
        val s = _uiState.value
        val isAndroid = (System.getProperty("java.vm.name") ?: "").contains("Dalvik", true) ||
                (System.getProperty("java.vendor") ?: "").contains("Android", true)
        // Falls back from the platform hook to the COMPUTERNAME variable, then the local host
        // name, then "Unknown".
        val devName = PlatformHooks.deviceName ?: System.getenv("COMPUTERNAME")
            ?: (try { InetAddress.getLocalHost().hostName } catch (e: Exception) { null }) ?: "Unknown"
        val rt = Runtime.getRuntime()
        // For example, a maxMemory of 268435456 bytes gives 256 MB, which adds the low-memory
        // issue.
        val memMb = (rt.maxMemory() / (1024 * 1024)).toInt()
        val issues = org.json.JSONArray()
        val printersArr = org.json.JSONArray()
        var online = 0
        s.printersList.forEach { pr ->
            val ok = try { PrinterUtils.checkPrinterOnlineStatus(pr.address) } catch (e: Exception) { false }
            if (ok) online++ else issues.put("Printer \"${pr.name}\" is not reachable")
            printersArr.put(JSONObject().put("name", pr.name).put("online", ok).put("station", pr.assignedStation))
        }
        if (s.printersList.isEmpty()) issues.put("No printer is set up")
        if (s.licenseChecked && !s.licenseActive) issues.put("Subscription is switched off - billing is blocked")
        // The range starts at 1, so an expiry of 0 never counts as ended.
        if (s.licenseChecked && s.licenseActive && s.licenseExpiresAt in 1..System.currentTimeMillis())
            issues.put("Subscription has ended - billing is blocked")
        // A value of 0 is outside the range and adds no issue.
        if (memMb in 1..300) issues.put("Very little memory for the app (${memMb} MB)")
        // Report a clock skew of more than three minutes as an issue.
        DeviceLocation.clockOffsetMs?.let { off ->
            if (kotlin.math.abs(off) > 3 * 60_000L) {
                val mins = kotlin.math.abs(off) / 60_000L
                // For example, an offset of -8,100,000 ms is 135 minutes, which becomes "2 h
                // ahead" through integer division. A positive offset is reported as behind.
                val span = if (mins >= 120) "${mins / 60} h" else "${mins} min"
                issues.put("Device clock is $span ${if (off > 0) "behind" else "ahead"} - bill times are wrong")
            }
        }
        val crash = HealthLog.lastCrash()
        val json = JSONObject()
            .put("type", if (isAndroid) "android" else "pc")
            .put("name", devName)
            .put("os", "${System.getProperty("os.name") ?: ""} ${System.getProperty("os.version") ?: ""}".trim())
            .put("version", "1.0.142")
            .put("branch", s.branchName)
            .put("role", if (!s.isBranchDevice) "owner" else "branch")
            .put("memoryMb", memMb)
            .put("cpus", rt.availableProcessors())
            .put("printersTotal", s.printersList.size)
            .put("printersOnline", online)
            .put("printers", printersArr)
            .put("issues", issues)
            .put("errors", HealthLog.recent())
            .put("location", DeviceLocation.toHealthJson())
        // The crash pair's first value is stored as the time and its second as the text. The keys
        // are omitted when there is no crash.
        crash?.let { json.put("lastCrashAt", it.first).put("lastCrash", it.second) }
        return json
    }

    private fun nextOrderId(): String {
        // The id has one-second resolution. If the base id is taken, a suffix is added: with the
        // base and "-2" both taken, the result ends in "-3".
        val base = "#ORD-" + SimpleDateFormat("yyMMdd-HHmmss", Locale.ENGLISH).format(Date())
        val taken = _uiState.value.ordersList.map { it.id }.toSet()
        if (base !in taken) return base
        var n = 2
        while ("$base-$n" in taken) n++
        return "$base-$n"
    }

}
