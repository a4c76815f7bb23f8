/*
 * Applies user actions from the point-of-sale screen to one shared immutable state held in
 * _uiState, replacing it with a modified copy through update on each call. Setting handlers also
 * write a key to LocalStore and, for the payment QR and logo, call syncSettingsToCloud. Cart edits
 * rewrite both the active cart and the saved per-table orders so the two stay consistent. User
 * feedback travels through the state as snackMessage until it is dismissed, and clearing the view
 * model stops the Firebase listener.
 */
package com.zennero.app.viewmodel

import androidx.lifecycle.ViewModel
import com.zennero.app.data.FirebaseManager
import com.zennero.app.data.LocalStore
import com.zennero.app.model.MenuItem
import com.zennero.app.model.NavTab
import com.zennero.app.model.OrderItem
import kotlinx.coroutines.flow.update

// This file shows part of the class PosViewModel: its handlers that update pay QR and logo paths,
// cart item prices and notes, the language, the invoice preview, tabs and snack bar messages.
// Members used here and declared in other parts of the class:
//   val _uiState: MutableStateFlow<PosUiState>
//   fun syncSettingsToCloud()
//   fun updateMenuItem(item: MenuItem)
//   private fun denied(allowed: Boolean): Boolean
class PosViewModel : ViewModel() {

    // ── Payment QR image (shown at the bottom of the Customer Bill) ───────────
    /** Saves/clears the payment QR image path and persists it. */
    fun updatePayQrPath(path: String?) {
        _uiState.update   { it.copy(payQrPath = path) }
        // The UI state keeps null for a removed image, but the config map only holds strings, so
        // removal is written to LocalStore as an empty string.
        LocalStore.updateConfig(mapOf("payQrPath" to (path ?: "")))
        syncSettingsToCloud()
        showSnackBar(if (path == null) "Payment QR removed."
            else "✅ Payment QR saved. It prints at the bottom of the customer bill.")
    }


    // ── Logo image ────────────────────────────────────────────────────────────
    fun updateLogoImagePath(path: String?) {
        _uiState.update { it.copy(logoImagePath = path) }
        LocalStore.updateConfig(mapOf("logoPath" to (path ?: "")))
        syncSettingsToCloud()
        showSnackBar("🖼️ Brand Logo Image updated successfully!")
    }

    // ── Cart price edit ───────────────────────────────────────────────────────
    // For VARIANT items: if saveToMenu=true → saves price to the SPECIFIC size field.
    // Editing "Small" price NEVER overwrites Medium or Large.
    fun updateCartItemPrice(line: OrderItem, newPrice: Double, saveToMenu: Boolean = true) {
        // A zero or negative price returns before the permission check, so nothing is saved and no
        // snack bar is shown.
        if (newPrice <= 0.0 || line.quantity < 0) return
        if (denied(_uiState.value.perms.changePrice)) return
        // A sized line's id has the form "base::Size", for example "42::Small", while a
        // single-price line carries the plain menu id such as "42".
        val key = line.menuItem.id
        if (saveToMenu) {
            // For "42::Small" this gives baseId "42" and sizePart "Small"; for "42" it gives "42"
            // and null. If no menu item has the base id, the method returns without changing
            // anything.
            val baseId = key.substringBefore("::")
            val menuItem = _uiState.value.allMenuItems.find { it.id == baseId } ?: return
            val sizePart = if (key.contains("::")) key.substringAfter("::") else null
            // Only the one field for the matched size is replaced, and an unrecognised suffix such
            // as "42::Huge" returns without saving.
            val updatedMenuItem = when (sizePart) {
                "Small"  -> menuItem.copy(priceSmall  = newPrice)
                "Medium" -> menuItem.copy(priceMedium = newPrice)
                "Large"  -> menuItem.copy(priceLarge  = newPrice)
                null     -> menuItem.copy(price = newPrice)   // single-price item
                else     -> return
            }
            // The edited menu item goes to updateMenuItem first, and the cart lines are refreshed
            // afterwards.
            updateMenuItem(updatedMenuItem)
            // A sized line is given the result of forSize for its size and new price instead of
            // the full multi-price menu item.
            val displayMenuItem = if (sizePart != null) updatedMenuItem.forSize(sizePart, newPrice)
                                  else updatedMenuItem
            _uiState.update { state ->
                val newCart = setMenuItemInCart(key, displayMenuItem, state.activeCart)
                // Every table's saved order is rewritten, not only the selected table's, so each
                // open order that holds this id gets the new item.
                val newTableOrders = state.tableOrders.mapValues { (_, items) ->
                    setMenuItemInCart(key, displayMenuItem, items)
                }
                state.copy(activeCart = newCart, tableOrders = newTableOrders)
            }
        } else {
            // This branch changes the price only on the lines' copies of the item, and the menu is
            // left untouched.
            _uiState.update { state ->
                val newCart = setPriceInCart(key, newPrice, state.activeCart)
                val ti = state.selectedTable
                // Keep the edited cart saved under its table too (dine-in), so it
                // stays correct if you switch tables and come back.
                val newTableOrders = if (ti != null && state.tableOrders.containsKey(ti.id))
                    state.tableOrders + (ti.id to newCart) else state.tableOrders
                state.copy(activeCart = newCart, tableOrders = newTableOrders)
            }
        }
    }

