/*
 * Fixed set of order modes, each carrying its display label.
 */
package com.zennero.app.ui.components

enum class OrderModeType(val label: String) { DINE_IN("Dine-In"), TAKEAWAY("Takeaway"), CAR_DELIVERY("Car Delivery") }
