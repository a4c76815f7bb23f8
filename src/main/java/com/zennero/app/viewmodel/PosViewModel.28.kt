/*
 * Keeps the point-of-sale screen state in a single UI state flow and changes it through copy-based
 * updates, plus three concurrent maps that record table status changes by table id. Parking the
 * current cart comes before resuming a parked bill, opening a pending order or paying one, so the
 * order already in progress is not lost. Paying a pending order reopens its items as an edit
 * session, checks out against it, then may free its dine-in table, record that change in the maps
 * and push it to other users. The remaining methods cycle categories and open or close dialogs
 * after permission and empty-cart checks.
 */
package com.zennero.app.viewmodel

import androidx.lifecycle.ViewModel
import com.zennero.app.data.FirebaseManager
import com.zennero.app.model.NavTab
import com.zennero.app.model.OrderRecord
import com.zennero.app.model.PaymentMode
import com.zennero.app.model.TableStatus
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.flow.update

public class PosViewModel : ViewModel() {
  /** In-memory mirror of cross-user table status by table id. */
  private val sharedTableStatus: ConcurrentHashMap<String, String> = ConcurrentHashMap()

  /**
   * Last occupancy status the user set locally per table; the time it was set is kept in
   * [localTableChangedAt].
   */
  private val lastLocalTableStatus: ConcurrentHashMap<String, String> = ConcurrentHashMap()

  /**
   * Holds the millisecond time from System.currentTimeMillis; payPendingOrder writes it with the
   * same stamp that it pushes for the table.
   */
  private val localTableChangedAt: ConcurrentHashMap<String, Long> = ConcurrentHashMap()

  /**
   * Resume a parked/pending bill. Whatever is on the cart right now is parked first (instead of
   * cleared), then the selected bill is loaded, so neither order is lost.
   */
  public fun resumeParkedBill(id: String) {
    // If the id is not among the parked bills, the lambda returns the state unchanged.
    _uiState.update { s ->
      val bill = s.parkedBills.firstOrNull { it.id == id } ?: return@update s
      val withAside = if (s.activeCart.isNotEmpty()) withBillAside(s) else s
      withAside.copy(
        parkedBills = withAside.parkedBills.filter { it.id != id },
        selectedTable = null,
        activeCart = bill.items,
        discountAmount = bill.discountAmount,
        discountPercentage = bill.discountPercentage,
        editingOrderId = bill.editingOrderId,
        isCarDelivery = bill.isCarDelivery,
        carNumber = bill.carNumber,
        carMobile = bill.carMobile,
        selectedCustomerId = bill.customerId,
      )
    }
  }

  /**
   * Open a pending order record and drop its items into the cart in edit mode. Any in-progress
   * cart is parked aside first.
   */
  public fun openPendingOrder(order: OrderRecord) {
    var s = _uiState.value
    if (s.activeCart.isNotEmpty()) s = withBillAside(s)
    // Stores the parked state before editOrderInPos runs, so that call starts from a state where
    // the earlier cart is already set aside.
    _uiState.value = s
    editOrderInPos(order.id, order.source, cartFromRecords(order.itemsList, s.allMenuItems))
  }

