/*
 * Converts staff lists to and from a JSON array string, with one object per member, the role
 * stored by its enum name, and perms and kitchenCats as nested arrays.
 */
package com.zennero.app.data

import org.json.JSONArray
import org.json.JSONObject

object StaffCodec {

    fun encode(list: List<StaffMember>): String {
        val arr = JSONArray()
        // A null perms or kitchenCats leaves its key out, because org.json's put removes a key
        // given null, so decode returns null for it.
        list.forEach { s ->
            arr.put(
                JSONObject()
                    .put("id", s.id)
                    .put("name", s.name)
                    .put("phone", s.phone)
                    .put("role", s.role.name)
                    .put("pin", s.pin)
                    .put("branchId", s.branchId)
                    .put("terminalNo", s.terminalNo)
                    .put("perms", s.perms?.let { JSONArray(it.toList()) })
                    .put("kitchenCats", s.kitchenCats?.let { JSONArray(it) })
            )
        }
        return arr.toString()
    }

    fun decode(raw: String?): List<StaffMember> {
        // Null or blank input returns an empty list without parsing.
        if (raw.isNullOrBlank()) return emptyList()
        return try {
            val arr = JSONArray(raw)
            (0 until arr.length()).map { i ->
                val o = arr.getJSONObject(i)
                // A missing or unknown role name falls back to WAITER, and perms is turned into a
                // set, so duplicate keys collapse.
                StaffMember(
                    id = o.getString("id"),
                    name = o.optString("name"),
                    phone = o.optString("phone"),
                    role = StaffRole.entries.firstOrNull { it.name == o.optString("role") }
                        ?: StaffRole.WAITER,
                    pin = o.optString("pin"),
                    branchId = o.optString("branchId"),
                    terminalNo = o.optString("terminalNo"),
                    perms = o.optJSONArray("perms")?.let { a -> (0 until a.length()).map { a.optString(it) }.toSet() },
                    kitchenCats = o.optJSONArray("kitchenCats")?.let { a -> (0 until a.length()).map { a.optString(it) } }
                )
            }
        } catch (_: Exception) {
            // Any failure, such as one element lacking "id", discards the whole list rather than
            // just that entry.
            emptyList()
        }
    }
}
