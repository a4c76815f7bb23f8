/*
 * Renders a cash-history section as a column of three blocks: a header with a print button, a
 * drawer-balance card, and two tappable cash-in and cash-out tiles. All figures arrive precomputed
 * from the caller, and this code only formats and colours them. Two pieces of state are shared
 * with the caller: mode is read to choose the day label and the print name, and listKind is
 * written when a tile is tapped so the caller can switch which list it shows. Printing goes out
 * through onPrint with todayLogs, whatever mode is set.
 */
package com.zennero.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.zennero.app.model.CashWithdrawalRecord
import com.zennero.app.ui.components.Text
import com.zennero.app.ui.theme.primaryMaroonDark

@Composable
internal fun ColumnScope.CashHistorySectionContent(
            drawerRaw: Double,
            todayLogs: List<CashWithdrawalRecord>,
            onPrint: (String, List<CashWithdrawalRecord>) -> Unit,
            periodName: String,
            today: String,
            yesterday: String,
            logs: List<CashWithdrawalRecord>,
            mode: MutableState<String>,
            inToday: Double,
            outToday: Double,
            listKind: MutableState<Boolean>
        ) {
            // Print the shown day, or the whole period.
            fun onCashDayPrint() {
                // Any mode string other than TODAY or YESTERDAY falls through to the period name,
                // so an unknown value prints as a whole period. cashDayName always receives today
                // and yesterday, plus the day actually shown as its third argument.
                val name = when (mode.value) {
                    "TODAY" -> cashDayName(today, yesterday, today)
                    "YESTERDAY" -> cashDayName(today, yesterday, yesterday)
                    else -> periodName
                }
                // The records passed are always todayLogs, the same list that gates the button's
                // enabled state, so this button never reaches onPrint with an empty list.
                onPrint(name, todayLogs)
            }

            Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                // Header: period name with the shown day or the record count.
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // Weight 1f lets the title column take the leftover width, which pushes the
                    // print button to the row's right edge.
                    Column(modifier = Modifier.weight(1f)) {
                        Text(
                            "📅 $periodName",
                            fontWeight = FontWeight.ExtraBold,
                            fontSize = 16.sp
                        )
                        // In period mode the subtitle counts logs, not todayLogs, so this number
                        // can differ from the counts shown in the tiles below.
                        Text(
                            text = when (mode.value) {
                                "TODAY" -> today
                                "YESTERDAY" -> yesterday
                                else -> "${logs.size} records"
                            },
                            fontSize = 12.sp, color = Color.Gray
                        )
                    }
                    Button(
                        onClick = { onCashDayPrint() },
                        enabled = todayLogs.isNotEmpty(),
                        shape = RoundedCornerShape(10.dp),
                        colors = ButtonDefaults.buttonColors(
                            containerColor = primaryMaroonDark,
                            contentColor = Color.White
                        )
                    ) {
                        Text(
                            "🖨️ Print",
                            color = Color.White,
                            fontSize = 12.sp,
                            fontWeight = FontWeight.ExtraBold
                        )
                    }
                }

                // "Cash in drawer (machine)" — money that should physically be
                // in the drawer; the sign is judged on the amount rounded to 3 decimals.
                val cs = Math.round(drawerRaw * 1000.0)
                // Branches on the rounded Long, so tiny floating-point residue reads as zero:
                // drawerRaw -0.0004 gives cs = round(-0.4) = 0 and the grey all-zero card, while
                // 12.3456 gives cs = 12346 and a green card quoting 12.346.
                val (csBg, csFg, csMsg) = when {
                    // For a deficit the message shows the magnitude: drawerRaw -5.25 gives cs
                    // -5250, and the text quotes cashMoney(5.25).
                    cs < 0L -> Triple(
                        Color(0xFFFEE2E2), Color(0xFFB91C1C),
                        "🔴 CASH OUT IS MORE by OMR " + cashMoney(-cs / 1000.0) +
                            " — more was taken out than the machine has"
                    )
                    cs == 0L -> Triple(
                        Color(0xFFF1F5F9), Color(0xFF475569),
                        "✔ All zero — nothing is left in the drawer"
                    )
                    else -> Triple(
                        Color(0xFFDCFCE7), Color(0xFF15803D),
                        "✔ OMR " + cashMoney(cs / 1000.0) + " should be in the drawer now"
                    )
                }
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(12.dp))
                        .background(csBg)
                        .padding(horizontal = 14.dp, vertical = 10.dp),
                    verticalArrangement = Arrangement.spacedBy(4.dp)
                ) {
                    Text("💵 Cash in the drawer (machine)", color = csFg, fontSize = 12.sp)
                    // The big figure is clamped at zero, so a negative drawer shows 0 here while
                    // the message below carries the shortfall. It formats the unrounded drawerRaw,
                    // not cs.
                    Text(
                        "OMR " + cashMoney(maxOf(drawerRaw, 0.0)),
                        color = csFg, fontSize = 26.sp, fontWeight = FontWeight.ExtraBold
                    )
                    Text(csMsg, color = csFg, fontSize = 13.sp, fontWeight = FontWeight.Bold)
                }

                // Cash In / Cash Out summary — two equal-width tiles side by side;
                // tapping one picks which list is shown.
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                    verticalAlignment = Alignment.Top
                ) {
                    // Tapping writes true to listKind, which selects cash in. The count is the
                    // number of todayLogs entries for which isCashIn holds.
                    CashSummaryTile(
                        title = "Cash in (put in)",
                        main = "+ OMR " + cashMoney(inToday),
                        foot = "${todayLogs.count { it.isCashIn }} times · tap to see",
                        footColor = Color(0xFF15803D),
                        bg = Color(0xFFDCFCE7),
                        modifier = Modifier.weight(1f).clickable { listKind.value = true }
                    )
                    // Tapping writes false to listKind. Its count is the complement of the cash-in
                    // tile's, so the two counts always sum to todayLogs.size.
                    CashSummaryTile(
                        title = "Cash out (taken)",
                        main = "− OMR " + cashMoney(outToday),
                        foot = "${todayLogs.count { !it.isCashIn }} times · tap to see",
                        footColor = Color(0xFFB91C1C),
                        bg = Color(0xFFFEE2E2),
                        modifier = Modifier.weight(1f).clickable { listKind.value = false }
                    )
                }
            }
        
}
