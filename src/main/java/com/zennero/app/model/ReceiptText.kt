package com.zennero.app.model

/** Arabic wording for the labels [ReceiptLayout] prints on an Arabic slip. */
object ReceiptText {

    private val arabic = mapOf(
        "Subtotal" to "المجموع الفرعي",
        "Discount" to "الخصم",
        "VAT" to "ضريبة القيمة المضافة",
        "TOTAL" to "الإجمالي",
        "Kitchen KOT" to "طلب المطبخ",
        "Order ID" to "رقم الطلب",
        "Date" to "التاريخ",
        "Car No" to "رقم السيارة",
        "Mobile" to "الجوال",
        "RETURN" to "مرتجع",
        "Note" to "ملاحظة",
        "CANCELLED" to "ملغي",
    )

    /** Arabic label for [key]; a key without one prints as given. */
    fun ar(key: String): String = arabic[key] ?: key

    /**
     * The table line in Arabic: "Takeaway" → "سفري", "Car Delivery" → "توصيل للسيارة" and a
     * leading "Table" → "طاولة" ("Table 5 (Patio)" → "طاولة 5 (Patio)"). Names are left as typed.
     */
    fun table(label: String): String = label
        .replace("Takeaway", "سفري")
        .replace("Car Delivery", "توصيل للسيارة")
        .replace(Regex("^Table\\b"), "طاولة")
}
