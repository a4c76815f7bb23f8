package com.zennero.app.data

/**
 * Colour sets for offer cards (ARGB longs): two gradient colours and a light accent.
 */
object OfferPalettes {
    /**
     * Offer.palette indexes this list, and of() clamps it, so -1 gives the red set and 9 gives the
     * slate set.
     */
    val all: List<Triple<Long, Long, Long>> = listOf(
        Triple(0xFFB91C1CL, 0xFF7F1D1DL, 0xFFFFD84AL), // red -> dark red
        Triple(0xFF1D4ED8L, 0xFF1E3A8AL, 0xFFFFD84AL), // blue -> navy
        Triple(0xFF15803DL, 0xFF14532DL, 0xFFFDE047L), // green -> dark green
        Triple(0xFF7E22CEL, 0xFF4C1D95L, 0xFFFDE047L), // purple -> deep purple
        Triple(0xFFEA580CL, 0xFF9A3412L, 0xFFFFF3B0L), // orange -> brown
        Triple(0xFF0F172AL, 0xFF020617L, 0xFFFBBF24L), // slate -> near black
    )

    /** The palette for an index, clamped to the available range. */
    fun of(index: Int): Triple<Long, Long, Long> = all[index.coerceIn(0, all.lastIndex)]
}
