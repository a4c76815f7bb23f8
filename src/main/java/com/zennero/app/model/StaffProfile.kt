package com.zennero.app.model

/**
 * The signed-in user as the header shows them. [store] is the "restaurant - branch" line and
 * [shift] the working hours ("All Day").
 */
data class StaffProfile(
    val name: String,
    val role: String,
    val store: String,
    val shift: String,
)
