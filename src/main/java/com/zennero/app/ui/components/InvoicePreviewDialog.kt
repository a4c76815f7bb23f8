/*
 * Builds an on-screen receipt preview. InvoicePreviewDialog turns restaurant details and cart
 * lines into a ReceiptData, and ReceiptView draws it in black on white inside a scrollable
 * AlertDialog. The dialog strips the "GSM" and "C.R" prefixes from the phone and registration
 * strings, and ReceiptView adds those labels back when drawing, so they are not shown twice. The
 * date and order ID come from the clock on every recomposition, so they can change while the
 * dialog is open. Printing is handed to onPrintReceipt, and the dialog then closes through
 * onDismiss.
 */
package com.zennero.app.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.zennero.app.R
import com.zennero.app.model.OrderItem
import com.zennero.app.model.RestaurantTable
import com.zennero.app.ui.theme.PrimaryMaroon

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Formats money with three decimals. Locale.US keeps the decimal separator a dot whatever the
 * device locale, so 2.0 becomes "OMR 2.000".
 */
private fun omr(v: Double) = String.format(Locale.US, "OMR %.3f", v)

@Composable
private fun ThickLine() {
    // Draws a 4 dp black bar with 8 dp of space above and below it, and divides the header, the
    // items and the total.
    Box(
        Modifier
            .fillMaxWidth()
            .padding(vertical = 8.dp)
            .height(4.dp)
            .background(Color.Black)
    )
}

// =============================================================
// RECEIPT VIEW
// =============================================================
@Composable
fun ReceiptView(
    data: ReceiptData,
    modifier: Modifier = Modifier,
    painter: Painter? = null
) {
    // The caller's modifier comes first, so its size constraints apply before the white background
    // and the inner padding.
    Column(
        modifier = modifier
            .background(Color.White)
            .padding(horizontal = 12.dp, vertical = 16.dp)
    ) {

        // ===== العناوين =====
        Column(
            Modifier.fillMaxWidth(),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Text(data.nameAr, fontSize = 24.sp, fontWeight = FontWeight.ExtraBold, textAlign = TextAlign.Center, color = Color.Black)
            Text(data.nameEn, fontSize = 28.sp, fontWeight = FontWeight.ExtraBold, textAlign = TextAlign.Center, color = Color.Black)
            Text(data.address, fontSize = 14.sp, fontWeight = FontWeight.Bold, color = Color.Black
            )
            // The label is added here because the dialog removes "GSM" from the phone before
            // passing it in. The same applies to "C.R" on the next line.
            Text( "GSM ${data.phone}", fontSize = 16.sp, fontWeight = FontWeight.Bold, color = Color.Black)
            Text("C.R ${data.cr}", fontSize = 16.sp, fontWeight = FontWeight.Bold, color = Color.Black)
        }

        ThickLine()

        // Order ID + Table
        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.Bottom
        ) {
            // SpaceBetween pushes the order ID to the left edge and the table label to the right.
            // Bottom alignment lines up their lower edges despite the different font sizes.
            Text("Order ID: ${data.orderId}", fontSize = 22.sp, fontWeight = FontWeight.ExtraBold, color = Color.Black)
            Text(data.table,   fontSize = 20.sp, fontWeight = FontWeight.ExtraBold, color = Color.Black)
        }
        Text("Date: ${data.date}", fontSize = 15.sp, color = Color.Black)

        ThickLine()

        // ===== العناصر =====
        data.items.forEach { item ->
            Row(
                Modifier.fillMaxWidth().padding(vertical = 6.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // weight(1f) gives the name all the width the fixed 56 dp quantity column leaves
                // over. A long name therefore wraps instead of pushing the price off the row.
                Text(item.name, Modifier.weight(1f), fontSize = 16.sp, fontWeight = FontWeight.Bold, color = Color.Black)
                Text("${item.qty}", Modifier.width(56.dp),  fontSize = 16.sp, fontWeight = FontWeight.Bold, color = Color.Black )
                // The line total is computed here from quantity and unit price, so a quantity of 3
                // at 1.250 shows "OMR 3.750".
                Text(omr(item.qty * item.price), textAlign = TextAlign.End, fontSize = 16.sp, fontWeight = FontWeight.Bold, color = Color.Black )
            }
        }

        ThickLine()

        // TOTAL
        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.Bottom
        ) {
            Text("TOTAL", fontSize = 24.sp, fontWeight = FontWeight.ExtraBold, color = Color.Black)
            // The total is read from ReceiptData and not summed from the rows drawn above, so the
            // two can only agree if ReceiptData derives it from its items.
            Text(omr(data.total), fontSize = 26.sp, fontWeight = FontWeight.ExtraBold, color = Color.Black)
        }

        Spacer(Modifier.height(20.dp))

        // THANK YOU
        Text(
            "THANK YOU!",
            Modifier.fillMaxWidth(),
            textAlign = TextAlign.Center,
            fontSize = 15.sp,
            fontWeight = FontWeight.ExtraBold,
            color = Color.Black,
        )

    }
}