  /**
   * Pay an OPEN pending order straight from the Orders list. The order's items are reopened into
   * an edit session and checkout runs against it; the in-progress cart is parked aside first. A
   * dine-in table with nothing else open on it is freed afterwards.
   */
  public fun payPendingOrder(
    orderId: String,
    mode: PaymentMode,
  ) {
    if (licenseBlocks()) return
    if (denied(_uiState.value.perms.quickPay)) return
    // Only an order that is still open can be paid here; any other id returns silently.
    val order = _uiState.value.ordersList.firstOrNull { it.id == orderId && it.isOpen } ?: return
    var s = _uiState.value
    if (s.activeCart.isNotEmpty()) _uiState.value = withBillAside(s)
    val items = cartFromRecords(order.itemsList, _uiState.value.allMenuItems)
    // Parking has already happened by this point, so an order with no item details still leaves
    // the earlier cart parked.
    if (items.isEmpty()) {
      showSnackBar("This order has no saved item details, so it can't be paid from here.")
      return
    }
    editOrderInPos(order.id, order.source, items)
    _uiState.update { it.copy(activeTab = NavTab.ORDERS) }
    // Read before finalizePayment, so the snackbar shows the total of the reopened order.
    val payAmount = _uiState.value.grandTotal
    finalizePayment(mode, true)
    // A paid dine-in frees its table once no other open order holds it.
    var freedTableId: String? = null
    // The table is found first by a number prefix, then by its name; for example, the source
    // "Table 4 (Patio)" matches table number 4. freedTableId carries the match out of the lambda.
    _uiState.update { cur ->
      val t = cur.myTables.firstOrNull { order.source.startsWith("Table ${it.number} (") }
        ?: cur.myTables.firstOrNull { order.source.endsWith("(${it.name})") || order.source.equals(it.name, true) }
      if (t == null) return@update cur
      val hasMergedSession = !cur.tableOrders[t.id].isNullOrEmpty()
      // The table stays occupied while it still has a merged session or another pending order.
      if (hasMergedSession || pendingOrderFor(t, cur) != null) return@update cur // other open orders still hold it
      val nt = t.id
      freedTableId = nt
      val freedTables = cur.tables.map {
        if (it.id == nt) {
          it.copy(
            status = TableStatus.AVAILABLE,
            seatCount = 0,
            currentOrderId = null,
          )
        } else {
          it
        }
      }
      // Removes the freed table's entry from tableOrderIds, and a selection pointing at it is
      // cleared.
      var tid = cur.tableOrderIds - nt
      var selT = cur.selectedTable
      if (selT?.id == nt) selT = null
      cur.copy(tables = freedTables, tableOrderIds = tid, selectedTable = selT)
    }
    // Record the freed table locally and push its status to all POS users.
    val freedId = freedTableId
    if (freedId != null) {
      val stamp = System.currentTimeMillis()
      lastLocalTableStatus[freedId] = "AVAILABLE"
      localTableChangedAt[freedId] = stamp
      sharedTableStatus[freedId] = "AVAILABLE"
      val email = _uiState.value.savedEmail
      // The local maps are always updated, but the push only happens when an email is saved.
      if (email.isNotBlank()) {
        FirebaseManager.pushTableStatus(email, tableStatusBranchKey(), freedId, "AVAILABLE", stamp)
      }
    }
    // Falls back to the raw order id when there is no daily number.
    val daily = dailyOrderNo(orderId).ifBlank { orderId }
    showSnackBar("✅ #$daily paid (${mode.label}): OMR ${String.format(Locale.ENGLISH, "%.3f", payAmount)}. It is in Reports now.")
  }

  /** Drop a parked bill without opening it. */
  public fun discardParkedBill(id: String) {
    _uiState.update { s -> s.copy(parkedBills = s.parkedBills.filter { it.id != id }) }
    showSnackBar("Pending bill removed")
  }

  /**
   * Step to the previous (delta -1) or next (+1) category, wrapping around. "All" (null) comes
   * first, then the categories in order.
   */
  public fun stepCategory(delta: Int) {
    val s = _uiState.value
    val chain = buildList {
      add(null)
      s.categories.mapTo(this) { it.id }
    }
    // With no categories the chain is just [null], so there is nothing to step to.
    if (chain.size < 2) return
    val cur = (if (s.selectedCategoryId == "cat_all") null else s.selectedCategoryId).let {
      chain.indexOf(it)
    }.coerceAtLeast(0)
    // Adding the chain size keeps the sum non-negative for delta -1. For example, with chain
    // [null, a, b], stepping -1 from All gives (0-1+3)%3 = 2, which is b, and stepping +1 from b
    // gives 0, which is All.
    val next = (cur + delta + chain.size) % chain.size
    selectCategory(chain[next])
  }

  /** Open the discount entry dialog for the whole bill. */
  public fun openDiscountDialog() {
    if (!_uiState.value.perms.discount) {
      showSnackBar("Your role does not have access to this action.")
      return
    }
    if (_uiState.value.activeCart.isEmpty()) {
      showSnackBar("Active cart is empty")
      return
    }
    _uiState.update { it.copy(showDiscountDialog = true) }
  }

  public fun closeDiscountDialog() {
    _uiState.update { it.copy(showDiscountDialog = false) }
  }

  /** Apply a discount — fixed OMR (pct=0) or percentage-based (pct>0) — and close the dialog. */
  public fun applyDiscount(amount: Double, percentage: Double) {
    _uiState.update { it.copy(discountAmount = amount, discountPercentage = percentage, showDiscountDialog = false) }
    // Locale.ENGLISH keeps a dot as the decimal separator; for example, 1.5 formats as "OMR
    // 1.500".
    val desc = if (percentage > 0) "${percentage}%" else "OMR ${String.format(Locale.ENGLISH, "%.3f", amount)}"
    showSnackBar("Discount ($desc) applied successfully!")
  }

  /** Open the Split Bill dialog for a quick equal split. */
  public fun openSplitBillDialog() {
    if (!_uiState.value.perms.splitBill) {
      showSnackBar("Your role does not have access to this action.")
      return
    }
    if (_uiState.value.activeCart.isEmpty()) {
      showSnackBar("No items to split!")
      return
    }
    _uiState.update { it.copy(showSplitBillDialog = true) }
  }

  public fun closeSplitBillDialog() {
    _uiState.update { it.copy(showSplitBillDialog = false) }
  }

  /** Open the hold-order dialog. */
  public fun openHoldOrderDialog() {
    if (denied(_uiState.value.perms.holdOrder)) return
    _uiState.update { it.copy(showHoldOrderDialog = true) }
  }
}
