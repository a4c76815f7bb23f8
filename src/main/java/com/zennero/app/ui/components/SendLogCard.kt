/*
 * Shows a card with a log of reports sent by Telegram or e-mail, read from SendLog, with counts
 * and one row per send. SendLogCard keeps the loaded list in Compose state and polls SendLog every
 * three seconds. It derives the totals from that list and hands each record to Entry, which draws
 * a status dot, the subject and a meta line. Pill draws the count badges. The Clear button empties
 * both the stored log and the local state, so the card redraws at once.
 */
package com.zennero.app.ui.components

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.zennero.app.data.SendLog
import com.zennero.app.data.SendRecord
import com.zennero.app.ui.theme.BorderLight
import com.zennero.app.ui.theme.CardSurface
import com.zennero.app.ui.theme.SurfaceSoft
import com.zennero.app.ui.theme.TextSecondary
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.delay

/**
 * The Telegram and e-mail send log, with how many reports went out,
 * how many arrived and how many failed.
 */
@Composable
fun SendLogCard(modifier: Modifier = Modifier) {
    // Loaded once when the card enters composition; after that only the polling loop and the Clear
    // button change it.
    var records by remember { mutableStateOf(SendLog.load()) }
    // Reload the log every 3 seconds and update only when it changed.
    LaunchedEffect(Unit) {
        while (true) {
            delay(3000)
            val now = SendLog.load()
            // Assigning only when the list differs avoids a recomposition on every tick when
            // nothing was logged.
            if (now != records) records = now
        }
    }
    // The totals count every record, not only the 40 rows drawn below. For example, 5 records with
    // 3 ok show "5 sent out", "3 arrived" and a "2 failed" pill.
    val sent = records.size
    val arrived = records.count { it.ok }
    val failed = sent - arrived
    // Remembered so one formatter is reused across recompositions; hh with a gives a 12-hour clock
    // with AM or PM.
    val fmt = remember { SimpleDateFormat("dd MMM, hh:mm a", Locale.ENGLISH) }

    Card(
        modifier = modifier.fillMaxWidth(),
        shape = RoundedCornerShape(14.dp),
        colors = CardDefaults.cardColors(containerColor = CardSurface),
        elevation = CardDefaults.cardElevation(2.dp),
        border = BorderStroke(1.dp, BorderLight),
    ) {
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Column(Modifier.weight(1f)) {
                    Text("📨 Sent reports", fontWeight = FontWeight.ExtraBold, fontSize = 16.sp)
                    Text(
                        "Every report and picture sent by Telegram or e-mail: what went out and what did not.",
                        color = TextSecondary, fontSize = 12.sp,
                    )
                }
                if (records.isNotEmpty()) {
                    // Setting records to empty right after clearing updates the card at once
                    // instead of waiting up to three seconds for the next poll.
                    TextButton(onClick = { SendLog.clear(); records = emptyList() }) { Text("Clear") }
                }
            }

            if (records.isNotEmpty()) {
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                    Pill("$sent sent out", Color(0xFF1D4ED8))
                    Pill("$arrived arrived", Color(0xFF16A34A))
                    // The failed pill appears only when at least one record is not ok.
                    if (failed > 0) Pill("$failed failed", Color(0xFFDC2626))
                }
            }

            if (records.isEmpty()) {
                Text("Nothing sent yet. Reports will be listed here.", color = TextSecondary, fontSize = 12.sp)
            }

            // At most 40 entries are shown.
            for (record in records.take(40)) Entry(record, fmt)
        }
    }
}

@Composable
private fun Pill(text: String, color: Color) {
    // RoundedCornerShape(50) means 50 percent corners, which turns the box into a capsule. The
    // background is the text colour at 12 percent alpha.
    Box(
        Modifier.clip(RoundedCornerShape(50)).background(color.copy(alpha = 0.12f))
            .padding(horizontal = 10.dp, vertical = 4.dp),
    ) {
        Text(text, color = color, fontSize = 11.sp, fontWeight = FontWeight.Bold)
    }
}

@Composable
private fun Entry(record: SendRecord, fmt: SimpleDateFormat) {
    Row(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(10.dp)).background(SurfaceSoft)
            .padding(horizontal = 12.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(
            Modifier.size(9.dp).clip(CircleShape)
                .background(if (record.ok) Color(0xFF16A34A) else Color(0xFFDC2626)),
        )
        Spacer(Modifier.width(10.dp))
        Column(Modifier.weight(1f)) {
            Text(record.subject, fontSize = 13.sp, fontWeight = FontWeight.Bold, maxLines = 1, overflow = TextOverflow.Ellipsis)
            // record.at is passed to Date as milliseconds since the epoch. Any channel value other
            // than "telegram" is labelled E-mail.
            Text(
                "${fmt.format(Date(record.at))}  •  ${if (record.channel == "telegram") "✈️ Telegram" else "📧 E-mail"}  •  ${record.detail}",
                color = if (record.ok) TextSecondary else Color(0xFFB91C1C),
                fontSize = 11.sp, maxLines = 2, overflow = TextOverflow.Ellipsis,
            )
        }
        Text(
            if (record.ok) "Sent ✓" else "Failed",
            color = if (record.ok) Color(0xFF16A34A) else Color(0xFFDC2626),
            fontSize = 12.sp, fontWeight = FontWeight.ExtraBold,
        )
    }
}
