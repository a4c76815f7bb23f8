package com.zennero.app.model

/**
 * Curated built-in receipt templates, followed in pickers by any custom designs.
 *
 * These built-ins are never encoded by [InvoiceDesignCodec]; only custom designs are.
 */
object InvoiceDesigns {
    /** The default look: thick rule, big meta numbers, everything shown. */
    val CLASSIC = InvoiceDesign(id = "classic", name = "Classic", builtIn = true)

    /** Slimmer rules and smaller type. */
    val COMPACT = InvoiceDesign(
        id = "compact",
        name = "Compact",
        builtIn = true,
        textScale = 0.85f,
        nameSize = 48f,
        rule = InvoiceDesign.RULE_THIN,
        metaStyle = InvoiceDesign.META_COMPACT,
        itemStyle = InvoiceDesign.ITEMS_COMPACT,
        totalStyle = InvoiceDesign.TOTAL_LINE,
        totalSize = 40f,
        footerSize = 23f,
    )

    /** Dashed rules, centred meta, stacked items and a boxed total. */
    val MODERN = InvoiceDesign(
        id = "modern",
        name = "Modern",
        builtIn = true,
        nameSize = 56f,
        rule = InvoiceDesign.RULE_DASHED,
        metaStyle = InvoiceDesign.META_CENTERED,
        itemStyle = InvoiceDesign.ITEMS_STACKED,
        totalStyle = InvoiceDesign.TOTAL_BOX,
        totalSize = 46f,
    )

    /** Large everything, nothing hidden. */
    val BOLD = InvoiceDesign(
        id = "bold",
        name = "Bold & Big",
        builtIn = true,
        textScale = 1.15f,
        nameSize = 64f,
        showPhone = true,
        showTaxId = true,
        itemStyle = InvoiceDesign.ITEMS_STACKED,
        totalStyle = InvoiceDesign.TOTAL_BIG,
        totalSize = 56f,
    )

    /**
     * Double rules, centred meta, item columns with Arabic item names, totals on a line; the logo
     * is hidden.
     */
    val ELEGANT = InvoiceDesign(
        id = "elegant",
        name = "Elegant",
        builtIn = true,
        nameSize = 54f,
        showLogo = false,
        rule = InvoiceDesign.RULE_DOUBLE,
        metaStyle = InvoiceDesign.META_CENTERED,
        itemStyle = InvoiceDesign.ITEMS_COLUMNS,
        showItemArabic = true,
        totalStyle = InvoiceDesign.TOTAL_LINE,
        totalSize = 44f,
    )

    /** All built-in templates, in display order. */
    val builtIns: List<InvoiceDesign> = listOf(CLASSIC, COMPACT, MODERN, BOLD, ELEGANT)

    /**
     * Resolves an id: first among the [custom] designs, then among the built-ins. An unknown id
     * falls back to [CLASSIC] rather than throwing.
     */
    fun find(id: String, custom: List<InvoiceDesign>): InvoiceDesign =
        custom.firstOrNull { it.id == id } ?: builtIns.find { it.id == id } ?: CLASSIC

    /** The built-ins followed by every custom design. */
    fun all(custom: List<InvoiceDesign>): List<InvoiceDesign> = builtIns + custom

    /** A fresh id for a new custom design: base-36 timestamp plus a random number. */
    fun newId(): String = "custom_${System.currentTimeMillis().toString(36)}${(0..999).random()}"
}
