package com.zennero.app.ui.components

/**
 * Four values together, like Pair and Triple.
 */
data class Quad<A, B, C, D>(val a: A, val b: B, val c: C, val d: D)
