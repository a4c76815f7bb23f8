/*
 * Draws the body of the add-category dialog: an English name field, an Arabic name field, and an
 * editor that builds a list of sub-category labels. Nothing is held locally; every value lives in
 * state holders owned by the caller, so edits made here are what the caller later reads.
 * Sub-categories reach the shared subs list either through the Add button or through the key
 * handler from subKeyHandler, which receives the same subs and newSub. The chips at the bottom
 * render subs, so each addition shows at once.
 */
package com.zennero.app.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.zennero.app.ui.components.Text
import com.zennero.app.ui.theme.borderLight
import com.zennero.app.ui.theme.primaryMaroon

/**
 * The opt-in is required because FlowRow, used for the chip area, is marked experimental.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun AddNewFoodCategoryForm(
    newCatName: MutableState<String>,
    newCatNameAr: MutableState<String>,
    arabicTypedByUser: MutableState<Boolean>,
    isTranslating: MutableState<Boolean>,
    newSub: MutableState<String>,
    subs: SnapshotStateList<String>,
) {
    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
        OutlinedTextField(
            value = newCatName.value,
            onValueChange = { newCatName.value = it },
            modifier = Modifier.fillMaxWidth(),
            colors = OutlinedTextFieldDefaults.colors(focusedBorderColor = primaryMaroon),
            label = { Text("Category Name *", fontSize = 12.sp) }, singleLine = true)
        // Right-to-left direction is provided only around the Arabic field, so its label and text
        // align to the right while every other control keeps the surrounding direction.
        CompositionLocalProvider(LocalLayoutDirection provides LayoutDirection.Rtl) {
            AddNewFoodCategoryArabicField(newCatNameAr, arabicTypedByUser, isTranslating)
        }

        HorizontalDivider(color = borderLight)
        // ── Sub-categories (optional printer-bucket labels) ──
        Text("Sub-categories (optional)", fontWeight = FontWeight.Bold, fontSize = 14.sp)
        Text(
            "Split this category into parts, e.g. Grill / Fry. When you add an item you pick the category and then one of these. A kitchen printer can be given just one sub-category.",
            fontSize = 11.sp, color = Color.Gray
        )
        Row(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // weight(1f) gives the field whatever row width the Add button leaves.
            // onPreviewKeyEvent sees key events before the text field itself handles them.
            OutlinedTextField(
                value = newSub.value,
                onValueChange = { newSub.value = it },
                modifier = Modifier.weight(1f).onPreviewKeyEvent(SubKeyHandler(subs, newSub)),
                colors = OutlinedTextFieldDefaults.colors(focusedBorderColor = primaryMaroon),
                label = { Text("Add a sub-category", fontSize = 12.sp) }, singleLine = true
            )
            // The input is trimmed and then compared to existing entries ignoring case. For
            // example, "grill " after "Grill" trims to "grill", which matches, so nothing is
            // added. The field is cleared even when the text was blank or a duplicate.
            Button(
                onClick = {
                    val s = newSub.value.trim()
                    if (s.isNotEmpty() && subs.none { it.equals(s, ignoreCase = true) }) subs.add(s)
                    newSub.value = ""
                },
                colors = ButtonDefaults.buttonColors(containerColor = primaryMaroon),
                shape = RoundedCornerShape(10.dp)
            ) { Text("Add") }
        }
        // FlowRow wraps the chips onto new lines when they overflow the dialog width.
        FlowRow(
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp)
        ) {
            AddNewFoodCategorySubChips(subs)
        }
    }
}

/** The Arabic name; typing in it keeps it from being replaced by the translation. */
@Composable
private fun AddNewFoodCategoryArabicField(
    newCatNameAr: MutableState<String>,
    arabicTypedByUser: MutableState<Boolean>,
    isTranslating: MutableState<Boolean>,
) {
    OutlinedTextField(
        value = newCatNameAr.value,
        onValueChange = { newCatNameAr.value = it; arabicTypedByUser.value = true },
        modifier = Modifier.fillMaxWidth(),
        colors = OutlinedTextFieldDefaults.colors(focusedBorderColor = primaryMaroon),
        label = { Text(if (isTranslating.value) "Translating…" else "Arabic Name", fontSize = 12.sp) },
        singleLine = true
    )
}
