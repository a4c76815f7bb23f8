/*
 * Renders a receipt-style dialog body for one cash-in or cash-out record: a store header, the
 * signed amount, detail lines, an optional notes-and-coins breakdown, totals for that day and the
 * current drawer balance. Every value comes in through the constructor, and the class only formats
 * it with money and line. The shared msg state holds status text that background threads write and
 * the dialog shows above the buttons. Print calls onPrintOne. PDF and Attach both build a file
 * with makePdf on a new thread, then either open it or hand it to WhatsApp.
 */
package com.zennero.app.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.OutlinedButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.zennero.app.data.PlatformHooks
import com.zennero.app.data.WhatsApp
import com.zennero.app.model.CashWithdrawalRecord
import com.zennero.app.ui.components.Text
import com.zennero.app.ui.components.touchVerticalScroll
import com.zennero.app.ui.theme.BorderLight
import com.zennero.app.ui.theme.PrimaryMaroon

/**
 * dayIn and dayOut arrive as totals and are not recomputed here, while the in and out counts come
 * from dayLogs, so the caller must keep the two consistent.
 */
internal class CashMovementDialogContent(
    private val store: String,
    private val branch: String,
    private val accent: Color,
    private val kind: String,
    private val isIn: Boolean,
    private val log: CashWithdrawalRecord,
    private val note: String,
    private val breakdown: String,
    private val day: String,
    private val dayLogs: List<CashWithdrawalRecord>,
    private val dayIn: Double,
    private val dayOut: Double,
    private val drawerNow: Double,
    private val msg: MutableState<String?>,
    private val onPrintOne: () -> Unit,
    private val bossDigits: String,
    private val autoSend: Boolean,
) {

    @Composable
operator fun invoke() {
    val dialogScroll = rememberScrollState()
    // The width is held between 360 and 420 dp, and the remembered scroll state keeps its position
    // across recompositions.
    Column(
        Modifier
            .widthIn(min = 360.dp, max = 420.dp)
            .touchVerticalScroll(dialogScroll),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // A blank store name falls back to "RPOS Store".
        Text(store.ifBlank { "RPOS Store" }, fontWeight = FontWeight.ExtraBold, fontSize = 17.sp,
            modifier = Modifier.fillMaxWidth(), textAlign = TextAlign.Center)
        if (branch.isNotBlank()) Text(branch, color = Color.Gray, fontSize = 12.sp,
            modifier = Modifier.fillMaxWidth(), textAlign = TextAlign.Center)
        HorizontalDivider(color = accent, thickness = 2.dp)
        Text(kind, fontSize = 22.sp, fontWeight = FontWeight.ExtraBold, color = accent,
            modifier = Modifier.fillMaxWidth(), textAlign = TextAlign.Center)
        // The sign comes from isIn, not from the amount. With isIn false and an amount of 5.0,
        // this shows "− OMR " followed by money(5.0).
        Text("${if (isIn) "+ OMR " else "− OMR "}${money(log.amount)}",
            fontSize = 28.sp, fontWeight = FontWeight.ExtraBold, color = accent,
            modifier = Modifier.fillMaxWidth(), textAlign = TextAlign.Center)
        HorizontalDivider(color = accent, thickness = 2.dp)
        line("Date", log.timestamp)
        line(if (isIn) "Added by" else "Taken by", log.withdrawnBy.ifBlank { "-" })
        line("Note", note)
        // The breakdown is a ", "-separated string with blank pieces dropped, so an empty
        // breakdown hides the whole section.
        val parts = breakdown.split(", ").filter { it.isNotBlank() }
        if (parts.isNotEmpty()) {
            HorizontalDivider(color = BorderLight)
            Text("NOTES & COINS", color = PrimaryMaroon, fontSize = 12.sp, fontWeight = FontWeight.Bold)
            parts.forEach { p ->
                // Entries of the form "<count> x <denomination>" get their subtotal.
                val m = Regex("^(\\d+) x (\\d+\\.\\d+)$").find(p.trim())
                if (m != null) {
                    val qty = m.groupValues[1].toInt()
                    val value = m.groupValues[2].toDouble()
                    // The label keeps the matched text unchanged and swaps " x " for the
                    // multiplication sign.
                    line("${m.groupValues[1]} \u00D7 ${m.groupValues[2]}", money(qty * value))
                } else line(p.trim(), "")
            }
        }
        HorizontalDivider(color = BorderLight)
        Text("THAT DAY ($day)", color = PrimaryMaroon, fontSize = 12.sp, fontWeight = FontWeight.Bold)
        // The two counts split dayLogs by isCashIn, so together they add up to its size.
        val inCount = dayLogs.count { it.isCashIn }
        val outCount = dayLogs.count { !it.isCashIn }
        line("Cash In  ($inCount)", "+ ${money(dayIn)}")
        line("Cash Out  ($outCount)", "− ${money(dayOut)}")
        val net = dayIn - dayOut
        // The sign comes from the comparison and the figure from abs. With dayIn 10 and dayOut 25,
        // net is -15 and shows "− " followed by money(15.0). A net of zero shows "+ ".
        line("Net", "${if (net < 0) "− " else "+ "}${money(kotlin.math.abs(net))}", true)
        HorizontalDivider(color = BorderLight)
        line("Cash in drawer now", "OMR ${money(drawerNow)}", true)
        // When msg is null, no status line is drawn.
        msg.value?.let { Text(it, color = Color(0xFF15803D), fontSize = 12.sp, fontWeight = FontWeight.Bold) }
        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            OutlinedButton(onClick = onPrintOne, modifier = Modifier.weight(1f),
                shape = RoundedCornerShape(8.dp), contentPadding = androidx.compose.foundation.layout.PaddingValues(6.dp, 0.dp)) {
                Text("🖨 Print (80mm)")
            }
            // The click lambda is remembered against the values makePdf uses. The PDF is written
            // on a separate thread so the UI stays responsive, and msg is updated from that
            // thread. makePdf also receives msg, and a null file ends the action here.
            OutlinedButton(onClick = remember(kind, log, breakdown, note, drawerNow, store, branch) {
                {
                    Thread {
                        val f = makePdf(
                            kind,
                            log,
                            breakdown,
                            note,
                            drawerNow,
                            store,
                            branch,
                            msg
                        )
                        if (f != null) { msg.value = "📄 PDF saved: ${f.absolutePath}"; PlatformHooks.openDocument(f) }
                    }.start()
                }
            }, modifier = Modifier.weight(1f),
                shape = RoundedCornerShape(8.dp), contentPadding = androidx.compose.foundation.layout.PaddingValues(6.dp, 0.dp)) {
                Text("📄 PDF")
            }
            // bossDigits and autoSend are extra keys because only the send step uses them.
            Button(onClick = remember(kind, log, breakdown, note, drawerNow, store, branch, bossDigits, autoSend) {
                {
                    // This status is set right away on the click, and the thread's result replaces
                    // it once the PDF is built and sending is tried.
                    msg.value = "📲 Opening WhatsApp..."
                    Thread {
                        val f = makePdf(
                            kind,
                            log,
                            breakdown,
                            note,
                            drawerNow,
                            store,
                            branch,
                            msg
                        )
                        if (f != null) {
                            // The Boolean from sendFile picks the message. On failure the saved
                            // path is still shown, so the file can be found. The caption sent
                            // along is "store - kind OMR amount".
                            msg.value = if (WhatsApp.sendFile(
                                    bossDigits,
                                    f,
                                    "$store - $kind OMR ${money(log.amount)}",
                                    autoSend
                                )
                            ) "📲 PDF sent to WhatsApp."
                            else "⚠️ Could not open WhatsApp. PDF saved: ${f.absolutePath}"
                        }
                    }.start()
                }
            }, modifier = Modifier.weight(1f),
                shape = RoundedCornerShape(8.dp),
                colors = ButtonDefaults.buttonColors(Color(0xFF15803D)),
                contentPadding = androidx.compose.foundation.layout.PaddingValues(6.dp, 0.dp)) {
                Text("📲 Attach", maxLines = 1, fontSize = 13.sp)
            }
        }
    }
}

}
