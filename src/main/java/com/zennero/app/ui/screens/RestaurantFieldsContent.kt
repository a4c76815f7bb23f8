/*
 * Lays out restaurant identity inputs inside a caller's Column: the English name and branch fields
 * side by side in one row, then a full-width Arabic name field below. Each field reads its text
 * from one of the three MutableState holders passed in and writes every edit straight back, so the
 * caller owns the values and sees changes at once.
 */
package com.zennero.app.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.zennero.app.ui.theme.primaryMaroon

class RestaurantFieldsContent(
    private val restaurantNameAr: MutableState<String>,
    private val restaurantName: MutableState<String>,
    private val branchName: MutableState<String>
) {
    /**
     * As a member extension on ColumnScope, this can only be called where both a ColumnScope
     * receiver and this instance are in scope; the weight used below comes from the Row's own
     * scope.
     */
    @Composable
    operator fun ColumnScope.invoke() {
        // Top alignment keeps both fields flush at the top if one grows taller, since neither is
        // singleLine and long text may wrap.
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.Top
        ) {
            // Equal 1f weights split the width left after the 12 dp gap; on a 360 dp row each
            // field gets (360 - 12) / 2 = 174 dp.
            OutlinedTextField(
                value = restaurantName.value,
                onValueChange = { restaurantName.value = it },
                label = { Text("Restaurant Name (e.g. Sample Grill)") },
                modifier = Modifier.weight(1f),
                colors = OutlinedTextFieldDefaults.colors(focusedBorderColor = primaryMaroon)
            )
            // Edits here go only to branchName.
            OutlinedTextField(
                value = branchName.value,
                onValueChange = { branchName.value = it },
                label = { Text("Branch (e.g. Downtown)") },
                modifier = Modifier.weight(1f),
                colors = OutlinedTextFieldDefaults.colors(focusedBorderColor = primaryMaroon)
            )
        }
        // Arabic name is entered right-to-left and right-aligned.
        OutlinedTextField(
            value = restaurantNameAr.value,
            onValueChange = { restaurantNameAr.value = it },
            label = { Text("Restaurant Name (Arabic)") },
            modifier = Modifier.fillMaxWidth(),
            singleLine = true,
            textStyle = androidx.compose.ui.text.TextStyle(
                fontSize = 16.sp,
                textAlign = androidx.compose.ui.text.style.TextAlign.Right,
                textDirection = androidx.compose.ui.text.style.TextDirection.Rtl
            ),
            colors = OutlinedTextFieldDefaults.colors(focusedBorderColor = primaryMaroon)
        )
    }
}
