package com.zennero.app.model

/** Seating state of a [RestaurantTable]; stored and synced by constant name. */
enum class TableStatus { AVAILABLE, OCCUPIED, RESERVED }
