package com.zennero.app.data

import java.net.HttpURLConnection
import java.net.URI

/**
 * Generate a best-effort Arabic translation for an English item name.
 *
 * Two layers:
 *  1. ONLINE — Google's free translate endpoints for a real translation.
 *  2. OFFLINE fallback — a phrase + word dictionary so a name still gets an Arabic meaning
 *     even with no internet; any unknown word is kept as is.
 */
object AutoTranslate {

    // Whole-phrase overrides, matched exactly against the lowercased name.
    private val PHRASES: Map<String, String> = mapOf(
        "mixed grill" to "مشاوي مشكلة",
        "mix grill" to "مشاوي مشكلة",
        "french fries" to "بطاطس مقلية",
        "fresh juice" to "عصير طازج",
        "soft drink" to "مشروب غازي",
        "half chicken" to "نصف دجاجة",
        "full chicken" to "دجاجة كاملة"
    )

    // Single-word dictionary. Anything missing is kept as the original word.
    private val WORDS: Map<String, String> = mapOf(
        "chicken" to "دجاج", "mutton" to "لحم ضأن", "lamb" to "لحم غنم", "lamp" to "لحم غنم",
        "meat" to "لحم", "beef" to "لحم بقري", "fish" to "سمك",
        "shrimp" to "روبيان", "prawn" to "روبيان",
        "kebab" to "كباب", "kabab" to "كباب", "tikka" to "تكا", "shawarma" to "شاورما",
        "grill" to "مشاوي", "grilled" to "مشوي", "fried" to "مقلي",
        "rice" to "أرز", "biryani" to "برياني", "mandi" to "مندي", "kabsa" to "كبسة",
        "plate" to "صحن", "platter" to "طبق", "family" to "عائلي",
        "big" to "كبير", "small" to "صغير", "medium" to "وسط", "large" to "كبير",
        "half" to "نصف", "full" to "كامل", "fresh" to "طازج", "special" to "خاص",
        "mix" to "مشكل", "mixed" to "مشكل",
        "chops" to "ريش", "salad" to "سلطة", "soup" to "شوربة", "bread" to "خبز",
        "sandwich" to "ساندويتش", "burger" to "برجر", "pizza" to "بيتزا", "wrap" to "لفافة",
        "roll" to "رول",
        "juice" to "عصير", "tea" to "شاي", "coffee" to "قهوة", "water" to "ماء",
        "milk" to "حليب", "lemon" to "ليمون", "mint" to "نعناع",
        "orange" to "برتقال", "mango" to "مانجو", "apple" to "تفاح", "banana" to "موز",
        "strawberry" to "فراولة", "avocado" to "أفوكادو",
        "cheese" to "جبن", "egg" to "بيض", "vegetable" to "خضار", "potato" to "بطاطس",
        "fries" to "بطاطس مقلية", "hummus" to "حمص", "falafel" to "فلافل",
        "dessert" to "حلويات", "cake" to "كيك", "ice" to "ثلج", "cream" to "كريمة",
        "spicy" to "حار", "sauce" to "صلصة", "garlic" to "ثوم",
        "with" to "مع", "and" to "و",
        "liver" to "كبدة", "wings" to "أجنحة", "wing" to "جناح", "steak" to "ستيك",
        "pasta" to "معكرونة", "noodles" to "نودلز",
        "turkish" to "تركي", "arabic" to "عربي", "indian" to "هندي", "omani" to "عماني"
    )

    /**
     * Keyed by the trimmed input and never cleared. Concurrent so callers on different threads can
     * share it.
     */
    private val cache = java.util.concurrent.ConcurrentHashMap<String, String>()

    /** Best-effort Arabic. Always returns something; empty input → empty output.
     *  Tries Google Translate first (online), falls back to the offline dictionary. */
    fun toArabic(english: String): String {
        // Only surrounding whitespace is dropped; case is kept, so "Tea" and "tea" are cached
        // separately.
        val key = english.trim()
        if (key.isEmpty()) return ""
        cache[key]?.let { return it }

        // Online endpoints first, then the offline dictionary
        val res = onlineDict(key) ?: online(key) ?: offline(key)
        // Offline results are cached too, so once a name falls back to the dictionary, later calls
        // return that result without trying the online endpoints again.
        if (res.isNotBlank()) cache[key] = res
        return res
    }

    /** Raw HTTP GET with a browser User-Agent; returns null on a non-200 response. */
    private fun fetch(url: String): String? {
        // Blocking call. Each fetch can wait about 4 s to connect plus 4 s to read, and a lookup
        // may try both endpoints.
        val conn = (URI(url).toURL().openConnection() as HttpURLConnection).apply {
            connectTimeout = 4000; readTimeout = 4000
            setRequestProperty(
                "User-Agent",
                "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0 Safari/537.36"
            )
            setRequestProperty("Accept", "*/*")
        }
        try {
            // Any non-200 status gives null, so toArabic moves on to the next layer. Network
            // errors thrown here are caught by the callers.
            if (conn.responseCode != 200) return null
            return conn.inputStream.bufferedReader().readText()
        } finally { conn.disconnect() }
    }

    /** Google "dict" endpoint; takes the first translation it returns. */
    private fun onlineDict(text: String): String? = try {
        // The first element of the reply is either a string or an array whose first item is the
        // translation. Both shapes are handled below.
        fetch("https://clients5.google.com/translate_a/t?client=dict-chrome-ex&sl=en&tl=ar&q=" +
            java.net.URLEncoder.encode(text, "UTF-8"))
            ?.let { org.json.JSONArray(it).opt(0) }   // data[0] = translation entry
            ?.let { if (it is org.json.JSONArray) it.optString(0) else it.toString() }
            ?.trim()?.takeIf { it.isNotBlank() }
    } catch (e: Exception) { null }

    /** Google gtx endpoint — single best translation (fallback). */
    private fun online(text: String): String? = try {
        val url = "https://translate.googleapis.com/translate_a/single?client=gtx&sl=en&tl=ar&dt=t&q=" +
            java.net.URLEncoder.encode(text, "UTF-8")
        val raw = fetch(url)
        // The first element holds one array per translated segment, and each segment's text is at
        // index 0. Longer input can come back split, so all segments are joined.
        val arr = if (raw != null) org.json.JSONArray(raw).optJSONArray(0) else null
        val sb = StringBuilder()
        if (arr != null) for (i in 0 until arr.length()) sb.append(arr.optJSONArray(i)?.optString(0) ?: "")
        sb.toString().trim().takeIf { it.isNotBlank() }
    } catch (e: Exception) { null }

    /** Offline dictionary fallback. */
    private fun offline(english: String): String {
        // Needs an exact match, so "Mixed Grill" matches but "Mixed  Grill" (two spaces) or "Mixed
        // Grill." does not.
        PHRASES.entries.firstOrNull { it.key == english.lowercase() }?.let { return it.value }
        return english.split(Regex("\\s+"))
            .joinToString(" ") { token ->
                val w = token.lowercase().trim('(', ')', ',', '.', '-')
                // Punctuation is trimmed only for the lookup, and a trailing "s" is retried.
                // "Chicken (Large)" gives "دجاج كبير", and "Kebabs" gives "كباب". Unknown tokens
                // keep their original form.
                WORDS[w] ?: WORDS[w.removeSuffix("s")] ?: token
            }
    }
}
