/*
 * Renders a toggle chip for each category, each followed by arrow-marked chips for its
 * subcategories, so a printer job can select either level.
 */
package com.zennero.app.ui.screens

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.runtime.Composable

import com.zennero.app.model.Category
import com.zennero.app.model.subCategoryKey

@Composable
fun FlowRowScope.PrinterJobCategoryChips(
    categories: List<Category>,
    selectedCategories: List<String>,
    onToggleCategory: (String) -> Unit,
    subCategories: Map<String, List<String>>,
) {
    categories.forEach { c ->
        PrinterChip(c.name, selectedCategories.contains(c.name)) {
            onToggleCategory(c.name)
        }
        // A category with no map entry gets no subcategory chips.
        val subs = subCategories[c.name].orEmpty()
        subs.forEach { sub ->
            val subKey = subCategoryKey(c.name, sub)
            PrinterChip("↳ $sub", selectedCategories.contains(subKey)) {
                onToggleCategory(subKey)
            }
        }
    }
}
