/*
 * Draws table QR codes and the POS panel that lists customer requests coming from tables.
 * QrCodeImage paints a boolean module matrix on a square canvas. TableQrDialog gets the table's
 * URL from PosViewModel, encodes it with TableQr and offers print, save and copy actions.
 * TableRequestsOverlay shows requests in a collapsible card and renders each through
 * TableRequestCard, which picks its icon, wording and buttons from the request type. Every action
 * calls a PosViewModel method, so the only UI state kept here is the overlay's collapse flag.
 */
package com.zennero.app.ui.components

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ReceiptLong
import androidx.compose.material.icons.filled.NotificationsActive
import androidx.compose.material.icons.filled.RestaurantMenu
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.zennero.app.data.DeliveryMan
import com.zennero.app.data.TableQr
import com.zennero.app.data.TableRequest
import com.zennero.app.model.RestaurantTable
import com.zennero.app.ui.theme.borderLight
import com.zennero.app.ui.theme.primaryMaroon
import com.zennero.app.ui.theme.primaryMaroonDark
import com.zennero.app.viewmodel.PosViewModel

import java.util.Locale

/**
 * Paints each true cell as a black square on a white, square canvas, with the cell size set to the
 * shorter side divided by the row count. For example, a 240 px canvas with 25 rows gives cells 9.6
 * px wide. Both loops run to matrix.size, so every row must hold at least that many entries or
 * indexing fails.
 */
@Composable
fun QrCodeImage(matrix: Array<BooleanArray>, modifier: Modifier = Modifier) {
    Canvas(modifier.aspectRatio(1f).background(Color.White)) {
        val n = matrix.size
        // An empty matrix leaves only the white background, and returning here also avoids
        // dividing by zero below.
        if (n == 0) return@Canvas
        val cell = size.minDimension / n
        for (row in 0 until n) {
            for (col in 0 until n) {
                if (matrix[row][col]) {
                    // Each square is drawn 0.6 px larger than its cell so neighbouring dark cells
                    // overlap, which covers seams that fractional cell sizes could leave.
                    drawRect(
                        Color.Black,
                        topLeft = Offset(col * cell, row * cell),
                        size = Size(cell + 0.6f, cell + 0.6f)
                    )
                }
            }
        }
    }
}

/**
 * Reads uiState.value directly. A blank branchId is labelled "Main Store", and an id that matches
 * no known branch falls back to the generic "Branch".
 */
@Composable
fun TableQrDialog(viewModel: PosViewModel, table: RestaurantTable, onDismiss: () -> Unit) {
    val state = viewModel.uiState.value
    val branchLabel = if (table.branchId.isBlank()) "Main Store" else {
        val branch = state.branches.firstOrNull { it.id == table.branchId }
        branch?.name ?: "Branch"
    }
    // The URL is rebuilt only when the table changes, and the matrix only when the URL changes, so
    // recompositions do not re-encode the QR code.
    val url = remember(table) { viewModel.tableQrUrl(table) }
    val matrix = remember(url) { TableQr.matrix(url) }
    val clipboard = LocalClipboardManager.current
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("QR Code • Table ${table.number}", fontWeight = FontWeight.Bold) },
        text = {
            Column(
                verticalArrangement = Arrangement.spacedBy(10.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
                modifier = Modifier.verticalScroll(rememberScrollState())
            ) {
                // The branch line appears only when at least one branch exists.
                if (state.branches.isNotEmpty()) {
                    Text("Branch: $branchLabel", color = primaryMaroon, fontWeight = FontWeight.Bold, fontSize = 13.sp)
                }
                QrCodeImage(matrix, Modifier.size(240.dp).border(1.dp, borderLight))
                Text("Customers scan this to order food, ask for the bill or call a waiter.", color = Color.Gray, fontSize = 12.sp)
                // The URL is cut to two lines with an ellipsis; COPY LINK still puts the whole
                // string on the clipboard.
                Text(
                    url,
                    color = Color(0xFF64748B),
                    fontSize = 10.sp,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis
                )
            }
        },
        confirmButton = {
            Button(
                onClick = { viewModel.printTableQr(table) },
                colors = ButtonDefaults.buttonColors(containerColor = primaryMaroonDark)
            ) { Text("PRINT QR") }
        },
        dismissButton = {
            Row(verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.Start) {
                // Wraps the single table in a list, so the same card-download call serves one
                // table or many.
                TextButton(onClick = { viewModel.downloadTableQrCards(listOf(table)) }) { Text("SAVE IMAGE") }
                // Copies the exact URL that was encoded into the matrix, then confirms the copy
                // with a snackbar.
                TextButton(onClick = {
                    clipboard.setText(AnnotatedString(url))
                    viewModel.showSnackBar("QR link copied.")
                }) { Text("COPY LINK") }
                TextButton(onClick = onDismiss) { Text("CLOSE") }
            }
        }
    )
}

