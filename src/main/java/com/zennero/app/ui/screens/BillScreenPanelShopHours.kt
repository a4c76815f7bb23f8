/*
 * Shows the shop-hours settings: a switch, and when it is on, two time fields, a duty and
 * closed-time summary, a live timer and an explanation. Times are held as minutes after midnight
 * in uiState.shopOpenMin and shopCloseMin. Every edit goes through viewModel.setShopHours with all
 * three values, so each callback resends the unchanged values from the current state. The duty
 * length is worked out once and shared by the summary row and ShopTimerLive.
 */
package com.zennero.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Schedule
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.zennero.app.model.BusinessDay
import com.zennero.app.ui.components.Text
import com.zennero.app.ui.theme.PrimaryMaroon
import com.zennero.app.viewmodel.PosUiState
import com.zennero.app.viewmodel.PosViewModel

/** Opening/closing times of the shop. The shop can close after midnight
 *  (eg opens 11:00 AM, closes 4:00 AM). The accounts of a day are NOT closed
 *  before the shop closes; a new day begins at [newDay]. */
@Composable
internal fun BillScreenPanelShopHours(
    uiState: PosUiState,
    viewModel: PosViewModel,
    newDay: Int
) {
    // Turning the switch resends the current open and close minutes unchanged; remember is keyed
    // on uiState so the lambda reads fresh values after each change, not those of the first
    // composition.
    SwitchTile(
        label = "Use shop hours", checked = uiState.shopHoursOn, icon = Icons.Default.Schedule,
        modifier = Modifier.fillMaxWidth(),
        onChange = remember(viewModel, uiState) { { on: Boolean ->
            viewModel.setShopHours(on, uiState.shopOpenMin, uiState.shopCloseMin)
        } })
    if (uiState.shopHoursOn) {
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
            // Minutes after midnight are split into hour and minute, eg 660 gives 11 and 0; the
            // callback joins them back as h * 60 + m and keeps the other bound as it is.
            TimeField("Opens", uiState.shopOpenMin / 60, uiState.shopOpenMin % 60, true,
                remember(viewModel, uiState) { { h: Int, m: Int ->
                    viewModel.setShopHours(true, h * 60 + m, uiState.shopCloseMin) } })
            TimeField("Closes", uiState.shopCloseMin / 60, uiState.shopCloseMin % 60, true,
                remember(viewModel, uiState) { { h: Int, m: Int ->
                    viewModel.setShopHours(true, uiState.shopOpenMin, h * 60 + m) } })
        }
        // True when closing is at or before opening, so equal times count too; eg opening 660 and
        // closing 240 gives crosses true and dutyMin ((-420 % 1440) + 1440) % 1440 = 1020.
        val crosses = uiState.shopCloseMin <= uiState.shopOpenMin
        // Minutes from opening to closing, wrapping past midnight; equal times mean a full day.
        val dutyMin = (((uiState.shopCloseMin - uiState.shopOpenMin) % 1440 + 1440) % 1440)
            .let { if (it == 0) 1440 else it }
        // Whole hours come first, and minutes are added only when some are left: 1020 gives "17
        // hours", 61 gives "1 hour 1 min", 30 gives "0 hours 30 min".
        fun hm(min: Int) = "${min / 60} hour${if (min / 60 == 1) "" else "s"}${if (min % 60 > 0) " ${min % 60} min" else ""}"
        Row(
            modifier = Modifier.fillMaxWidth()
                .background(PrimaryMaroon.copy(alpha = 0.08f), RoundedCornerShape(10.dp))
                .padding(horizontal = 10.dp, vertical = 8.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text("Duty time: ${hm(dutyMin)}", fontSize = 15.sp,
                fontWeight = FontWeight.ExtraBold, color = PrimaryMaroon)
            // A full 24-hour range has no closed part, so never print "Closed: 0",
            // say it plainly instead.
            val closedLine = if (dutyMin >= 1440) "Open all day"
                             else "Closed: ${hm(1440 - dutyMin)}"
            Text(closedLine, fontSize = 12.sp,
                fontWeight = FontWeight.SemiBold, color = Color.Gray)
        }
        // Takes the opening minute and the wrapped duty length, so the live timer works from the
        // same range as the summary above.
        ShopTimerLive(uiState.shopOpenMin, dutyMin)
        // clock12 formats the open, close and new-day minutes; "(next day)" follows the close time
        // only when crosses is true.
        Text(
            "Open ${BusinessDay.clock12(uiState.shopOpenMin)} to " +
                "${BusinessDay.clock12(uiState.shopCloseMin)}" +
                (if (crosses) " (next day)" else "") + ". " +
                "The accounts of a day are NOT closed before the shop closes. " +
                "A new day begins at ${BusinessDay.clock12(newDay)}, " +
                "in the middle of the closed hours.",
            fontSize = 11.sp, fontWeight = FontWeight.SemiBold, color = PrimaryMaroon, lineHeight = 13.sp)
    } else {
        // With hours off, no times are shown and the day is described as midnight to midnight.
        Text("OFF: each day runs from 12:00 AM midnight to the next midnight.",
            fontSize = 11.sp, color = Color.Gray)
    }
}
