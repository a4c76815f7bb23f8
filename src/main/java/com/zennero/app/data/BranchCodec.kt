/*
 * Converts a list of Branch values to a JSON array of objects and back. Encode and decode use the
 * same key names, so every field survives a round trip.
 */
package com.zennero.app.data

import org.json.JSONArray
import org.json.JSONObject

/** JSON encoding of branch lists; decode returns an empty list on blank or invalid input. */
object BranchCodec {
    fun encode(list: List<Branch>): String = JSONArray().apply {
        list.forEach {
            put(
                JSONObject()
                    .put("id", it.id).put("name", it.name)
                    .put("loginId", it.loginId).put("password", it.password)
                    .put("pin", it.pin).put("invoiceDesignId", it.invoiceDesignId)
                    .put("logoHex", it.logoHex).put("nameAr", it.nameAr).put("phone", it.phone).put("address", it.address)
            )
        }
    }.toString()

    fun decode(raw: String?): List<Branch> {
        if (raw.isNullOrBlank()) return emptyList()
        // Any failure, such as a non-object element or a missing "id", returns an empty list for
        // the whole input rather than skipping the bad entry.
        return try {
            val a = JSONArray(raw)
            (0 until a.length()).map { i ->
                val o = a.getJSONObject(i)
                // Only "id" is required. Other keys fall back to optString's empty string, so JSON
                // written without later keys such as nameAr still decodes.
                Branch(
                    id = o.getString("id"),
                    name = o.optString("name"),
                    loginId = o.optString("loginId"),
                    password = o.optString("password"),
                    pin = o.optString("pin"),
                    invoiceDesignId = o.optString("invoiceDesignId"),
                    logoHex = o.optString("logoHex"), nameAr = o.optString("nameAr"),
                    phone = o.optString("phone"), address = o.optString("address")
                )
            }
        } catch (e: Exception) { emptyList() }
    }
}
