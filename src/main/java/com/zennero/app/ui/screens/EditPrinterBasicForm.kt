/*
 * Renders the printer editor's inputs as a vertically scrollable column, each bound both ways to
 * state holders owned by the caller. Typing and toggling write straight into editName,
 * editAddress, editMainCash and editCats, which the confirm button reads at click time, so this
 * form has no save step of its own. The category choices come from the current uiState categories,
 * so the form recomposes when that list changes.
 */
package com.zennero.app.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.OutlinedTextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.zennero.app.viewmodel.PosUiState

// Form of the printer editor: name, address and print job options.
@Suppress("UNUSED_PARAMETER")
@Composable
internal fun EditPrinterBasicForm(
    editCats: SnapshotStateList<String>,
    editName: androidx.compose.runtime.MutableState<String>,
    editAddress: androidx.compose.runtime.MutableState<String>,
    uiState: androidx.compose.runtime.State<PosUiState>,
    editMainCash: androidx.compose.runtime.MutableState<Boolean>,
) {
    // Scrolling keeps every field reachable when the options list is taller than the available
    // space.
    Column(
        modifier = Modifier.verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(10.dp)
    ) {
// Property delegation makes reading name read editName.value and assigning name write it, which
// triggers recomposition.
var name by editName
    // Its onValueChange replaces the whole name with each keystroke's new text.
    OutlinedTextField(
        value = name,
        onValueChange = remember {
          { it -> name = it }
        },
        label = ComposableSingletonsAuxiliaryScreensKt.lambda99,
        modifier = Modifier.fillMaxWidth()
    )
    
    // Delegated the same way as name, so edits land in editAddress unnormalized; normalizing
    // happens only on save.
    var address by editAddress
    OutlinedTextField(
        value = address,
        onValueChange = remember {
          { it -> address = it }
        },
        label = ComposableSingletonsAuxiliaryScreensKt.lambda100,
        modifier = Modifier.fillMaxWidth()
    )
    
    // Toggling checks membership before changing the list, so this path never adds a duplicate:
    // with editCats ["Bar"], toggling "Bar" gives [] and toggling "Grill" then gives ["Grill"].
    PrinterJobOptions(
        allCategories = uiState.value.categories,
        printCashSummary = editMainCash.value,
        onCashSummaryChange = remember {
          { it -> editMainCash.value = it }
        },
        selectedCategories = editCats,
        onToggleCategory = remember {
          { name ->
                if (editCats.contains(name)) editCats.remove(name) else editCats.add(name)
            }
        }
    )
    }
}
