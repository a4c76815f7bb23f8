package com.zennero.app.model

import org.json.JSONArray
import org.json.JSONObject

/**
 * Serializes ONLY custom (non-builtIn) designs to a single JSON string. Built-ins in
 * [InvoiceDesigns] are never encoded.
 */
object InvoiceDesignCodec {

    /** Encodes the custom designs in [list] to a JSON array string (built-ins are skipped). */
    fun encode(list: List<InvoiceDesign>): String {
        val arr = JSONArray()
        // Only custom designs are written; the builtIn flag itself is not stored, and decode
        // always sets it to false.
        for (d in list.filter { !it.builtIn }) {
            arr.put(JSONObject().apply {
                put("id", d.id)
                put("name", d.name)
                put("textScale", d.textScale.toDouble())
                put("nameSize", d.nameSize.toDouble())
                put("showLogo", d.showLogo)
                put("showArabicName", d.showArabicName)
                put("showBranch", d.showBranch)
                put("showPhone", d.showPhone)
                put("showTaxId", d.showTaxId)
                put("rule", d.rule)
                put("metaStyle", d.metaStyle)
                put("itemStyle", d.itemStyle)
                put("showItemArabic", d.showItemArabic)
                put("totalStyle", d.totalStyle)
                put("totalSize", d.totalSize.toDouble())
                put("showFooter", d.showFooter)
                put("footerSize", d.footerSize.toDouble())
                put("watermark", d.watermark)
            })
        }
        return arr.toString()
    }

    /**
     * Decodes a JSON array string back into custom designs (always `builtIn = false`). Per-field
     * defaults come from [InvoiceDesigns.CLASSIC] so a saved design missing a field still decodes.
     * Entries that are not objects or have a blank id are skipped; a null, blank or malformed input
     * yields an empty list.
     */
    fun decode(raw: String?): List<InvoiceDesign> {
        if (raw.isNullOrBlank()) return emptyList()
        return try {
            // A malformed top-level string makes JSONArray throw, and the catch below turns that
            // into an empty list, dropping every saved design.
            val arr = JSONArray(raw)
            (0 until arr.length()).mapNotNull { i ->
                val o = arr.optJSONObject(i) ?: return@mapNotNull null
                val id = o.optString("id")
                // A missing id reads as blank, so such entries are dropped rather than given an
                // id.
                if (id.isBlank()) return@mapNotNull null
                val d = InvoiceDesigns.CLASSIC
                // Sizes are clamped to fixed ranges (a stored textScale of 2.0 loads as 1.4),
                // while style slugs are kept as stored without being checked.
                InvoiceDesign(
                    id = id,
                    name = o.optString("name").ifBlank { "My design" },
                    builtIn = false,
                    textScale = o.optDouble("textScale", d.textScale.toDouble()).toFloat().coerceIn(0.7f, 1.4f),
                    nameSize = o.optDouble("nameSize", d.nameSize.toDouble()).toFloat().coerceIn(30f, 90f),
                    showLogo = o.optBoolean("showLogo", true),
                    showArabicName = o.optBoolean("showArabicName", true),
                    showBranch = o.optBoolean("showBranch", true),
                    showPhone = o.optBoolean("showPhone", true),
                    showTaxId = o.optBoolean("showTaxId", true),
                    rule = o.optString("rule", d.rule),
                    metaStyle = o.optString("metaStyle", d.metaStyle),
                    itemStyle = o.optString("itemStyle", d.itemStyle),
                    showItemArabic = o.optBoolean("showItemArabic", true),
                    totalStyle = o.optString("totalStyle", d.totalStyle),
                    totalSize = o.optDouble("totalSize", d.totalSize.toDouble()).toFloat().coerceIn(30f, 80f),
                    showFooter = o.optBoolean("showFooter", true),
                    footerSize = o.optDouble("footerSize", d.footerSize.toDouble()).toFloat().coerceIn(16f, 44f),
                    watermark = o.optBoolean("watermark", true),
                )
            }
        } catch (_: Exception) {
            emptyList()
        }
    }
}
