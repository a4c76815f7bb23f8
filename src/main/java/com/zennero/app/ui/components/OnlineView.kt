/*
 * Lists the private views ALL, DELIVERY, PICKUP, OUT, DONE, TOTAL and CUSTOMERS.
 */
package com.zennero.app.ui.components

internal enum class OnlineView { ALL, DELIVERY, PICKUP, OUT, DONE, TOTAL, CUSTOMERS }
