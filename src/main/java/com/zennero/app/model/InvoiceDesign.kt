package com.zennero.app.model

/**
 * A complete receipt-layout template: a user (or built-in) can flip on/off individual blocks and
 * tune sizes/styles.
 *
 * The style choices are stored as string slugs (see the constants in the companion object).
 */
data class InvoiceDesign(
    val id: String,
    val name: String,
    val builtIn: Boolean = false,
    /** Global text scale, 0.7..1.4 applied on top of the per-size constants below. */
    val textScale: Float = 1f,
    val nameSize: Float = 60f,
    val showLogo: Boolean = true,
    val showArabicName: Boolean = true,
    val showBranch: Boolean = true,
    /** Toggle for the phone line; shown by default. */
    val showPhone: Boolean = true,
    val showTaxId: Boolean = true,
    /** One of [RULE_THICK], [RULE_DASHED], [RULE_DOUBLE], [RULE_THIN], [RULE_NONE]. */
    val rule: String = RULE_THICK,
    /** One of [META_BIG], [META_COMPACT], [META_CENTERED]. */
    val metaStyle: String = META_BIG,
    /** One of [ITEMS_COLUMNS], [ITEMS_STACKED], [ITEMS_COMPACT]. */
    val itemStyle: String = ITEMS_COLUMNS,
    val showItemArabic: Boolean = true,
    /** One of [TOTAL_BIG], [TOTAL_LINE], [TOTAL_BOX]. */
    val totalStyle: String = TOTAL_BIG,
    val totalSize: Float = 50f,
    val showFooter: Boolean = true,
    val footerSize: Float = 27f,
    val watermark: Boolean = true,
) {
    /**
     * These slugs are saved as plain strings in custom designs, so changing a value here leaves
     * older saved designs holding the old slug.
     */
    companion object {
        // Rule style slugs.
        const val RULE_THICK = "thick"
        const val RULE_DASHED = "dashed"
        const val RULE_DOUBLE = "double"
        const val RULE_THIN = "thin"
        const val RULE_NONE = "none"

        // Meta (number/date) block slugs.
        const val META_BIG = "big"
        /**
         * META_COMPACT and ITEMS_COMPACT share the slug "compact", and META_BIG and TOTAL_BIG
         * share "big", so a slug has meaning only alongside the field it came from.
         */
        const val META_COMPACT = "compact"
        const val META_CENTERED = "centered"

        // Item table slugs.
        const val ITEMS_COLUMNS = "columns"
        const val ITEMS_STACKED = "stacked"
        const val ITEMS_COMPACT = "compact"

        // Totals block slugs.
        const val TOTAL_BIG = "big"
        const val TOTAL_LINE = "line"
        const val TOTAL_BOX = "box"
    }
}
