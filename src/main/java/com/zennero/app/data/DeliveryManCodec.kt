/*
 * Converts the delivery-man roster and the delivery jobs to and from JSON array strings, each
 * through its own encode/decode pair using the same keys. Decoding is lenient per element: entries
 * that are not objects or lack an id are dropped, missing fields take empty, false or zero
 * defaults, and only unparseable text yields an empty list.
 */
package com.zennero.app.data

import org.json.JSONArray
import org.json.JSONObject

/**
 * JSON codec for the delivery-man roster and the delivery jobs.
 */
object DeliveryManCodec {
    /**
     * org.json rejects a NaN or infinite fee with a JSONException, which is not caught here.
     */
    fun encode(men: List<DeliveryMan>): String {
        val arr = JSONArray()
        for (d in men) arr.put(
            JSONObject().put("id", d.id).put("name", d.name).put("phone", d.phone).put("fee", d.fee)
        )
        return arr.toString()
    }

    fun decode(text: String?): List<DeliveryMan> {
        if (text.isNullOrBlank()) return emptyList()
        return try {
            val arr = JSONArray(text)
            buildList {
                for (i in 0 until arr.length()) {
                    val o = arr.optJSONObject(i) ?: continue
                    // Blank or missing ids are skipped, so every decoded rider has a non-blank id.
                    val id = o.optString("id"); if (id.isBlank()) continue
                    add(
                        DeliveryMan(
                            id = id,
                            name = o.optString("name"),
                            phone = o.optString("phone"),
                            fee = o.optDouble("fee", 0.0)
                        )
                    )
                }
            }
        } catch (_: Exception) { emptyList() }
    }

    /**
     * All twelve fields of every job are written, defaults included, so decodeJobs reads back the
     * same values.
     */
    fun encodeJobs(jobs: List<DeliveryJob>): String {
        val arr = JSONArray()
        for (j in jobs) arr.put(
            JSONObject()
                .put("id", j.id)
                .put("manId", j.manId)
                .put("customerName", j.customerName)
                .put("customerPhone", j.customerPhone)
                .put("location", j.location)
                .put("amount", j.amount)
                .put("createdAt", j.createdAt)
                .put("delivered", j.delivered)
                .put("deliveredAt", j.deliveredAt)
                .put("paid", j.paid)
                .put("orderRef", j.orderRef)
                .put("note", j.note)
        )
        return arr.toString()
    }

    fun decodeJobs(text: String?): List<DeliveryJob> {
        if (text.isNullOrBlank()) return emptyList()
        return try {
            val arr = JSONArray(text)
            buildList {
                for (i in 0 until arr.length()) {
                    val o = arr.optJSONObject(i) ?: continue
                    // A job with an id but no manId is kept with an empty manId.
                    val id = o.optString("id"); if (id.isBlank()) continue
                    // Absent delivered and paid read as false and deliveredAt as 0, so such a job
                    // counts as pending and unpaid.
                    add(
                        DeliveryJob(
                            id = id,
                            manId = o.optString("manId"),
                            customerName = o.optString("customerName"),
                            customerPhone = o.optString("customerPhone"),
                            location = o.optString("location"),
                            amount = o.optDouble("amount", 0.0),
                            createdAt = o.optLong("createdAt", 0L),
                            delivered = o.optBoolean("delivered", false),
                            deliveredAt = o.optLong("deliveredAt", 0L),
                            paid = o.optBoolean("paid", false),
                            orderRef = o.optString("orderRef"),
                            note = o.optString("note")
                        )
                    )
                }
            }
        } catch (_: Exception) { emptyList() }
    }
}
