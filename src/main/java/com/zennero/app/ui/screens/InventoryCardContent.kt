/*
 * Renders a bulk-import card with a heading, a hint, a divider and a row of two equal-width
 * buttons. The first button writes a CSV template from the category list and reports where it was
 * saved. The second button picks a CSV, parses it against the current categories and menu items,
 * and hands the rows to the view model. Both buttons report only through notificationMsg, which
 * holds the latest outcome or error text.
 */
package com.zennero.app.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.zennero.app.data.BulkImport
import com.zennero.app.model.Category
import com.zennero.app.model.MenuItem
import com.zennero.app.ui.components.Text
import com.zennero.app.ui.theme.borderLight
import com.zennero.app.ui.theme.primaryMaroonDark
import com.zennero.app.viewmodel.PosViewModel

/**
 * Holds the data the buttons read at click time, plus the shared state they write their result
 * messages into.
 */
private class InventoryCardContent(
    private val categoriesList: List<Category>,
    private val menuItemsList: List<MenuItem>,
    private val viewModel: PosViewModel?,
    private val notificationMsg: MutableState<String>,
) {
    /**
     * An extension on ColumnScope, so it can be called inside a parent Column. It emits one padded
     * inner Column whose children sit 16 dp apart.
     */
    @Composable
    fun ColumnScope.Content() {
        Column(
            modifier = Modifier.padding(20.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            Text("1-Click Bulk Upload & Template Download", fontWeight = FontWeight.Bold, fontSize = 16.sp)
            Text(
                "Download the CSV menu template, edit prices & food items, and bulk upload all items into POS in 1 click!",
                fontSize = 12.sp,
                color = Color.Gray,
            )
            HorizontalDivider(color = borderLight)

            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(16.dp),
            ) {
                // ── Template button (writes a real .csv file and shows where it was saved) ──
                Button(
                    onClick = remember(categoriesList) {
                        {
                            // The lambda is remembered with categoriesList as its key, so a new
                            // list instance produces a new lambda. The try turns a failure in
                            // either writeTemplate or openFolder into a message instead of a
                            // crash.
                            notificationMsg.value = try {
                                // The returned file is passed to openFolder, and its absolutePath
                                // goes into the message so the user sees where the template was
                                // saved.
                                val f = BulkImport.writeTemplate(categoriesList)
                                BulkImport.openFolder(f)
                                "📥 Template saved: ${f.absolutePath}"
                            } catch (e: Exception) {
                                "Could not save template: ${e.message}"
                            }
                        }
                    },
                    modifier = Modifier.weight(1f).height(50.dp),
                    shape = RoundedCornerShape(8.dp),
                    colors = ButtonDefaults.buttonColors(
                        containerColor = Color(0xFFE0F2FE),
                        contentColor = Color(0xFF0369A1)
                    ),
                ) {
                    Text("📥 DOWNLOAD CSV TEMPLATE")
                }

                // ── Upload button (opens a CSV picker, parses the file, bulk-adds items) ──
                Button(
                    onClick = remember(categoriesList, menuItemsList, viewModel) {
                        {
                            // The lambda is remembered with both lists and viewModel as keys, so
                            // parsing uses the values from the last recomposition. The callback
                            // receives null when no file was chosen, and that case ends in a plain
                            // notice without parsing.
                            BulkImport.pickCsvAsync { file ->
                                notificationMsg.value =
                                    if (file == null) "No file selected." else try {
                                        // The result carries items, newCategories and a skipped
                                        // count, and all three are used below.
                                        val res = BulkImport.parse(file, categoriesList, menuItemsList)
                                        // An empty item list is reported as a failure and nothing
                                        // is uploaded, even if some rows were only skipped.
                                        if (res.items.isEmpty()) {
                                            "No valid rows found in ${file.name}. Each row needs at least a name and a price (use the CSV template)."
                                        } else {
                                            // New categories are passed along with the items.
                                            // Because of the safe call, nothing is uploaded when
                                            // viewModel is null, but the success text is still
                                            // built.
                                            viewModel?.bulkUploadMenuItems(res.items, res.newCategories)
                                            // For example, 3 items, one new category Drinks and 2
                                            // skipped rows give "🚀 menu.csv: 3 items imported, 1
                                            // new categories (Drinks), 2 rows skipped (no name or
                                            // price)."
                                            val newCats = if (res.newCategories.isNotEmpty())
                                                ", ${res.newCategories.size} new categories (${res.newCategories.joinToString(", ") { it.name }})" else ""
                                            // The skipped part also supplies the closing period,
                                            // so the message always ends with one. With nothing
                                            // skipped and no new categories, it ends "3 items
                                            // imported."
                                            val skipped = if (res.skipped > 0) ", ${res.skipped} rows skipped (no name or price)." else "."
                                            "🚀 ${file.name}: ${res.items.size} items imported$newCats$skipped"
                                        }
                                    } catch (e: Exception) {
                                        "Could not read ${file.name}: ${e.message}"
                                    }
                            }
                        }
                    },
                    modifier = Modifier.weight(1f).height(50.dp),
                    shape = RoundedCornerShape(8.dp),
                    colors = ButtonDefaults.buttonColors(
                        containerColor = primaryMaroonDark,
                        contentColor = Color.White
                    ),
                ) {
                    Text("⬆ UPLOAD FILLED CSV")
                }
            }
        }
    }
}
