package com.zennero.app.model

/**
 * How a KOT line is stamped: plain, newly added, or cancelled.
 */
enum class KotMark { NORMAL, NEW, CANCELLED }
