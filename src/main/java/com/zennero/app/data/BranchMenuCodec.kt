/*
 * Converts a map of branch keys to BranchMenu values into one JSON object string, and back again.
 * encode writes each branch as an object with items, cats, hiddenItems, hiddenCats, catNames and
 * catSubs. It uses short keys for item fields and pipe-joined strings for sub-category lists.
 * decode reads these back with opt getters and defaults. The two must stay in step, because a key
 * renamed on one side silently reads as its default on the other.
 */
package com.zennero.app.data

import com.zennero.app.model.Category
import com.zennero.app.model.MenuItem
import org.json.JSONArray
import org.json.JSONObject

/** JSON (de)serialisation for the per-branch menu book. */
object BranchMenuCodec {

    fun encode(all: Map<String, BranchMenu>): String {
        val root = JSONObject()
        for ((branch, bm) in all) {
            // Blank branch keys and empty menus are dropped, so decode(encode(m)) can have fewer
            // entries than m.
            if (bm.isEmpty() || branch.isBlank()) continue
            val o = JSONObject()
            val items = JSONArray()
            for (it in bm.items) {
                // Item field keys are abbreviated (ps, pm and pl for the three size prices, low
                // for the low-stock threshold), and decode must read exactly these keys.
                items.put(JSONObject()
                    .put("id", it.id).put("name", it.name).put("cat", it.categoryId)
                    .put("price", it.price).put("veg", it.isVeg).put("chef", it.isChefSpecial)
                    .put("desc", it.description).put("img", it.imageCategory)
                    .put("nameAr", it.nameAr).put("ps", it.priceSmall).put("pm", it.priceMedium)
                    .put("pl", it.priceLarge).put("track", it.trackStock).put("stock", it.stock)
                    .put("low", it.lowStockAt).put("sub", it.subCategory))
            }
            o.put("items", items)
            val cats = JSONArray()
            for (c in bm.categories) {
                // Sub-categories are stored as one string joined by '|', so a name containing '|'
                // comes back split. The category's branch is not written, because decode takes it
                // from the enclosing branch key.
                cats.put(JSONObject().put("id", c.id).put("name", c.name).put("icon", c.iconName)
                    .put("color", c.colorHex).put("nameAr", c.nameAr)
                    .put("subs", c.subCategories.joinToString("|")))
            }
            o.put("cats", cats)
            o.put("hiddenItems", JSONArray(bm.hiddenItems.toList()))
            o.put("hiddenCats", JSONArray(bm.hiddenCats.toList()))
            val catNames = JSONObject()
            for ((k, p) in bm.catNames) catNames.put(k, JSONObject().put("name", p.first).put("nameAr", p.second))
            o.put("catNames", catNames)
            val catSubs = JSONObject()
            for ((k, v) in bm.catSubs) catSubs.put(k, v.joinToString("|"))
            o.put("catSubs", catSubs)
            root.put(branch, o)
        }
        return root.toString()
    }

    fun decode(raw: String?): Map<String, BranchMenu> {
        if (raw.isNullOrBlank()) return emptyMap()
        // A missing id, a branch entry that is not an object, or malformed JSON throws. The catch
        // below then discards every branch, not just the bad one.
        return try {
            val root = JSONObject(raw)
            val map = LinkedHashMap<String, BranchMenu>()
            for (branch in root.keys().asSequence()) {
                val o = root.getJSONObject(branch)
                // Only an item's id is required, via getString. Every other field falls back to a
                // default, such as imageCategory "default", lowStockAt 5 and zero prices.
                val items = o.optJSONArray("items")?.let { a ->
                    (0 until a.length()).map { i ->
                        val oo = a.getJSONObject(i)
                        MenuItem(
                            id = oo.getString("id"), name = oo.optString("name"),
                            categoryId = oo.optString("cat"), price = oo.optDouble("price", 0.0),
                            isVeg = oo.optBoolean("veg"), isChefSpecial = oo.optBoolean("chef"),
                            description = oo.optString("desc"),
                            imageCategory = oo.optString("img", "default"),
                            nameAr = oo.optString("nameAr"),
                            priceSmall = oo.optDouble("ps", 0.0), priceMedium = oo.optDouble("pm", 0.0),
                            priceLarge = oo.optDouble("pl", 0.0), trackStock = oo.optBoolean("track"),
                            stock = oo.optInt("stock"), lowStockAt = oo.optInt("low", 5),
                            subCategory = oo.optString("sub")
                        )
                    }
                } ?: emptyList()
                val cats = o.optJSONArray("cats")?.let { a ->
                    (0 until a.length()).map { i ->
                        val oo = a.getJSONObject(i)
                        // Each category gets the enclosing branch key as its sixth argument. When
                        // the icon or color is absent, they fall back to "Fastfood" and a fixed
                        // color constant.
                        Category(oo.getString("id"), oo.optString("name"), oo.optString("icon", "Fastfood"),
                            oo.optLong("color", 0xFF1424D0), oo.optString("nameAr"), branch,
                            oo.optString("subs").split("|").map { it.trim() }.filter { it.isNotEmpty() })
                    }
                } ?: emptyList()
                val hiddenItems = o.optJSONArray("hiddenItems")?.let { a -> (0 until a.length()).map { a.getString(it) }.toSet() } ?: emptySet()
                val hiddenCats = o.optJSONArray("hiddenCats")?.let { a -> (0 until a.length()).map { a.getString(it) }.toSet() } ?: emptySet()
                val catNames = o.optJSONObject("catNames")?.let { j ->
                    val m = mutableMapOf<String, Pair<String, String>>()
                    for (k in j.keys().asSequence()) {
                        val p = j.getJSONObject(k); m[k] = (p.optString("name")) to (p.optString("nameAr"))
                    }; m
                } ?: emptyMap()
                val catSubs = o.optJSONObject("catSubs")?.let { j ->
                    val m = mutableMapOf<String, List<String>>()
                    for (k in j.keys().asSequence()) {
                        // Splitting, trimming and then dropping blanks turns " Hot | Cold |" into
                        // [Hot, Cold] and an empty string into an empty list.
                        m[k] = j.optString(k).split("|").map { it.trim() }.filter { it.isNotEmpty() }
                    }; m
                } ?: emptyMap()
                map[branch] = BranchMenu(items, cats, hiddenItems, hiddenCats, catNames, catSubs)
            }
            map
        } catch (_: Exception) { emptyMap() }
    }
}
