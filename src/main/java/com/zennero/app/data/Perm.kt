/*
 * Defines the permissions a staff member can be given. Each entry carries a key, the string form
 * used for storage, plus a display label and a hint, where hint may be empty. The companion
 * exposes every key at once as a set. Keys must stay unique and unchanged, because the set drops
 * duplicates and stored values refer to these strings.
 */
package com.zennero.app.data

/**
 * Staff permissions, each with a stored key, a label and a hint.
 */
enum class Perm(val key: String, val label: String, val hint: String) {
    TAKE_PAYMENT("takePayment", "Take payment", "Cash / card / online from the bill"),
    EDIT_ORDERS("editOrders", "Edit sent orders", "Open a KOT order again and add more items"),
    RETURN_ITEMS("returnItems", "Return / cancel items", "Take back items the kitchen already has"),
    CHANGE_PRICE("changePrice", "Change item price", "Edit the price on the bill or in the menu"),
    DISCOUNT("discount", "Give discount", ""),
    SPLIT_BILL("splitBill", "Split bill", ""),
    HOLD_ORDER("holdOrder", "Hold order", ""),
    CASH_NO_BILL("cashNoBill", "Cash without bill & credit (due)", ""),
    OPEN_DRAWER("openDrawer", "Open cash drawer", ""),
    MOVE_TABLE("moveTable", "Move order to another table", ""),
    SEE_SALES("seeSales", "See sales figures", "Today's sales on the home screen"),
    QUICK_NOTES("quickNotes", "Change quick kitchen notes", ""),
    RECEIVE_CASH("receiveCash", "Receive cash from staff", "Record cash handed over (Reports > Staff Accounts)");

    /**
     * The set is rebuilt on each access from entries, in declaration order.
     */
    companion object { val all: Set<String> get() = entries.map { it.key }.toSet() }
}
