/*
 * Converts overrides, keyed by category id and then by item id, to and from a JSON string for
 * storage. encode writes only the fields that are set and omits empty overrides and empty
 * categories. decode reads the same keys back and treats a missing key as null.
 */
package com.zennero.app.data

import org.json.JSONObject

/** Serializes the override map to a JSON string for persistence, and back. */
object ItemOverrideCodec {

    fun encode(all: Map<String, Map<String, ItemOverride>>): String {
        val root = JSONObject()
        all.forEach { (categoryId, items) ->
            val catObj = JSONObject()
            // return@forEach below skips only this item, not the rest of its category.
            items.forEach { (itemId, o) ->
                if (o.isEmpty()) return@forEach
                // Some keys are shortened (cat, veg, chef, desc, sub), and decode must read these
                // exact names.
                catObj.put(itemId, JSONObject().apply {
                    o.name?.let { put("name", it) }
                    o.nameAr?.let { put("nameAr", it) }
                    o.price?.let { put("price", it) }
                    o.priceSmall?.let { put("priceSmall", it) }
                    o.priceMedium?.let { put("priceMedium", it) }
                    o.priceLarge?.let { put("priceLarge", it) }
                    o.categoryId?.let { put("cat", it) }
                    o.isVeg?.let { put("veg", it) }
                    o.isChefSpecial?.let { put("chef", it) }
                    o.description?.let { put("desc", it) }
                    o.subCategory?.let { put("sub", it) }
                })
            }
            // A category is written only if at least one of its items passed the empty check, so
            // the result is {} when nothing is overridden.
            if (catObj.length() > 0) root.put(categoryId, catObj)
        }
        return root.toString()
    }

    fun decode(raw: String?): Map<String, Map<String, ItemOverride>> {
        // Null or blank input means nothing was stored and yields an empty map.
        if (raw.isNullOrBlank()) return emptyMap()
        return try {
            val root = JSONObject(raw)
            val out = mutableMapOf<String, MutableMap<String, ItemOverride>>()
            for (categoryId in root.keys()) {
                val catObj = root.getJSONObject(categoryId)
                val items = mutableMapOf<String, ItemOverride>()
                for (itemId in catObj.keys()) {
                    val o = catObj.getJSONObject(itemId)
                    // Each field reads back as null when its key is absent, so an item object with
                    // no keys becomes an override whose isEmpty() is true.
                    items[itemId] = ItemOverride(
                        name = if (o.has("name")) o.getString("name") else null,
                        nameAr = if (o.has("nameAr")) o.getString("nameAr") else null,
                        price = o.readDouble("price"),
                        priceSmall = o.readDouble("priceSmall"),
                        priceMedium = o.readDouble("priceMedium"),
                        priceLarge = o.readDouble("priceLarge"),
                        categoryId = if (o.has("cat")) o.getString("cat") else null,
                        isVeg = if (o.has("veg")) o.getBoolean("veg") else null,
                        isChefSpecial = if (o.has("chef")) o.getBoolean("chef") else null,
                        description = if (o.has("desc")) o.getString("desc") else null,
                        subCategory = if (o.has("sub")) o.getString("sub") else null,
                    )
                }
                out[categoryId] = items
            }
            out
        } catch (e: Exception) {
            // Any failure, such as malformed JSON or a value of the wrong type, discards the whole
            // map rather than returning the categories read so far.
            emptyMap()
        }
    }

    /**
     * Returns null for an absent key, so an unset price stays unset after decoding.
     */
    private fun JSONObject.readDouble(key: String): Double? =
        if (has(key)) getDouble(key) else null
}