// ----- Customer ordering requests (POS) -----

@Composable
fun TableRequestsOverlay(
    viewModel: PosViewModel,
    requests: List<TableRequest>,
    currencySymbol: String,
    modifier: Modifier = Modifier
) {
    // With no requests the overlay draws nothing. Because this return comes before remember, the
    // collapsed flag is not kept while the list is empty, so the next batch of requests opens
    // expanded.
    if (requests.isEmpty()) return
    var collapsed by remember { mutableStateOf(false) }
    Card(
        modifier = modifier
            .padding(12.dp)
            .widthIn(max = 380.dp),
        shape = RoundedCornerShape(14.dp),
        colors = CardDefaults.cardColors(containerColor = Color.White, contentColor = Color(0xFF0F172A)),
        elevation = CardDefaults.cardElevation(defaultElevation = 10.dp),
        border = BorderStroke(2.dp, Color(0xFFF59E0B))
    ) {
        Column {
            // The whole header strip toggles collapsed. The body below is composed only while the
            // overlay is expanded.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(Color(0xFFFEF3C7))
                    .clickable { collapsed = !collapsed }
                    .padding(horizontal = 14.dp, vertical = 10.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Icon(Icons.Default.NotificationsActive, null, tint = Color(0xFFB45309), modifier = Modifier.size(22.dp))
                Spacer(Modifier.width(8.dp))
                // weight(1f) lets the title take the spare width, which pushes the Show/Hide hint
                // to the right edge.
                Text(
                    "Table requests (${requests.size})",
                    color = Color(0xFF78350F),
                    fontWeight = FontWeight.Bold,
                    fontSize = 15.sp,
                    modifier = Modifier.weight(1f)
                )
                Text(if (collapsed) "Show" else "Hide", color = Color(0xFF92400E), fontSize = 12.sp, fontWeight = FontWeight.Bold)
            }
            if (!collapsed) {
                // The list is capped at 460 dp and scrolls once it grows past that height.
                Column(
                    modifier = Modifier
                        .heightIn(max = 460.dp)
                        .verticalScroll(rememberScrollState())
                        .padding(10.dp),
                    verticalArrangement = Arrangement.spacedBy(10.dp)
                ) {
                    requests.forEach { request ->
                        TableRequestCard(viewModel, request, currencySymbol)
                    }
                }
            }
        }
    }
}

