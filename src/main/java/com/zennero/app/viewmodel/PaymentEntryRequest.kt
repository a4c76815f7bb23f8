package com.zennero.app.viewmodel

/**
 * UI request to enter a payment. startWithCard determines the initial method;
 * printBill tells whether a bill is to be printed for this order.
 */
data class PaymentEntryRequest(val startWithCard: Boolean, val printBill: Boolean)
