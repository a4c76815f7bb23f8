/*
 * Renders a Cancel text button that ends editing by clearing editingPurchaseItem, leaving the
 * purchase list and the typed field values untouched. The click lambda is remembered with no key
 * because it only writes that one state.
 */
package com.zennero.app.ui.screens

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

import com.zennero.app.model.PurchaseItem

class EditPoCancelButton(
    val editingPurchaseItem: MutableState<PurchaseItem?>
) {
    @Composable
    operator fun invoke() {
        val onClick: () -> Unit = remember {
            {
                editingPurchaseItem.value = null
            }
        }
        TextButton(onClick = onClick) {
            Text(text = "Cancel")
        }
    }
}
