package com.zennero.app.data

import com.zennero.app.model.NavTab

/**
 * Role-based access: [permsFor] maps a role label (or a member's own set) to its permissions;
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

    /** A [member] with its own permission set ([StaffMember.isCustom]) gets exactly those keys. */
    fun permsFor(roleLabel: String, member: StaffMember? = null): StaffPerms {
        member?.perms?.let { p ->
            return StaffPerms(
                Perm.TAKE_PAYMENT.key in p, Perm.CASH_NO_BILL.key in p, Perm.OPEN_DRAWER.key in p,
                Perm.DISCOUNT.key in p, Perm.SPLIT_BILL.key in p, Perm.HOLD_ORDER.key in p,
                Perm.SEE_SALES.key in p, Perm.QUICK_NOTES.key in p, Perm.EDIT_ORDERS.key in p,
                Perm.RETURN_ITEMS.key in p, Perm.CHANGE_PRICE.key in p, Perm.MOVE_TABLE.key in p,
                Perm.RECEIVE_CASH.key in p)
        }
        return when (roleLabel) {
            StaffRole.WAITER.label -> StaffPerms(
                true, false, false, false, false, true, false, false, changePrice = false, receiveCash = false)
            StaffRole.CASHIER.label -> StaffPerms(
                true, true, true, true, true, true, true, receiveCash = false)
            // The kitchen marks orders ready; it takes no bills or money.
            StaffRole.KITCHEN.label -> StaffPerms(
                false, false, false, false, false, false, false, editQuickNotes = false, editOrders = false,
                returnItems = false, changePrice = false, moveTable = false, receiveCash = false)
            else -> StaffPerms(
                true, true, true, true, true, true, true)
        }
    }
}
