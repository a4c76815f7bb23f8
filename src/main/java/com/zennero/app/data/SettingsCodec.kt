/*
 * Converts printer configurations and cash withdrawal records to and from JSON array text. The
 * encoders write each item as one object holding all of its fields. The decoders share decodeList,
 * which turns null, blank or unparseable text into an empty list. Missing fields fall back to
 * defaults, so the codec stays a pure text-to-list mapping with no shared state.
 */
package com.zennero.app.data

import com.zennero.app.model.CashWithdrawalRecord
import com.zennero.app.model.PrinterConfig
import org.json.JSONArray
import org.json.JSONObject

/**
 * JSON text encoding and decoding for the printer and cash withdrawal lists.
 * Each field is read with a default, so an old or partial
 * document still decodes instead of throwing.
 */
object SettingsCodec {

    fun encodePrinters(printers: List<PrinterConfig>): String {
        val arr = JSONArray()
        printers.forEach { p ->
            arr.put(JSONObject().apply {
                put("id", p.id)
                put("name", p.name)
                put("connectionType", p.connectionType)
                put("address", p.address)
                put("assignedStation", p.assignedStation)
                // The list fields are wrapped in JSONArray so they are stored as real arrays,
                // which decodePrinters reads back element by element with optString.
                put("assignedCategories", JSONArray(p.assignedCategories))
                put("isMainCashPrinter", p.isMainCashPrinter)
                put("paperWidth", p.paperWidth)
                put("printMode", p.printMode)
                put("pictureStyle", p.pictureStyle)
                put("phones", JSONArray(p.phones))
            })
        }
        return arr.toString()
    }

    /**
     * Missing array fields decode to empty lists, while paperWidth, printMode and pictureStyle
     * default to "58mm", "Graphics" and "Bands". For example, {"id":"p1"} gives printer p1 with no
     * categories or phones and a 58mm width.
     */
    fun decodePrinters(text: String?): List<PrinterConfig> = decodeList(text) { o ->
        val cats = o.optJSONArray("assignedCategories")
        val phones = o.optJSONArray("phones")
        PrinterConfig(
            id = o.optString("id"),
            name = o.optString("name"),
            connectionType = o.optString("connectionType"),
            address = o.optString("address"),
            assignedStation = o.optString("assignedStation"),
            assignedCategories = if (cats == null) emptyList()
            else (0 until cats.length()).map { cats.optString(it) },
            isMainCashPrinter = o.optBoolean("isMainCashPrinter", false),
            false,
            paperWidth = o.optString("paperWidth", "58mm"),
            printMode = o.optString("printMode", "Graphics"),
            phones = if (phones == null) emptyList() else (0 until phones.length()).map { phones.optString(it) },
            pictureStyle = o.optString("pictureStyle", "Bands")
        )
    }

    fun encodeWithdrawals(logs: List<CashWithdrawalRecord>): String {
        val arr = JSONArray()
        logs.forEach { log ->
            arr.put(JSONObject().apply {
                put("id", log.id)
                put("amount", log.amount)
                put("reason", log.reason)
                put("withdrawnBy", log.withdrawnBy)
                put("timestamp", log.timestamp)
                put("isCashIn", log.isCashIn)
            })
        }
        return arr.toString()
    }

    /**
     * amount defaults to 0.0 and isCashIn to false when absent, so a record without them decodes
     * as a zero-amount entry with isCashIn false.
     */
    fun decodeWithdrawals(text: String?): List<CashWithdrawalRecord> = decodeList(text) { o ->
        CashWithdrawalRecord(
            id = o.optString("id"),
            amount = o.optDouble("amount", 0.0),
            reason = o.optString("reason"),
            withdrawnBy = o.optString("withdrawnBy"),
            timestamp = o.optString("timestamp"),
            isCashIn = o.optBoolean("isCashIn", false)
        )
    }

    /**
     * An exception from parsing or from map discards the whole list, not just the bad entry. For
     * example, in [1,{...}] the entry 1 is not an object, so mapNotNull just drops it.
     */
    private fun <T> decodeList(text: String?, map: (JSONObject) -> T): List<T> {
        if (text.isNullOrBlank()) return emptyList()
        return try {
            val arr = JSONArray(text)
            (0 until arr.length()).mapNotNull { i -> arr.optJSONObject(i)?.let(map) }
        } catch (e: Exception) {
            e.printStackTrace()
            emptyList()
        }
    }
}
