/*
 * Renders an editing form for a name, an address, a print style and printer job options. The class
 * keeps no state of its own: every control reads and writes the MutableState and SnapshotStateList
 * holders passed to the constructor. Compose therefore recomposes on each edit, and the caller
 * keeps the edited values. Category, subcategory and phone data are read from uiState on every
 * recomposition.
 */
package com.zennero.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.OutlinedTextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.zennero.app.model.subCategoriesByCategory
import com.zennero.app.ui.components.Text
import com.zennero.app.ui.components.touchVerticalScroll
import com.zennero.app.ui.theme.BorderLight
import com.zennero.app.ui.theme.PrimaryMaroon
import com.zennero.app.ui.theme.SurfaceSoft
import com.zennero.app.ui.theme.TextPrimary
import com.zennero.app.viewmodel.PosUiState

internal class EditPrinterForm(
    val editCats: SnapshotStateList<String>,
    val editPhones: SnapshotStateList<String>,
    val editName: MutableState<String>,
    val editAddress: MutableState<String>,
    val editStyle: MutableState<String>,
    val uiState: State<PosUiState>,
    val editMainCash: MutableState<Boolean>,
) {

    /**
     * Each pass reads the current state values, so a change to any holder redraws the form.
     */
    @Composable
    operator fun invoke() {
        Column(
            modifier = Modifier.touchVerticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // Both fields use weight(1f), so they split the row width equally.
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                OutlinedTextField(
                    value = editName.value,
                    onValueChange = { editName.value = it },
                    modifier = Modifier.weight(1f),
                    label = { Text("Name") },
                    singleLine = true,
                )
                OutlinedTextField(
                    value = editAddress.value,
                    onValueChange = { editAddress.value = it },
                    modifier = Modifier.weight(1f),
                    label = { Text("Address") },
                    singleLine = true,
                )
            }
            Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                Text(
                    "Print quality (thin white lines on letters? choose Smooth)",
                    fontSize = 13.sp,
                    fontWeight = FontWeight.Bold,
                )
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Stored print style key paired with its display label
                    for ((style, label) in listOf("Bands" to "Standard", "Raster" to "Smooth (no stripes)")) {
                        // A chip is highlighted only when editStyle holds exactly its stored key,
                        // so a stored value other than "Bands" or "Raster" leaves neither chip
                        // selected.
                        val selected = editStyle.value == style
                        Box(
                            Modifier
                                .clip(RoundedCornerShape(10.dp))
                                .background(if (selected) PrimaryMaroon else SurfaceSoft)
                                .border(1.dp, if (selected) PrimaryMaroon else BorderLight, RoundedCornerShape(10.dp))
                                .clickable { editStyle.value = style }
                                .padding(horizontal = 14.dp, vertical = 9.dp)
                        ) {
                            Text(
                                label,
                                color = if (selected) Color.White else TextPrimary,
                                fontSize = 13.sp,
                                fontWeight = FontWeight.Bold,
                            )
                        }
                    }
                }
            }
            // The arguments are positional, so their order must match PrinterJobOptions. The phone
            // picker names come from a copied list of editPhones. Reading that list here also
            // makes phone changes trigger recomposition.
            PrinterJobOptions(
                uiState.value.categories,
                editMainCash.value,
                { editMainCash.value = it },
                editCats,
                { name: String ->
                    if (editCats.contains(name)) {
                        // The toggle removes a name that is present and adds one that is absent.
                        // Changed only through this lambda, editCats holds each name at most once.
                        editCats.remove(name)
                    } else {
                        editCats.add(name)
                    }
                },
                subCategoriesByCategory(uiState.value.allMenuItems, uiState.value.categories),
                phonePickerNames(uiState.value, editPhones.toList()),
                editPhones,
                { who: String ->
                    // Phone names are matched case-insensitively
                    if (editPhones.any { it.equals(who, ignoreCase = true) }) {
                        // removeAll drops every case variant at once. With "Anna" and "ANNA" both
                        // stored, toggling "anna" removes both. An add keeps the spelling as
                        // passed.
                        editPhones.removeAll { it.equals(who, ignoreCase = true) }
                    } else {
                        editPhones.add(who)
                    }
                },
                { editPhones.clear() },
            )
        }
    }
}
