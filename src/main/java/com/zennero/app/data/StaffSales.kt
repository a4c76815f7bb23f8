/*
 * One sales row: branch, staff, order count and gross amount.
 */
package com.zennero.app.data

data class StaffSales(
    val branchName: String,
    val staff: String,
    val orders: Int,
    val gross: Double
)