    // Changes ONLY the price on the matching lines' copy of the menu item — never touches
    // the underlying menu item. Matched by variant key, same as [updateCartItemPrice].
    private fun setPriceInCart(key: String, price: Double, list: List<OrderItem>): List<OrderItem> =
        list.map { line ->
            if (line.menuItem.id != key || line.quantity <= 0) line
            else line.copy(menuItem = line.menuItem.copy(price = price))
        }

    // Applies an edited MenuItem to the matching lines in a cart list.
    private fun setMenuItemInCart(key: String, mi: MenuItem, list: List<OrderItem>): List<OrderItem> =
        list.map { line ->
            if (line.menuItem.id != key || line.quantity <= 0) line
            else line.copy(menuItem = mi)
        }

    // Keeps the line's own base price on the edited item when it differs from the
    // old menu price; otherwise returns the edited item unchanged.
    private fun keepBillOnlyPrice(oldLine: OrderItem, oldAllMenu: List<MenuItem>, newMi: MenuItem): MenuItem {
        val old = oldAllMenu.find { it.id == newMi.id } ?: return newMi
        val baseChanged = oldLine.menuItem.price != old.price
        return if (baseChanged) newMi.copy(price = oldLine.menuItem.price) else newMi
    }

    /**
     * Lines are matched by uid, so only this one line changes, whereas price edits change every
     * line that shares the item id.
     */
    fun updateCartItemNotes(item: OrderItem, notes: String) {
        _uiState.update { state ->
            val newCart = state.activeCart.map { line ->
                if (line.uid == item.uid) line.copy(customNotes = notes) else line
            }
            val ti = state.selectedTable
            // Unlike the price edit, this stores the cart under the selected table even when that
            // table had no entry yet.
            val newTableOrders = if (ti != null) state.tableOrders + (ti.id to newCart) else state.tableOrders
            state.copy(activeCart = newCart, tableOrders = newTableOrders)
        }
    }

    // ── Language ──────────────────────────────────────────────────────────────
    fun setLanguage(lang: String) {
        _uiState.update { it.copy(language = lang) }
        // The language is written to LocalStore, but unlike the image settings it does not call
        // syncSettingsToCloud.
        LocalStore.updateConfig(mapOf("language" to lang))
        showSnackBar("Language switched to $lang")
    }

    // ── Invoice preview ────────────────────────────────────────────────────────
    fun openInvoicePreview() {
        // The preview flag is set only when the cart has at least one line; otherwise the user
        // gets a message instead.
        if (_uiState.value.activeCart.isEmpty()) { showSnackBar("Active order is empty!"); return }
        _uiState.update { it.copy(showInvoicePreview = true) }
    }

    fun closeInvoicePreview() {
        _uiState.update { it.copy(showInvoicePreview = false) }
    }

    // ── Navigation ────────────────────────────────────────────────────────────
    fun switchTab(tab: NavTab) {
        // Permission gating: a role may only switch to screens it's allowed.
        if (tab !in _uiState.value.allowedTabs) {
            showSnackBar("Your role does not have access to this screen.")
            return
        }
        _uiState.update { it.copy(activeNavTab = tab) }
    }

    // ── Snack bar ─────────────────────────────────────────────────────────────
    fun showSnackBar(msg: String) {
        // Only one message is held at a time, so a new call replaces any message that has not been
        // shown yet.
        _uiState.update { it.copy(snackMessage = msg) }
    }

    fun dismissSnackBar() {
        _uiState.update { it.copy(snackMessage = null) }
    }

    // ── Cleanup ───────────────────────────────────────────────────────────────
    override fun onCleared() {
        // The Firebase listener is stopped before super.onCleared runs.
        FirebaseManager.stopListening()
        super.onCleared()
    }
}
