/*
 * Shows the current food filter as a rounded chip, and tapping the chip opens a menu of all
 * FoodFilter entries. The open/closed flag is local remembered state. The selection is not stored
 * here: it goes to the caller through onFilterSelect, so the chip's label changes only when the
 * caller passes a different filter back in.
 */
package com.zennero.app.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.FilterList
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.zennero.app.model.FoodFilter
import com.zennero.app.ui.theme.PrimaryMaroon
import com.zennero.app.ui.theme.SurfaceSoft

// A tappable filter chip that opens a dropdown listing every filter and reports the one picked.
@Composable
internal fun FilterDropdownMenu(
    filter: FoodFilter,
    onFilterSelect: (FoodFilter) -> Unit
) {
    // remember keeps the flag across recompositions. It starts closed and resets to closed if this
    // composable leaves the composition.
    var menuExpanded by remember { mutableStateOf(false) }
    // Box anchors the DropdownMenu to the chip, so the menu opens at the chip's position.
    Box {
        // Modifier order matters here. Clip comes before background so the fill is rounded, and
        // clickable comes before padding so the padded area is tappable too.
        Row(
            modifier = Modifier
                .clip(RoundedCornerShape(20.dp))
                .background(SurfaceSoft)
                .clickable { menuExpanded = true }
                .padding(horizontal = 12.dp, vertical = 6.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Icon(Icons.Default.FilterList, "Filter", modifier = Modifier.size(16.dp), tint = PrimaryMaroon)
            Spacer(modifier = Modifier.width(6.dp))
            Text(filter.label, color = PrimaryMaroon, fontSize = 12.sp, fontWeight = FontWeight.Bold)
        }
        // Tapping outside the menu or pressing back only closes it, and onFilterSelect is not
        // called.
        DropdownMenu(
            expanded = menuExpanded,
            onDismissRequest = { menuExpanded = false }
        ) {
            // Items follow enum declaration order. Picking the filter that is already active still
            // calls onFilterSelect, and the menu closes after the callback runs.
            FoodFilter.entries.forEach { enumFilter ->
                DropdownMenuItem(
                    text = { Text(enumFilter.label) },
                    onClick = { onFilterSelect(enumFilter); menuExpanded = false }
                )
            }
        }
    }
}
