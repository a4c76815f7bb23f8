/*
 * Pairs two Long bounds with value equality; nothing checks from against toExclusive.
 */
package com.zennero.app.ui.screens

data class OrderDateRange(val from: Long, val toExclusive: Long)
