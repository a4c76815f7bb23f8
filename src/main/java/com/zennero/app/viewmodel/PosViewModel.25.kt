/*
 * Keeps the restaurant's tables and per-table carts inside one UI state, and every change replaces
 * that state through a single _uiState.update. Carts for tables that are not on screen are cached
 * in tableOrders, keyed by table id. tableOrderIds links a table to an existing order record, and
 * selectTable and transferTable keep both maps aligned with activeCart. pendingOrderFor finds an
 * open order for a table by matching the text in the order's source. Changes to the table list are
 * followed by syncCatalogWithCloud and a snack bar message.
 */
package com.zennero.app.viewmodel

import androidx.lifecycle.ViewModel
import com.zennero.app.data.LocalPosStorage
import com.zennero.app.model.OrderRecord
import com.zennero.app.model.RestaurantTable
import com.zennero.app.model.TableStatus
import kotlinx.coroutines.flow.update

class PosViewModel : ViewModel() {

    /**
     * The whole batch is added in one state update, and all new ids share one timestamp. A count
     * of zero or less adds no tables, but the sync and the snack bar still run.
     */
    fun addBulkTables(count: Int, branchId: String = "") {
        val timestamp = System.currentTimeMillis()

        _uiState.update { state ->
            var tablesCopy = state.tables.toMutableList()

            val branchTables =
                tablesCopy.filter { it.branchId == branchId }
            // Numbering continues from the highest number in this branch only. For example, if the
            // branch has tables 1 to 6 and count is 3, the new tables are numbered 7, 8 and 9,
            // whatever numbers other branches use.
            val lastNum = branchTables.maxOfOrNull { it.number } ?: 0
            repeat(count) { index ->
                val new = lastNum + index + 1

                val newId =
                    "t_${timestamp}_${branchId.ifBlank { "main" }}_$new"

                tablesCopy.add(
                    RestaurantTable(
                        id = newId,
                        number = new,
                        name = "$new",
                        seats = 4,
                        status = TableStatus.AVAILABLE,
                        branchId = branchId
                    )
                )
            }

            state.copy(tables = tablesCopy)
        }
        syncCatalogWithCloud()
        showSnackBar("$count tables added.")
    }

    /** If an account (store) has no tables yet, auto-add 10 for it once. The store is remembered
     *  in the config so it is not seeded again. */
    private fun addDefaultTablesIfNone(email: String) {
        // The email is trimmed and lower-cased, so variants of the same address in case or spacing
        // count as one store.
        val key = email.trim().lowercase()
        if (key.isBlank()) return
        if (_uiState.value.tables.isNotEmpty()) return
        if (_uiState.value.isBranchDevice) return   // never auto-seed a branch device
        if (com.zennero.app.data.LocalStore.loadConfig()["defaultTablesStore"] == key) return
        // The marker is written before seeding and holds a single store key, so a repeat call for
        // the same store returns at the check above.
        com.zennero.app.data.LocalStore.updateConfig(mapOf("defaultTablesStore" to key))
        // Only the default blank branch is used here, and the table list is known to be empty, so
        // the new tables are numbered 1 to 10.
        addBulkTables(10)
    }

    /**
     * Only the table list changes here; entries in tableOrders and tableOrderIds under this id are
     * left as they are.
     */
    fun deleteTable(tableId: String) {
        _uiState.update { state ->
            state.copy(tables = state.tables.filterNot { it.id == tableId })
        }
        syncCatalogWithCloud()
        showSnackBar("Table removed successfully!")
    }

    /**
     * Switch the active table-level context. The previous table's live cart is
     * cached so jumping between tables doesn't lose work.
     */
    fun selectTable(table: RestaurantTable) {
        // Swaps activeCart for the chosen table's cart and resets the discount and tip. Selecting
        // the table that is already selected parks its cart and reads the same cart back.
        _uiState.update { state ->
            val currentTable = state.selectedTable
            var currentCart = state.activeCart
            val updatedCacheMap = state.tableOrders.toMutableMap()
            // The unsaved cart moves to the new table when that table has nothing of its own.
            val isMergingTables =
                currentTable != null &&
                        currentTable.id != table.id &&
                        currentCart.isNotEmpty() &&
                        state.activeEditingOrderId == null &&
                        state.tableOrderIds[currentTable.id]?.let { id ->
                            state.ordersList.firstOrNull { it.id == id }?.isOpen == true
                        } != true &&
                        pendingOrderFor(currentTable, state) == null &&
                        !((updatedCacheMap[table.id]?.isNotEmpty() == true) || pendingOrderFor(table, state) != null)

            // The unsaved cart is moved from the old table's key to the new one, and the old table
            // is freed below if it was occupied.
            if (isMergingTables) {
                updatedCacheMap.remove(currentTable!!.id)
                updatedCacheMap[table.id] = currentCart
            } else {
                // With no table selected yet, a loose cart is taken by the chosen table and
                // replaces anything cached for it.
                if (currentTable == null && currentCart.isNotEmpty()) {
                    updatedCacheMap[table.id] = currentCart
                } else {
                    // The current cart is parked under its own table before being replaced, so
                    // switching tables keeps it.
                    if (currentTable != null && currentCart.isNotEmpty()) {
                        updatedCacheMap[currentTable.id] = currentCart
                    }
                    // Order of fallbacks: the non-empty cached cart, then a cart rebuilt from the
                    // pending order's items (which is also cached), then an empty cart.
                    currentCart = updatedCacheMap[table.id]?.takeIf { it.isNotEmpty() }
                        ?: pendingOrderFor(table, state)?.let { record ->
                            cartFromRecords(record.itemsList, state.allMenuItems)
                                .also { if (it.isNotEmpty()) updatedCacheMap[table.id] = it }
                        }
                            ?: emptyList()
                }
            }
            // A pending order becomes linked in tableOrderIds only when the table has no linked id
            // yet and there is a cart to show.
            val pendingOrderId = if (
                state.tableOrderIds[table.id] == null && currentCart.isNotEmpty()
            ) pendingOrderFor(table, state)?.id else null

            val updatedTables = state.tables.map { item ->
                when {
                    // The positional copy sets status to AVAILABLE and resets the next two
                    // constructor arguments to 0 and null.
                    isMergingTables && item.id == currentTable!!.id && item.status == TableStatus.OCCUPIED -> item.copy(
                        item.id,
                        item.number,
                        item.name,
                        item.seats,
                        TableStatus.AVAILABLE,
                        0,
                        null
                    )
                    else -> item
                }
            }

            // The editing order id survives only when the same table is selected again.
            // freeingTableIfIdle is applied to the finished state for the chosen table.
            state.copy(
                tables = updatedTables,
                selectedTable = updatedTables.firstOrNull { it.id == table.id } ?: table,
                tableOrders = updatedCacheMap,
                activeCart = currentCart,
                discountAmount = 0.0,
                tipAmount = 0.0,
                activeEditingOrderId = if (state.selectedTable?.id == table.id) state.activeEditingOrderId
                else null,
                tableOrderIds = pendingOrderId?.let { state.tableOrderIds + (table.id to it) }
                    ?: state.tableOrderIds,
                showTablePicker = false
            ).freeingTableIfIdle(table.id)
        }
    }

