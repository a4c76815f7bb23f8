/*
 * Converts the customer ledger to and from a JSON array string, one object per customer with its
 * ledger entries nested under "entries". decode reads the same keys encode writes, and absent
 * fields fall back to empty strings or zero.
 */
package com.zennero.app.data

import org.json.JSONArray
import org.json.JSONObject

/**
 * JSON codec for the customer ledger.
 */
object CustomerCodec {
    /** Encode the ledger to a JSON array string. */
    fun encode(list: List<Customer>): String {
        val arr = JSONArray()
        for (c in list) {
            val o = JSONObject().put("id", c.id).put("name", c.name).put("phone", c.phone)
                .put("address", c.address).put("note", c.note)
            // The entries key is written only when a customer has entries; decode reads a missing
            // key as an empty list, so both forms give the same Customer.
            if (c.entries.isNotEmpty()) {
                val ea = JSONArray()
                for (e in c.entries) ea.put(
                    JSONObject().put("id", e.id).put("kind", e.kind).put("amount", e.amount)
                        .put("at", e.at).put("note", e.note).put("orderId", e.orderId)
                        .put("method", e.method).put("by", e.by)
                )
                o.put("entries", ea)
            }
            arr.put(o)
        }
        return arr.toString()
    }

    /** Decode a JSON array string back into a ledger. */
    fun decode(raw: String?): List<Customer> {
        return try {
            // This return leaves decode at once, so null or whitespace-only input never reaches
            // the parser.
            if (raw.isNullOrBlank()) return emptyList()
            val arr = JSONArray(raw)
            buildList {
                for (i in 0 until arr.length()) {
                    val o = arr.getJSONObject(i)
                    val ea = o.optJSONArray("entries")
                    val entries = ea?.let { buildList {
                        for (j in 0 until it.length()) {
                            // Elements that are not JSON objects are skipped instead of failing
                            // the customer.
                            val e = it.optJSONObject(j) ?: continue
                            // A blank or missing id becomes "e" plus the raw index, e.g. the third
                            // element gets "e2", counting skipped elements; kind falls back to
                            // "due" only when the key is absent.
                            add(
                                CustomerEntry(
                                    id = e.optString("id").ifBlank { "e$j" },
                                    kind = e.optString("kind", "due"),
                                    amount = e.optDouble("amount", 0.0),
                                    at = e.optLong("at", 0L),
                                    note = e.optString("note"),
                                    orderId = e.optString("orderId"),
                                    method = e.optString("method"),
                                    by = e.optString("by")
                                )
                            )
                        }
                    } } ?: emptyList()
                    // getString throws when a customer has no id, and the catch below then drops
                    // the whole ledger.
                    add(
                        Customer(
                            id = o.getString("id"),
                            name = o.optString("name"),
                            phone = o.optString("phone"),
                            entries = entries,
                            address = o.optString("address"),
                            note = o.optString("note")
                        )
                    )
                }
            }
        } catch (_: Exception) {
            emptyList() // corrupt data must not crash
        }
    }
}
