/*
 * Translates English text into Arabic or Bengali by trying three steps in order: an exact lookup
 * in per-language tables filled by t, then whole-text regex patterns registered by p with group
 * substitution, then a label-prefix match. Any other language, or text that no step matches,
 * yields null.
 */
package com.zennero.app.model

object LocalizationExtra {

    private val patterns = mutableListOf<Pattern>()
    private class Pattern(val regex: Regex, val arabic: String, val bengali: String)
    private val arabicTranslations = mutableMapOf<String, String>()
    private val bengaliTranslations = mutableMapOf<String, String>()

    private fun t(en: String, ar: String, bn: String) {
        arabicTranslations[en] = ar
        bengaliTranslations[en] = bn
    }

    private fun p(regexStr: String, ar: String, bn: String) {
        // The pattern must match the whole text
        val regex = Regex("^" + regexStr + "$", RegexOption.DOT_MATCHES_ALL)
        patterns.add(Pattern(regex, ar, bn))
    }

    /**
     * Tries to translate text using the translation tables or Patterns.
     */
    fun lookup(text: String, lang: String): String? {
        // 1. Try the translation tables
        val jsonTranslation = when (lang) {
            "Arabic" -> arabicTranslations[text]
            "Bengali" -> bengaliTranslations[text]
            else -> null
        }
        if (jsonTranslation != null) return jsonTranslation

        // 2. Try Patterns (Only if needed)
        if (lang != "Arabic" && lang != "Bengali") return null

        // Patterns are tried in the order they were registered, and the first one that matches
        // wins.
        for (pattern in patterns) {
            val match = pattern.regex.matchEntire(text)
            if (match != null) {
                var result = if (lang == "Arabic") pattern.arabic else pattern.bengali

                // Simple Group Replacement (groups 1, 2, 3 correspond to $1, $2, $3)
                for (i in 1 until match.groupValues.size) {
                    // For example, "5 items" matched by a pattern with one group puts "5" wherever
                    // "$1" appears in the template.
                    result = result.replace("$$i", match.groupValues[i])
                }
                return result
            }
        }

        // 3. Try Smart Label Translation (e.g. "Category Name: Beverages")
        val labelMatch = Regex("^(.+?)(\\s*[(:].*)$", RegexOption.DOT_MATCHES_ALL).matchEntire(text)
        if (labelMatch != null) {
            val label = labelMatch.groupValues[1]
            val translatedLabel = if (lang == "Arabic") arabicTranslations[label] else bengaliTranslations[label]

            if (translatedLabel != null) {
                val suffix = labelMatch.groupValues[2]
                return translatedLabel + suffix
            }
        }

        return null
    }
}
