/*
 * Renders the action row for an order-details view: an optional return/cancel button and a close
 * button. Neither button acts on the order directly. Each only writes to a MutableState owned by
 * the caller, which opens the return flow or dismisses the details, so the caller must observe
 * both states.
 */
package com.zennero.app.ui.screens

import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.automirrored.filled.Undo
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp
import com.zennero.app.model.OrderRecord

internal class OrderDetailsActionButtons(
    private val ord: OrderRecord,
    private val viewModel: com.zennero.app.viewmodel.PosViewModel?,
    private val returningOrder: androidx.compose.runtime.MutableState<OrderRecord?>,
    private val currentLanguage: String,
    private val viewingOrderDetails: androidx.compose.runtime.MutableState<OrderRecord?>,
) {
    @Composable
    fun Content() {
        androidx.compose.foundation.layout.Row(modifier = androidx.compose.ui.Modifier, horizontalArrangement = androidx.compose.foundation.layout.Arrangement.spacedBy(8.dp), verticalAlignment = androidx.compose.ui.Alignment.CenterVertically) {
                            // The return button appears only when the order is paid, has at least
                            // one item and a view model exists. The view model is only
                            // null-checked here and never called.
                            if (ord.isPaid && ord.itemsList.isNotEmpty() && viewModel != null) {
                                androidx.compose.material3.OutlinedButton(onClick = { returningOrder.value = ord }, border = androidx.compose.foundation.BorderStroke(1.dp, androidx.compose.ui.graphics.Color(0xFFDC2626)), colors = androidx.compose.material3.ButtonDefaults.outlinedButtonColors(contentColor = androidx.compose.ui.graphics.Color(0xFFDC2626))) {
                                    androidx.compose.material3.Icon(androidx.compose.material.icons.Icons.AutoMirrored.Filled.Undo, contentDescription = null, modifier = androidx.compose.ui.Modifier.size(16.dp))
                                    androidx.compose.foundation.layout.Spacer(modifier = androidx.compose.ui.Modifier.width(6.dp))
                                    // This label and the close label below use the caller-supplied
                                    // language.
                                    com.zennero.app.ui.components.Text(com.zennero.app.model.Localization.get("Return / Cancel", currentLanguage), fontWeight = androidx.compose.ui.text.font.FontWeight.Bold)
                                }
                            }
                            // Closing clears viewingOrderDetails only and leaves returningOrder
                            // unchanged.
                            androidx.compose.material3.TextButton(onClick = { viewingOrderDetails.value = null }) { com.zennero.app.ui.components.Text(com.zennero.app.model.Localization.get("Close", currentLanguage)) }
                        }
    }
}
