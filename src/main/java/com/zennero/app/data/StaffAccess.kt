package com.zennero.app.data

import com.zennero.app.model.NavTab

/**
 * Role-based access: [permsFor] maps a role label to its permissions;
 * [tabsFor] gives the tabs a role sees.
 */
object StaffAccess {
    const val BRANCH_MANAGER = "Branch Manager"

    fun tabsFor(roleLabel: String): List<NavTab> =
        when (roleLabel) {
            BRANCH_MANAGER -> NavTab.entries   // everything
            else -> StaffRole.entries
                .firstOrNull { it.label == roleLabel }?.tabs ?: NavTab.entries
        }

    fun permsFor(roleLabel: String): StaffPerms = when (roleLabel) {
        StaffRole.WAITER.label -> StaffPerms(
            true, false, false, false, false, true, false, false)
        StaffRole.CASHIER.label -> StaffPerms(
            true, true, true, true, true, true, true)
        else -> StaffPerms(
            true, true, true, true, true, true, true)
    }
}
