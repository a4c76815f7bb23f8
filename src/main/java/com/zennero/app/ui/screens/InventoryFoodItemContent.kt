/*
 * Draws one menu item of the inventory grid through FoodItemCard. It looks up the item's image by
 * id, and it connects the card's add tap to the editing state and its out-of-stock action to the
 * view model.
 */
package com.zennero.app.ui.screens

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.zennero.app.model.MenuItem
import com.zennero.app.ui.components.FoodItemCard
import com.zennero.app.viewmodel.PosViewModel

internal class InventoryFoodItemContent(
    private val items: List<MenuItem>,
    private val itemImagesMap: Map<String, String?>,
    private val currentLanguage: String,
    private val viewModel: PosViewModel,
    private val editingItem: MutableState<MenuItem?>,
    private val notificationMsg: MutableState<String?>
) {
    @Composable
    operator fun invoke(scope: LazyGridItemScope, index: Int) {
        val item = items[index]
        // An id missing from the map and an id mapped to null both give a null logoUrl.
        val s = itemImagesMap[item.id]
        val context = currentLanguage
        // The add tap does not add the item anywhere; it stores the item in editingItem.
        val function = remember(item) { { editingItem.value = item } }
        // The message returned by notifyOutOfStock's callback is written to the shared
        // notificationMsg state.
        val function2 = remember(viewModel, item) { { viewModel.notifyOutOfStock(item.id) { msg -> notificationMsg.value = msg } } }
        FoodItemCard(
            menuItem = item,
            currentLanguage = context,
            onAddClick = function,
            logoUrl = s,
            onNotifyOutOfStock = function2
        )
    }
}
