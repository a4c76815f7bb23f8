/*
 * Describes a timed percentage discount on a single item.
 */
package com.zennero.app.data

// تخفيض لحظي مؤقت على صنف بنسبة % (مثل: جبنة ٢٥%).

// يشبه الخصم في الكاشير - لكن بنسبة مئوية بدل مبلغ ثابت.
data class ItemDiscount(
    val id: String,
    val itemId: String,
    val itemName: String,
    val percent: Double,      // ≤ 0 = غير نشط
    val endsAt: Long = 0L,    // 0 = بلا وقت نهاية
    val createdAt: Long = System.currentTimeMillis()
) {
    /**
     * Needs a positive percent plus either no end (0) or now at or before endsAt, so the instant
     * endsAt itself still counts as active.
     */
    fun activeAt(now: Long): Boolean = percent > 0 && (endsAt == 0L || now <= endsAt)

    companion object {
        /** [price] less [percent] %, rounded to three decimals. */
        fun priceAfter(price: Double, percent: Double): Double = Math.round(price * (1 - percent / 100.0) * 1000.0) / 1000.0
    }
}