// =============================================================
// INVOICE PREVIEW DIALOG
// =============================================================
@Composable
fun InvoicePreviewDialog(
    restaurantName: String,
    restaurantNameAr: String = "",
    branchName: String,
    contactPhone: String,
    vatId: String,
    table: RestaurantTable?,
    activeCart: List<OrderItem>,
    @Suppress("UNUSED_PARAMETER") amount: Double,
    @Suppress("UNUSED_PARAMETER") amount1: Double,
    @Suppress("UNUSED_PARAMETER") amount2: Double,
    @Suppress("UNUSED_PARAMETER") amount3: Double,
    @Suppress("UNUSED_PARAMETER") amount4: Double,
    onDismiss: () -> Unit,
    onPrintReceipt: () -> Unit,
) {
    // The pattern keeps spaces around the colon in the time. Locale.ENGLISH keeps the month and
    // digits in Western form on any device locale.
    val date = SimpleDateFormat("dd/MM/yyyy HH : mm", Locale.ENGLISH).format(Date())
    // Takes "00" plus the last three digits of the epoch milliseconds, so millis ending in 4821
    // give "00821". It is recomputed on each recomposition.
    val orderId = "00" + System.currentTimeMillis().toString().takeLast(3)

    // Each cart line becomes a receipt row holding the menu item's name and unit price and the
    // line's quantity.
    val receiptItems = activeCart.map { item ->
        ReceiptItem(
            name  = item.menuItem.name,
            qty   = item.quantity,
            price = item.menuItem.price,
        )
    }

    // Both prefixes are removed and the result is trimmed, so "GSM 123" becomes "123". A table
    // whose number is 5 gives "Table 5". A null table or null number gives "Takeaway".
    val receiptData = ReceiptData(
        nameAr  = restaurantNameAr,
        nameEn  = restaurantName,
        address = branchName,
        phone   = contactPhone.replace("GSM","").trim(),
        cr      = vatId.replace("C.R","").trim(),
        orderId = orderId,
        table   = table?.number?.let { "Table $it" } ?: "Takeaway",
        date    = date,
        items   = receiptItems.ifEmpty {
            // Sample items shown when the cart is empty
            listOf(
                ReceiptItem("Chicken Mandi",  1, 2.000),
                ReceiptItem("Chicken Mandi2", 1, 2.000),
            )
        }
    )

    // Confirming calls onPrintReceipt before onDismiss, so the print callback runs while the
    // dialog's caller still treats it as open. The dismiss button only calls onDismiss.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            Button(
                onClick = { onPrintReceipt(); onDismiss() },
                colors  = ButtonDefaults.buttonColors(containerColor = PrimaryMaroon)
            ) { Text(stringResource(R.string.actions_print_invoice)) }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) { Text(stringResource(R.string.nav_settings)) }
        },
        title = { Text(stringResource(R.string.orders_invoice_title_bilingual), fontWeight = FontWeight.Bold) },
        text = {
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(480.dp)
                    .background(Color.White, RoundedCornerShape(8.dp))
                    .border(1.dp, Color(0xFFE2E8F0), RoundedCornerShape(8.dp))
                    .verticalScroll(rememberScrollState()),
                contentAlignment = Alignment.TopStart
            ) {
                // The fixed 480 dp box with verticalScroll lets a long receipt scroll inside the
                // dialog instead of stretching it past the screen.
                ReceiptView(data = receiptData)
            }
        }
    )
}
