/*
 * Turns keyed JSON objects into sorted lists of active subscription packages and payment methods,
 * builds the payload for a payment request, and picks the newest request record. Each parser walks
 * the object's keys, uses each key as the record id, skips entries that are not objects, are
 * inactive or have a blank name, fills missing fields with defaults, and sorts by order.
 * requestJson takes a package and an optional method from these parsers, and latestRequest reads
 * records back with the same price and currency defaults.
 */
package com.zennero.app.data

import org.json.JSONObject
import java.util.Locale

/**
 * Parse/format helpers for the subscription and payment-request features.
 */
object Plans {

    fun parsePackages(json: org.json.JSONObject?): List<PlanPackage> {
        if (json == null) return emptyList()
        return json.keys().asSequence().mapNotNull { key ->
            val o = json.optJSONObject(key) ?: return@mapNotNull null
            // A missing "active" flag counts as active, so only an explicit false drops the entry.
            if (!o.optBoolean("active", true)) return@mapNotNull null
            // The return inside ifBlank leaves only this key's lambda, so a nameless entry is
            // skipped and the others still parse.
            val name = o.optString("name").ifBlank { return@mapNotNull null }
            // Example: a NaN price becomes 0.0, a length of 0 becomes 1, any unit but "days"
            // becomes "months", and features "A\n \nB " give ["A", "B"].
            PlanPackage(
                id = key,
                name = name,
                price = o.optDouble("price", 0.0).takeIf { !it.isNaN() } ?: 0.0,
                currency = o.optString("currency").ifBlank { "OMR" },
                length = o.optInt("length", 1).coerceAtLeast(1),
                unit = if (o.optString("unit") == "days") "days" else "months",
                maxBranches = o.optInt("maxBranches", 0),
                maxDevices = o.optInt("maxDevices", 0),
                features = o.optString("features").split("\n").map { it.trim() }.filter { it.isNotEmpty() },
                popular = o.optBoolean("popular", false),
                order = o.optInt("order", 0)
            )
        }.sortedBy { it.order }.toList()
    }

    fun parseMethods(json: org.json.JSONObject?): List<PaymentMethod> {
        if (json == null) return emptyList()
        return json.keys().asSequence().mapNotNull { key ->
            val o = json.optJSONObject(key) ?: return@mapNotNull null
            if (!o.optBoolean("active", true)) return@mapNotNull null
            // Any type other than "mobile", including a missing one, is treated as "bank".
            val type = if (o.optString("type") == "mobile") "mobile" else "bank"
            val name = o.optString("name").ifBlank { return@mapNotNull null }
            PaymentMethod(
                id = key,
                type = type,
                name = name,
                holder = o.optString("holder"),
                number = o.optString("number"),
                iban = o.optString("iban"),
                branch = o.optString("branch"),
                wallet = o.optString("wallet"),
                note = o.optString("note"),
                order = o.optInt("order", 0)
            )
        }.sortedBy { it.order }.toList()
    }

    /** JSON payload for a payment request. */
    fun requestJson(p: PlanPackage, m: PaymentMethod?, reference: String, note: String, shop: String, email: String): org.json.JSONObject =
        org.json.JSONObject()
            .put("packageId", p.id).put("packageName", p.name).put("price", p.price)
            .put("currency", p.currency).put("length", p.length).put("unit", p.unit)
            .put("methodId", m?.id ?: "").put("methodName", m?.name ?: "")
            .put("reference", reference.trim().take(80)).put("note", note.trim().take(300))
            .put("restaurantName", shop.take(80)).put("storeEmail", email.trim().lowercase(Locale.ROOT))
            .put("status", "pending")

    /** Most recent request record, by createdAt. */
    fun latestRequest(json: org.json.JSONObject?): PayRequest? {
        // Returns null both for null input and when no entry is an object.
        if (json == null) return null
        return json.keys().asSequence().mapNotNull { id ->
            val o = json.optJSONObject(id) ?: return@mapNotNull null
            // The amount is formatted in Locale.US with three decimals, so price 5 with no
            // currency gives "5.000 OMR". A missing createdAt counts as 0, so an undated record
            // loses to any dated one.
            PayRequest(
                id = id,
                packageName = o.optString("packageName"),
                amountText = String.format(Locale.US, "%.3f %s",
                    o.optDouble("price", 0.0).takeIf { !it.isNaN() } ?: 0.0,
                    o.optString("currency").ifBlank { "OMR" }),
                methodName = o.optString("methodName"),
                reference = o.optString("reference"),
                status = o.optString("status").ifBlank { "pending" },
                createdAt = o.optLong("createdAt", 0)
            )
        }.maxByOrNull { it.createdAt }
    }
}
