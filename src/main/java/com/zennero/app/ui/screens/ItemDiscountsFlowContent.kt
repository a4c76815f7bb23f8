/*
 * Renders the item-discount filter row as FlowRow content: a search field and category chips that
 * write straight into state holders owned by the caller, which reads the same search and catId
 * values.
 */
package com.zennero.app.ui.screens

import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.FilterChip
import androidx.compose.material3.OutlinedTextField
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.zennero.app.ui.components.Text
import com.zennero.app.viewmodel.PosUiState

class ItemDiscountsFlowContent(
    private val search: androidx.compose.runtime.MutableState<String>,
    private val catId: androidx.compose.runtime.MutableState<String?>,
    private val state: androidx.compose.runtime.State<PosUiState>,
) : @Composable (androidx.compose.foundation.layout.FlowRowScope) -> Unit {
    @Composable
    override fun invoke(flowRow: androidx.compose.foundation.layout.FlowRowScope) {
        OutlinedTextField(value = search.value, onValueChange = { search.value = it }, modifier = Modifier.width(240.dp), placeholder = { Text("Search items") }, singleLine = true, shape = RoundedCornerShape(12.dp))
        // A null catId means no category filter, so this chip is selected exactly when no category
        // chip is.
        QuickChip("All categories", catId.value == null) { catId.value = null }
        for (c in state.value.categories) {
            // Selection compares ids, not names, so categories that share a name still select
            // separately.
            QuickChip(c.name, catId.value == c.id) { catId.value = c.id }
        }
    }
}

/** The search field and category chips of the item-discount panel. */
@Composable
internal fun androidx.compose.foundation.layout.FlowRowScope.SearchAndCategoryChips(
    search: androidx.compose.runtime.MutableState<String>,
    catId: androidx.compose.runtime.MutableState<String?>,
    state: androidx.compose.runtime.State<PosUiState>,
) = ItemDiscountsFlowContent(search, catId, state)(this)

/** A selectable filter chip. */
@Composable
private fun QuickChip(label: String, selected: Boolean, onClick: () -> Unit) {
    FilterChip(selected = selected, onClick = onClick, label = { Text(label) })
}
