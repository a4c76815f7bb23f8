package com.zennero.app.ui.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.zennero.app.model.Category
import com.zennero.app.model.MenuItem
import com.zennero.app.ui.theme.borderLight
import com.zennero.app.ui.theme.cardSurface
import com.zennero.app.viewmodel.PosViewModel

internal class InventoryCategoryCard(
    private val items: List<Category>,
    private val menuItemsList: List<MenuItem>,
    private val editingCategory: MutableState<Category?>,
    private val viewModel: PosViewModel,
    private val notificationMsg: MutableState<String?>
) {
    @Composable
    operator fun invoke(scope: LazyGridItemScope, index: Int) {
        val category = items[index]
        // colorHex is passed straight to Color as a packed colour value.
        val l = Color(category.colorHex)
        // Scans the whole menu list on every composition; a category with no items shows zero.
        val itemCount = menuItemsList.count { it.categoryId == category.id }
        // Fixed 112dp height, so every category card in the grid has the same size.
        val newElementsModifier = Modifier
            .fillMaxWidth()
            .height(112.dp)
        // Keyed on category, so the click lambda is reused until the slot shows another category.
        val function = remember(category) { { editingCategory.value = category } }
        Card(
            modifier = newElementsModifier.clickable(onClick = function),
            shape = RoundedCornerShape(14.dp),
            colors = CardDefaults.cardColors(containerColor = cardSurface),
            elevation = CardDefaults.cardElevation(defaultElevation = 2.dp),
            border = BorderStroke(1.dp, borderLight)
        ) {
            CategoryCardContent(viewModel, category, l, itemCount, notificationMsg)
        }
    }
}