    /** Move a table's live cart to a vacant table and free the source table. */
    fun transferTable(from: RestaurantTable, to: RestaurantTable) {
        // The permission check runs before any state is read or changed.
        if (denied(_uiState.value.perms.moveTable)) return
        val targetState = _uiState.value
        val freshTo = targetState.tables.firstOrNull { it.id == to.id }
        // The target must exist in the current state and be AVAILABLE. A move to the same table or
        // to an unknown table is rejected.
        if (from.id == to.id || freshTo?.status != TableStatus.AVAILABLE) {
            showSnackBar("Choose a vacant table")
            return
        }
        // Use the latest table state, falling back to the given table.
        val freshFrom = targetState.tables.firstOrNull { it.id == from.id } ?: from
        // The pending order is looked up from the snapshot taken before the update, and the same
        // result is used again after it.
        val pendingOrder = pendingOrderFor(freshFrom, targetState)
        val destinationLabel = "Table ${to.number} (${to.name})"

        _uiState.update { state ->
            val fromIsActive = state.selectedTable?.id == from.id
            // The source cart is the live activeCart only when the source table is selected;
            // otherwise the cached cart is used, or an empty one.
            val cart = if (fromIsActive) state.activeCart else state.tableOrders[from.id] ?: emptyList()
            val orderId = state.tableOrderIds[from.id] ?: pendingOrder?.id
            val updatedTables = state.tables.map { table ->
                when (table.id) {
                    from.id -> table.copy(
                        table.id,
                        table.number,
                        table.name,
                        table.seats,
                        TableStatus.AVAILABLE,
                        0,
                        null
                    )
                    // The source's occupied minutes are carried over with a minimum of 1. For
                    // example, 0 becomes 1.
                    to.id -> table.copy(
                        status = TableStatus.OCCUPIED,
                        occupiedDurationMinutes = freshFrom.occupiedDurationMinutes.coerceAtLeast(1)
                    )
                    else -> table
                }
            }
            // The selection follows the moved table only if the source table was the one being
            // viewed.
            val updatedSelectedTable = if (fromIsActive) {
                updatedTables.firstOrNull { it.id == to.id }
            } else {
                state.selectedTable
            }
            // The target always gets a tableOrders entry, even an empty cart. It gets a
            // tableOrderIds entry only when an order id was found.
            state.copy(
                tables = updatedTables,
                selectedTable = updatedSelectedTable,
                tableOrders = (state.tableOrders - from.id) + (to.id to cart),
                tableOrderIds = (state.tableOrderIds - from.id)
                    .let { ids -> orderId?.let { ids + (to.id to it) } ?: ids },
                // Point the moved order's source at the new table.
                ordersList = state.ordersList.map { record ->
                    if (record.id == orderId) record.copy(source = destinationLabel) else record
                }
            )
        }
        // These reads happen after the update, so the order is found by its pending id or by the
        // id that is now linked to the target table.
        _uiState.value.ordersList.firstOrNull {
            it.id == pendingOrder?.id || it.id == _uiState.value.tableOrderIds[to.id]
        }?.let { syncedOrder -> pushOrderEverywhere(_uiState.value.savedEmail, syncedOrder) }
        // The full orders list is saved, including the rewritten source.
        LocalPosStorage.saveOrders(_uiState.value.savedEmail, _uiState.value.ordersList)
        showSnackBar("${from.name} moved to ${to.name}")
    }

    /**
     * The newest matching order wins, by createdAt.
     */
    private fun pendingOrderFor(table: RestaurantTable, state: PosUiState): OrderRecord? =
        state.ordersList
            .filter {
                // Only open orders with items count, and only those from the current branch or
                // with a blank branch.
                it.isOpen &&
                    it.itemsList.isNotEmpty() &&
                    (it.branchId.isBlank() || it.branchId == state.branchId)
            }
            .filter { order ->
                order.source.startsWith("Table ${table.number} (") ||
                    order.source.equals(table.name, ignoreCase = true) ||
                    order.source.endsWith("(${table.name})")
            }
            .maxByOrNull { it.createdAt }
}
