/*
 * Draws one category tile of the inventory grid. The class is called once per grid index: it picks
 * the category at that index, counts the menu items whose categoryId matches it, and wraps
 * CategoryCardContent in a fixed-height card. Tapping the card stores the category in the shared
 * editingCategory state. The delete button passes viewModel, the category and the shared
 * notificationMsg state to DeleteInventoryCategoryAction.
 */
package com.zennero.app.ui.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Category
import androidx.compose.material.icons.filled.DeleteOutline
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.zennero.app.model.Category
import com.zennero.app.model.MenuItem
import com.zennero.app.ui.components.Text
import com.zennero.app.ui.theme.borderLight
import com.zennero.app.ui.theme.cardSurface
import com.zennero.app.ui.theme.textSecondary
import com.zennero.app.viewmodel.PosViewModel

/**
 * One instance serves every cell, so items must be indexed the same way as the grid that calls
 * invoke.
 */
internal class InventoryCategoryCard(
    private val items: List<Category>,
    private val menuItemsList: List<MenuItem>,
    private val editingCategory: MutableState<Category?>,
    private val viewModel: PosViewModel,
    private val notificationMsg: MutableState<String?>
) {
    @Composable
    operator fun invoke(scope: LazyGridItemScope, index: Int) {
        // An index outside items throws IndexOutOfBoundsException, so the grid's item count must
        // equal items.size.
        val category = items[index]
        // colorHex is read by Color's constructor as a packed ARGB value; the same colour tints
        // the icon, its background and the sub-category line.
        val l = Color(category.colorHex)
        // This is a linear scan over all menu items for each card; for example, three items
        // carrying this category's id show as "3 items".
        val itemCount = menuItemsList.count { it.categoryId == category.id }
        val newElementsModifier = Modifier
            .fillMaxWidth()
            .height(112.dp)
        // Keyed on category, so the same click lambda survives recompositions until the category
        // changes, and a new category gets a lambda that captures it.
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

/** A category's colour tile, names, item count and sub-categories, with its delete button. */
@Composable
private fun CategoryCardContent(
    viewModel: PosViewModel,
    category: Category,
    color: Color,
    itemCount: Int,
    notificationMsg: MutableState<String?>
) {
    Row(
        modifier = Modifier.fillMaxSize().padding(12.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The icon sits on a 44dp rounded square of the category colour at 15% alpha, while the
        // icon itself uses the full colour.
        Box(
            modifier = Modifier.size(44.dp).clip(RoundedCornerShape(10.dp)).background(color.copy(alpha = 0.15f)),
            contentAlignment = Alignment.Center
        ) {
            Icon(Icons.Default.Category, contentDescription = null, tint = color)
        }
        // weight(1f) gives the text column the width left between the icon tile and the delete
        // button, so long names are ellipsized instead of pushing the button out.
        Column(modifier = Modifier.weight(1f)) {
            Text(category.name, fontWeight = FontWeight.Bold, fontSize = 14.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
            // The second name line is left out when blank, so a blank value does not leave an
            // empty row.
            if (category.nameAr.isNotBlank()) Text(category.nameAr, fontSize = 12.sp, color = textSecondary, maxLines = 1)
            Text("$itemCount items", fontSize = 11.sp, color = textSecondary)
            if (category.subCategories.isNotEmpty()) {
                // Sub-categories are joined with " / ", so [Hot, Cold] reads "Hot / Cold", cut to
                // one line with an ellipsis.
                Text(category.subCategories.joinToString(" / "), fontSize = 11.sp, color = color, maxLines = 1, overflow = TextOverflow.Ellipsis)
            }
        }
        // Remembered per category only, so viewModel and notificationMsg are the ones captured
        // when that category was first composed; the action object itself is the onClick.
        IconButton(onClick = remember(category) { DeleteInventoryCategoryAction(viewModel, category, notificationMsg) }) {
            Icon(Icons.Default.DeleteOutline, contentDescription = "Delete category", tint = Color(0xFFDC2626))
        }
    }
}
