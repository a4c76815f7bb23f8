/*
 * Draws the inventory toolbar: a search field and a button that opens the add-item dialog. Both
 * controls write straight into MutableState objects owned by the caller. The caller reads
 * searchQuery to filter its lists and isAddItemDialogOpen to decide whether to show its dialog. On
 * phones both controls stretch to the full width. On wider screens the field is capped at 380dp
 * and the button keeps its natural width.
 */
package com.zennero.app.ui.screens

import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.zennero.app.ui.components.LocalScreenInfo
import com.zennero.app.ui.theme.borderLight
import com.zennero.app.ui.theme.cardSurface
import com.zennero.app.ui.theme.primaryMaroon

@Composable
@OptIn(ExperimentalLayoutApi::class)
internal fun FlowRowScope.InventorySearchAndAddContent(
    searchQuery: MutableState<String>,
    isAddItemDialogOpen: MutableState<Boolean>
) {
    OutlinedTextField(
        value = searchQuery.value,
        onValueChange = { searchQuery.value = it },
        modifier = Modifier
            .then(if (LocalScreenInfo.current.isPhone) Modifier.fillMaxWidth() else Modifier.widthIn(max = 380.dp))
            .heightIn(min = 56.dp),
        textStyle = TextStyle(fontSize = 13.sp),
        placeholder = { Text("Search dishes and categories...", fontSize = 12.sp) },
        leadingIcon = { Icon(Icons.Default.Search, contentDescription = null, modifier = Modifier.size(18.dp)) },
        singleLine = true,
        shape = RoundedCornerShape(14.dp),
        colors = OutlinedTextFieldDefaults.colors(
            unfocusedContainerColor = cardSurface,
            focusedContainerColor = cardSurface,
            focusedBorderColor = primaryMaroon,
            unfocusedBorderColor = borderLight
        )
    )

    Button(
        onClick = { isAddItemDialogOpen.value = true },
        colors = ButtonDefaults.buttonColors(containerColor = primaryMaroon),
        shape = RoundedCornerShape(12.dp),
        modifier = Modifier.then(if (LocalScreenInfo.current.isPhone) Modifier.fillMaxWidth() else Modifier).height(48.dp)
    ) {
        Icon(Icons.Default.Add, contentDescription = null, modifier = Modifier.size(14.dp))
        Spacer(modifier = Modifier.width(6.dp))
        Text("ADD ITEM", fontWeight = FontWeight.Bold, fontSize = 12.sp)
    }
}
