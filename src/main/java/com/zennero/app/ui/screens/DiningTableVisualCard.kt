/*
 * One dining table in the settings table grid: its name, seats and status, with a button that
 * shows its QR code and one that deletes it (the delete action also posts the notice).
 */
package com.zennero.app.ui.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.QrCode
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.zennero.app.model.RestaurantTable
import com.zennero.app.model.TableStatus
import com.zennero.app.ui.components.Text
import com.zennero.app.ui.theme.BorderLight
import com.zennero.app.ui.theme.CardSurface
import com.zennero.app.ui.theme.PrimaryMaroon

/**
 * The card keeps no state of its own. It only draws the table and invokes the two callbacks, so
 * the caller decides what showing the QR code and deleting do.
 */
@Composable
internal fun DiningTableVisualCard(table: RestaurantTable, onShowQr: () -> Unit, onNotify: () -> Unit) {
    // The when has no else branch and is used as an expression, so a new TableStatus value will
    // not compile here until it gets its own label and color.
    val (statusText, statusColor) = when (table.status) {
        TableStatus.AVAILABLE -> "Available" to Color(0xFF15803D)
        TableStatus.OCCUPIED -> "Occupied" to Color(0xFFDC2626)
        TableStatus.RESERVED -> "Reserved" to Color(0xFF1D4ED8)
    }
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(12.dp),
        colors = CardDefaults.cardColors(containerColor = CardSurface),
        border = BorderStroke(1.dp, BorderLight)
    ) {
        Column(modifier = Modifier.padding(10.dp), verticalArrangement = Arrangement.spacedBy(2.dp)) {
            // A blank name falls back to the table number. A table whose name is "" or "  " and
            // whose number is 4 shows "Table 4", while a non-blank name such as "Patio" shows
            // "Table Patio".
            Text("Table ${table.name.ifBlank { table.number.toString() }}", fontSize = 15.sp, fontWeight = FontWeight.Bold, color = PrimaryMaroon)
            Text("${table.capacity} seats", fontSize = 12.sp, color = Color.Gray)
            Text(statusText, fontSize = 12.sp, fontWeight = FontWeight.SemiBold, color = statusColor)
            // Arrangement.End pushes both icon buttons to the card's right edge, with the QR
            // button first and the delete button last.
            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End, verticalAlignment = Alignment.CenterVertically) {
                IconButton(onClick = onShowQr) {
                    Icon(Icons.Default.QrCode, contentDescription = "QR ${table.name}", modifier = Modifier.size(20.dp))
                }
                // The delete icon calls onNotify directly, with no confirmation step inside this
                // card.
                IconButton(onClick = onNotify) {
                    Icon(Icons.Default.Delete, contentDescription = "Delete ${table.name}", tint = Color(0xFFE12B2B), modifier = Modifier.size(20.dp))
                }
            }
        }
    }
}
