/*
 * Shows a Compose alert dialog from which the user picks one size of a menu item. The title,
 * subtitle and size labels follow the currentLanguage string. Tapping a row passes that size's
 * name and price to onPick, while Cancel or a tap outside calls onDismiss. The dialog holds no
 * state of its own, so the caller decides when to hide it by reacting to either callback.
 */
package com.zennero.app.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.zennero.app.model.Localization
import com.zennero.app.model.MenuItem
import com.zennero.app.ui.theme.cardSurface
import com.zennero.app.ui.theme.primaryMaroon
import com.zennero.app.ui.theme.textSecondary
import java.util.Locale

// Size picker dialog: lists each size option with its price and reports the chosen one.
@Composable
internal fun SizePickerDialog(
    menuItem: MenuItem,
    currentLanguage: String,
    onPick: (String, Double) -> Unit,
    onDismiss: () -> Unit
) {
    // The Arabic name is used only when the language is "Arabic" and nameAr is not blank;
    // otherwise, including a blank nameAr, the name comes from Localization.getItemName.
    val itemTitle = if (currentLanguage == "Arabic" && menuItem.nameAr.isNotBlank()) menuItem.nameAr
    else Localization.getItemName(menuItem.name, currentLanguage)
    // confirmButton is left empty, so a choice is made only by tapping a size row.
    AlertDialog(
        onDismissRequest = onDismiss,
        shape = RoundedCornerShape(16.dp),
        containerColor = cardSurface,
        title = {
            Column {
                Text(itemTitle, fontWeight = FontWeight.ExtraBold, fontSize = 18.sp)
                Text(
                    text = when (currentLanguage) { "Arabic" -> "اختر الحجم"; "Bengali" -> "সাইজ বেছে নিন"; else -> "Choose a size" },
                    color = textSecondary, fontSize = 12.sp
                )
            }
        },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // Each name and price pair becomes one row, in the collection's order; with no
                // options, only Cancel is shown. In Arabic and Bengali, "Small" and "Medium" get
                // their own labels and any other name shows the third label; other languages show
                // the raw name.
                menuItem.sizeOptions.forEach { (sizeName, price) ->
                    val displayName = when (currentLanguage) {
                        "Arabic" -> when (sizeName) { "Small" -> "صغير"; "Medium" -> "وسط"; else -> "كبير" }
                        "Bengali" -> when (sizeName) { "Small" -> "ছোট"; "Medium" -> "মাঝারি"; else -> "\u09ac\u09a1\u09bc" }
                        else -> sizeName
                    }
                    // The remember call keyed on onPick, sizeName and price keeps one click lambda
                    // across recompositions until a key changes. clip comes before background so
                    // the tint follows the rounded corners.
                    Row(
                        modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp))
                            .background(primaryMaroon.copy(alpha = 0.06f))
                            .border(1.dp, primaryMaroon.copy(alpha = 0.25f), RoundedCornerShape(12.dp))
                            .clickable(onClick = remember(onPick, sizeName, price) { { onPick(sizeName, price) } })
                            .padding(horizontal = 16.dp, vertical = 14.dp),
                        horizontalArrangement = Arrangement.SpaceBetween,
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Text(displayName, fontWeight = FontWeight.Bold, fontSize = 15.sp)
                        // Locale.ENGLISH fixes a dot separator and three decimals, so 1.5 shows
                        // "OMR 1.500" whatever the device locale.
                        Text("OMR " + String.format(Locale.ENGLISH, "%.3f", price), color = primaryMaroon, fontWeight = FontWeight.ExtraBold, fontSize = 15.sp)
                    }
                }
            }
        },
        confirmButton = {},
        dismissButton = { TextButton(onClick = onDismiss) { Text(Localization.get("Cancel", currentLanguage), color = textSecondary) } }
    )
}
