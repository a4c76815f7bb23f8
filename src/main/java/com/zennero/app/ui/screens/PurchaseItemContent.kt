package com.zennero.app.ui.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

import com.zennero.app.ui.theme.borderLight
import com.zennero.app.ui.theme.cardSurface

/**
 * Item content of the purchase item list in SettingsScreenView.
 *
 * The card is clickable to toggle the item's selection; its colors and
 * border follow the selection state. The body is drawn by [PurchaseItemCardBody].
 */
internal class PurchaseItemContent(
    private val items: List<PurchaseItem>,
    private val purchaseItems: MutableState<List<PurchaseItem>>,
    private val editingPurchaseItem: MutableState<PurchaseItem?>,
    private val notificationMsg: MutableState<String?>,
) : @Composable (LazyItemScope.(Int) -> Unit) {
    /**
     * No elevation is set here, so the card default applies.
     */
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        // index must lie within items, the list given at construction; items[index] throws
        // IndexOutOfBoundsException otherwise.
        val item = items[index]
        // The click handler is recreated only when the item changes.
        val onClick = remember(item) { PurchaseItemToggle(purchaseItems, item) }
        // Both the fill and the border switch on item.isSelected; when selected, the border color
        // is drawn at 0.4 alpha, and when not, the theme surface and border are used.
        Card(
            modifier = Modifier
                .fillMaxWidth()
                .clickable(onClick = onClick),
            shape = RoundedCornerShape(10.dp),
            colors = CardDefaults.cardColors(
                containerColor = if (item.isSelected) Color(0xFFF0FDF4) else cardSurface,
            ),
            border = BorderStroke(
                1.dp,
                if (item.isSelected) Color(0xFF166534).copy(alpha = 0.4f) else borderLight,
            ),
        ) {
            PurchaseItemCardBody(item, purchaseItems, editingPurchaseItem, notificationMsg)
        }
    }
}
