/*
 * Draws the menu and backup panel: four tiles that save a CSV template, import items from a CSV or
 * ZIP, export a full backup ZIP and restore one. Each tile's click handler calls BulkImport or
 * PosViewModel. Every handler ends by writing one readable outcome string into notificationMsg,
 * which the caller owns and shows. The handlers are remembered against the lists and viewModel
 * they read, so they are rebuilt only when those inputs change. With a null viewModel, the
 * viewModel calls are skipped, but every tile still posts a message.
 */
package com.zennero.app.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Download
import androidx.compose.material.icons.filled.UploadFile
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.zennero.app.data.BulkImport
import com.zennero.app.model.Category
import com.zennero.app.model.MenuItem
import com.zennero.app.ui.components.Text
import com.zennero.app.ui.theme.BorderLight
import com.zennero.app.viewmodel.PosViewModel

/**
 * Holds the inputs the panel reads while composing; notificationMsg is its only output, and every
 * handler writes to it.
 */
internal class InventoryColumnContent(
    val categoriesList: List<Category>,
    val menuItemsList: List<MenuItem>,
    val viewModel: PosViewModel?,
    val notificationMsg: MutableState<String?>,
) {
@Composable
operator fun invoke(columnScope: androidx.compose.foundation.layout.ColumnScope) {
    Column(
        modifier = Modifier.padding(20.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp)
    ) {
        Text(
            "Menu & Backup",
            fontWeight = FontWeight.Bold,
            fontSize = 16.sp
        )
        Text(
            "Move your menu in and out, or keep one file with everything. To upload photos with the menu, use a ZIP holding the CSV and the photos (name each photo in the CSV's image column).",
            color = Color.Gray,
            fontSize = 12.sp
        )
        HorizontalDivider(color = BorderLight)
        BulkTileRow {
            // Keyed on categoriesList because the template is written from the current categories.
            // Any exception from writing the file or opening its folder becomes the message, so
            // nothing propagates out of the click.
            val onTemplate = remember(categoriesList) {
                {
                    val msg = try {
                        val file = BulkImport.writeTemplate(categoriesList)
                        BulkImport.openFolder(file)
                        "📥 Template saved: ${file.absolutePath}"
                    } catch (e: Exception) {
                        "Could not save template: ${e.message}"
                    }
                    notificationMsg.value = msg
                }
            }
            BulkTile(
                icon = Icons.Default.Download,
                title = "CSV Template",
                subtitle = "A blank menu file: fill it in Excel, then upload it",
                tint = Color(0xFF0369A1),
                bg = Color(0xFFE0F2FE),
                onClick = onTemplate
            )

            // Keyed on all three inputs because parse matches rows against the current categories
            // and items. The picker answers asynchronously, so the message is set inside its
            // callback and not when the click returns; a cancelled pick arrives as a null file.
            val onUpload = remember(categoriesList, menuItemsList, viewModel) {
                {
                    BulkImport.pickCsvAsync { file ->
                        val msg = if (file == null) "No file selected." else {
                            try {
                                val result = BulkImport.parse(file, categoriesList, menuItemsList)
                                // An empty item list reports that nothing was imported and leaves
                                // the view model untouched, even if some rows were skipped.
                                if (result.items.isEmpty()) {
                                    "No valid rows found in ${file.name}. Each row needs at least a name and a price (use the CSV template)."
                                } else {
                                    // Items and new categories are handed over before the photo
                                    // map. Each optional part of the message appears only when its
                                    // count is nonzero. For example, 12 items, 3 photos, one new
                                    // category Drinks and 2 skipped rows give "12 items imported
                                    // with 3 photos, 1 new categories (Drinks), 2 rows skipped (no
                                    // name or price)."
                                    viewModel?.bulkUploadMenuItems(result.items, result.newCategories)
                                    // Photos: point each key at the path of its photo file.
                                    viewModel?.setItemImages(result.photos.mapValues { it.value.absolutePath })
                                    "🚀 ${file.name}: ${result.items.size} items imported" +
                                        (if (result.photos.isNotEmpty()) " with ${result.photos.size} photos" else "") +
                                        (if (result.newCategories.isNotEmpty()) ", ${result.newCategories.size} new categories " +
                                            "(${result.newCategories.joinToString(", ") { it.name }})" else "") +
                                        (if (result.skipped > 0) ", ${result.skipped} rows skipped (no name or price)." else ".")
                                }
                            } catch (e: Exception) {
                                "Could not read ${file.name}: ${e.message}"
                            }
                        }
                        notificationMsg.value = msg
                    }
                }
            }
            BulkTile(
                icon = Icons.Default.UploadFile,
                title = "Bulk Upload Items",
                subtitle = "Upload a CSV, or a ZIP with the photos, in 1 click",
                tint = Color(0xFF1E1B8F),
                bg = Color(0xFFE0E7FF),
                onClick = onUpload
            )

            val onBackup = remember(viewModel) {
                {
                    // exportFullBackup returns a result and an error as a pair. A null viewModel
                    // maps to (null, "no data"), so both cases reach the same message logic below.
                    val (result, error) = viewModel?.exportFullBackup() ?: (null to "no data")
                    // A null result means failure and shows the error text. On success, the folder
                    // holding the ZIP is opened and the counts of items, photos, categories,
                    // tables and customers are listed.
                    val msg = if (result == null) "Could not make the backup: $error" else {
                        BulkImport.openFolder(result.file)
                        "💾 All Backup saved: ${result.file.absolutePath}  " +
                            "(${result.items} items, ${result.photos} photos, " +
                            "${result.categories} categories, " +
                            "${result.tables} tables, " +
                            "${result.customers} customers)"
                    }
                    notificationMsg.value = msg
                }
            }
            BulkTile(
                icon = Icons.Default.Download,
                title = "Download ALL Backup",
                subtitle = "One ZIP: categories, items + photos, tables, customers",
                tint = Color(0xFF15803D),
                bg = Color(0xFFDCFCE7),
                onClick = onBackup
            )

            // Restore uses the same picker as upload. restoreFullBackup returns the message text
            // itself, so its outcome is shown as is, and a null viewModel shows "No data."
            // instead.
            val onRestore = remember(viewModel) {
                {
                    BulkImport.pickCsvAsync { file ->
                        val msg = if (file == null) "No file selected." else {
                            viewModel?.restoreFullBackup(file) ?: "No data."
                        }
                        notificationMsg.value = msg
                    }
                }
            }
            BulkTile(
                icon = Icons.Default.UploadFile,
                title = "Upload ALL Backup",
                subtitle = "Bring everything back, also into a new account",
                tint = Color(0xFFEA580C),
                bg = Color(0xFFFFEDD5),
                onClick = onRestore
            )
        }
        Text(
            "Nothing the store already has is deleted or duplicated when a backup is uploaded. The backup holds customers' phone numbers: keep it safe.",
            color = Color.Gray,
            fontSize = 11.sp
        )
    }
}
}

/** The four tiles side by side, wrapping on a narrow screen. */
@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun BulkTileRow(content: @Composable FlowRowScope.() -> Unit) {
    FlowRow(
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
        content = content
    )
}

/** One tappable tile: the icon on its tinted square, the title and a line under it. */
@Composable
private fun BulkTile(icon: ImageVector, title: String, subtitle: String, tint: Color, bg: Color, onClick: () -> Unit) {
    Card(
        modifier = Modifier.width(250.dp).clickable(onClick = onClick),
        shape = RoundedCornerShape(14.dp),
        colors = CardDefaults.cardColors(containerColor = bg)
    ) {
        Row(
            modifier = Modifier.padding(14.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Box(modifier = Modifier.size(40.dp), contentAlignment = Alignment.Center) {
                Icon(icon, contentDescription = null, tint = tint, modifier = Modifier.size(28.dp))
            }
            Column {
                Text(title, color = tint, fontWeight = FontWeight.Bold, fontSize = 14.sp)
                Text(subtitle, color = Color.DarkGray, fontSize = 11.sp)
            }
        }
    }
}
