/*
 * Defines the currency symbol as a regex token and as a 120 × 60 dark-cell mask. The mask is
 * stored as run strings and decoded once, on first access, into start/length integer arrays.
 * CurrencyCanvas finds tokens with token and scales rows to the drawn size using ASPECT.
 */
package com.zennero.app.model

/**
 * The OMR currency symbol: the token that selects it in a text run, the
 * rasterized shape ([rows]), and the aspect the shape was rasterized at.
 */
object OmrSymbol {
    /** Aspect (width ÷ height) the mask rasterized at; i.e. w = 2 × h. */
    const val ASPECT = 2f

    const val MASK_W = 120

    const val MASK_H = 60

    /**
     * Matches the currency token: "OMR" not joined to other Latin letters, or
     * "ر.ع", each with one optional trailing whitespace character.
     */
    val token = Regex("(?<![A-Za-z])OMR(?![A-Za-z])\\s?|ر\\.ع\\s?")

    /**
     * The symbol as a 120×60 coverage grid. Each row string holds
     * "start:length,start:length" runs of dark cells, decoded lazily.
     */
    val rows: Array<IntArray> by lazy {
        // Each row becomes a flat array of alternating start and length, so "41:10,56:22" yields
        // [41, 10, 56, 22]; an empty string yields an empty row.
        Array(ROWS.size) { i -> ROWS[i].let { s ->
            if (s.isEmpty()) IntArray(0)
            else s.split(',').flatMap { p -> p.split(':').map { it.toInt() } }.toIntArray()
        } }
    }

    /**
     * Row strings from top to bottom of the mask, in the format read by rows.
     */
    private val ROWS = arrayOf(
        "58:2", "55:9", "53:14", "52:17", "51:20", "50:23", "48:26", "48:28",
        "47:30", "46:32", "46:33", "45:35", "45:35",  "44:36", "44:36", "43:36", "43:36", "42:37",
        "42:36", "41:10,56:22", "41:7,59:19", "41:6,61:17", "41:5,63:15", "40:5,64:13", "40:4,66:11", "40:4,67:10",
        "40:4,68:8", "39:6,70:6", "39:6,71:5", "39:6,72:4", "39:7,72:3", "39:7,74:1", "39:8", "39:9",
        "39:10", "39:11",  "12:108", "12:108", "11:108", "10:108", "10:108", "10:108", "9:108", "8:108",
        "42:17", "43:18", "43:19", "44:20", "45:22", "46:23", "47:24", "47:27", "4:108",
        "3:108", "3:107", "2:108", "1:108",  "1:108", "0:108", "0:107"
    )
}