@Composable
private fun TableRequestCard(viewModel: PosViewModel, request: TableRequest, currency: String) {
    // Only "order" and "bill" have their own look. Any other type string, including an empty one,
    // is shown as a waiter call.
    val (icon, label, tint) = when (request.type) {
        "order" -> Triple(Icons.Default.RestaurantMenu, "New order", Color(0xFF15803D))
        "bill" -> Triple(Icons.AutoMirrored.Filled.ReceiptLong, "Wants the bill", Color(0xFF1D4ED8))
        else -> Triple(Icons.Default.NotificationsActive, "Calling a waiter", Color(0xFFB45309))
    }
    // Gives whole minutes since creation, using integer division, so 150000 ms becomes 2. A
    // createdAt of zero or less counts as unknown, and coerceAtLeast turns a future timestamp into
    // 0. Either way the card shows "just now".
    val ago = if (request.createdAt > 0L) {
        ((System.currentTimeMillis() - request.createdAt) / 60000).coerceAtLeast(0)
    } else 0L

    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(10.dp))
            .border(1.dp, borderLight, RoundedCornerShape(10.dp))
            .padding(10.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp)
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The badge uses the type's tint at 12% alpha behind the full-strength icon.
            Box(
                modifier = Modifier
                    .size(32.dp)
                    .clip(RoundedCornerShape(8.dp))
                    .background(tint.copy(alpha = 0.12f)),
                contentAlignment = Alignment.Center
            ) { Icon(icon, null, tint = tint, modifier = Modifier.size(18.dp)) }
            Spacer(Modifier.width(10.dp))
            Column(Modifier.weight(1f)) {
                Text(request.tableName, fontWeight = FontWeight.ExtraBold, fontSize = 20.sp, color = Color(0xFF0F172A))
                // The label and age share the type's tint, and any age under one minute reads
                // "just now".
                Text("$label • ${if (ago < 1L) "just now" else "$ago min ago"}", color = tint, fontSize = 12.sp, fontWeight = FontWeight.Bold)
            }
        }

        // Order details straight from the customer
        if (request.items.isNotEmpty()) {
            // A start padding of 42 dp equals the 32 dp badge plus the 10 dp spacer, so details
            // line up under the table name.
            Column(Modifier.padding(start = 42.dp)) {
                request.items.forEach { item ->
                    Text("${item.quantity} × ${item.name}", fontSize = 14.sp, fontWeight = FontWeight.Medium, color = Color(0xFF0F172A))
                }
                // Formats with three decimals and Locale.ENGLISH so the separator is always a dot
                // whatever the device locale. For example, 4.5 prints as "4.500".
                Text(
                    "Total: $currency ${"%.3f".format(Locale.ENGLISH, request.total)}",
                    color = Color.Gray, fontSize = 12.sp, fontWeight = FontWeight.Bold
                )
            }
        }
        // Requests with isOffer set add customer contact lines, and each line is shown only when
        // its field is not blank.
        if (request.isOffer) {
            Column(Modifier.padding(start = 42.dp)) {
                if (request.customerName.isNotBlank()) Text("Customer: ${request.customerName}", fontSize = 13.sp, fontWeight = FontWeight.Bold, color = Color(0xFF0F172A))
                if (request.customerPhone.isNotBlank()) Text("Phone: ${request.customerPhone}", fontSize = 13.sp, color = Color(0xFF0F172A))
                if (request.customerLocation.isNotBlank()) Text("Location: ${request.customerLocation}", fontSize = 12.sp, color = Color(0xFF1D4ED8))
            }
        }
        // The note uses the same 42 dp indent as the other detail blocks.
        if (request.note.isNotBlank()) {
            Text("Note: ${request.note}", fontSize = 12.sp, color = Color(0xFF475569), modifier = Modifier.padding(start = 42.dp))
        }

        // FlowRow wraps the buttons onto new lines, since offer orders may add one share button
        // per delivery man.
        FlowRow(
            modifier = Modifier.fillMaxWidth().padding(start = 42.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp)
        ) {
            val shape = RoundedCornerShape(8.dp)
            // Order requests get accept, reject and, for offers, share buttons. Every other type
            // can only open the table or be dismissed.
            if (request.type == "order") {
                Button(onClick = { viewModel.acceptTableOrder(request) }, shape = shape, colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF15803D))) { Text("ACCEPT ORDER") }
                if (request.isOffer) {
                    // One share button per delivery man; with none, a single
                    // button shares without picking one.
                    val men = viewModel.uiState.value.deliveryMen
                    // The list is typed DeliveryMan? so the single fallback button can pass null.
                    // For example, two delivery men give two buttons, and none gives one.
                    val options = if (men.isEmpty()) listOf<DeliveryMan?>(null) else men
                    options.forEach { man ->
                        Button(
                            onClick = { viewModel.shareOfferOrderToDelivery(request, man) },
                            shape = shape,
                            colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF16A34A))
                        ) {
                            // Named buttons show the delivery man's name upper-cased, and the null
                            // option keeps a generic label.
                            Text(if (man == null) "SHARE ORDER WITH DELIVERY BOY" else "SHARE TO ${man.name.uppercase()}")
                        }
                    }
                }
                OutlinedButton(onClick = { viewModel.rejectTableOrder(request) }, shape = shape) { Text("REJECT") }
            } else {
                // For bill and waiter requests, OPEN TABLE hands the request to the view model,
                // and DISMISS only removes it.
                Button(onClick = { viewModel.openTableFromRequest(request) }, shape = shape, colors = ButtonDefaults.buttonColors(containerColor = primaryMaroonDark)) { Text("OPEN TABLE") }
                OutlinedButton(onClick = { viewModel.dismissTableRequest(request) }, shape = shape) { Text("DISMISS") }
            }
        }
    }
}
